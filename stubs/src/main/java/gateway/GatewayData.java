// Stand-in for the payment gateway server that cannot be had: its in-memory state, seeded from gateway-data.properties.
package gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Everything the stand-in server knows: one terminal with its user, the courier employees, the
 * waybills and orders to collect, the clients, the items, and the deals recorded since start.
 * Each start of the server loads a fresh copy from the data file.
 */
class GatewayData {

    static final String DATA_FILE = "gateway-data.properties";

    final String terminalId;
    final String terminalName;
    final String user;
    final String password;
    final Set<String> signTypes;
    final double vatPercent;
    final String supportPhone;
    final String supportEmail;
    final Set<String> employees;

    /** Waybill or order number → sum, customer, cancelled. Orders and waybills share the map. */
    final Map<String, Collectable> collectables = new HashMap<String, Collectable>();
    /** Client id → first, last, email, phone, street, city. Sorted by id. */
    final Map<String, String[]> clients = new TreeMap<String, String[]>();
    /** Item code → name, price. Sorted by code. */
    final Map<String, String[]> items = new TreeMap<String, String[]>();

    final Set<String> registeredDevices = new HashSet<String>();
    final List<Deal> deals = new ArrayList<Deal>();
    final List<String> sentMails = new ArrayList<String>();
    /** Replies to newTrans forms already answered, so a re-posted form is not charged twice. */
    final Map<String, String> answeredPayments = new HashMap<String, String>();
    final Map<String, Long> answeredPaymentTimes = new HashMap<String, Long>();

    int nextTransId = 100001;
    int nextInvoiceNumber = 1001;

    static class Collectable {
        final boolean isOrder;
        final double sum;
        final String customer;
        final boolean cancelled;
        double paid;

        Collectable(boolean isOrder, double sum, String customer, boolean cancelled) {
            this.isOrder = isOrder;
            this.sum = sum;
            this.customer = customer;
            this.cancelled = cancelled;
        }

        double remaining() {
            return Math.max(0, Math.round((sum - paid) * 100) / 100.0);
        }
    }

    /** One payment as posted by newTrans, approved or declined. */
    static class Deal {
        String transId;
        Date time;
        String type;            // CC, Check, Multi, Cash, Paypal, HKB, Default
        String coin;            // 1..4
        double amount;
        double totalToAmount;
        String info;
        String clientId;
        String firstName;
        String lastName;
        int shvaCode;           // 0 = approved
        String declineReason = "";
        String lastDigits = "";
        String installments = "";
        String installmentType = "";
        String expiry = "";
        String approvalNumber = "";
        List<String[]> checks = new ArrayList<String[]>();  // number, bank, branch, account, date, amount
        List<String[]> items = new ArrayList<String[]>();   // id, name, quantity, price
        int invoiceNumber;      // 0 = no invoice (declined)
        boolean needsSignature;
        byte[] signature;

        boolean isApproved() {
            return shvaCode == 0;
        }

        /** The PDF name, or "" while a signature is still owed (the phone then offers no PDF). */
        String pdfName() {
            if (invoiceNumber == 0 || (needsSignature && signature == null)) {
                return "";
            }
            return "invoice-" + invoiceNumber + ".pdf";
        }
    }

    GatewayData(Properties p) {
        terminalId = p.getProperty("terminal.id", "");
        terminalName = p.getProperty("terminal.name", "");
        user = p.getProperty("terminal.user", "");
        password = p.getProperty("terminal.password", "");
        signTypes = new HashSet<String>(Arrays.asList(p.getProperty("terminal.signTypes", "").split(",")));
        vatPercent = Double.parseDouble(p.getProperty("terminal.vatPercent", "0"));
        supportPhone = p.getProperty("terminal.supportPhone", "");
        supportEmail = p.getProperty("terminal.supportEmail", "");
        employees = new HashSet<String>(Arrays.asList(p.getProperty("employees", "").split(",")));

        for (String key : p.stringPropertyNames()) {
            String[] v = (p.getProperty(key) + "|||||").split("\\|", -1);
            if (key.startsWith("awb.")) {
                collectables.put(key.substring(4), new Collectable(false, Double.parseDouble(v[0]), v[1],
                        v[2].trim().equals("cancelled")));
            } else if (key.startsWith("order.")) {
                collectables.put(key.substring(6), new Collectable(true, Double.parseDouble(v[0]), v[1], false));
            } else if (key.startsWith("client.")) {
                clients.put(key.substring(7), Arrays.copyOf(v, 6));
            } else if (key.startsWith("item.")) {
                items.put(key.substring(5), Arrays.copyOf(v, 2));
            }
        }
    }

    static GatewayData load() throws IOException {
        InputStream in = GatewayData.class.getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IOException("gateway/" + DATA_FILE + " is not on the class path");
        }
        Properties p = new Properties();
        try {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        return new GatewayData(p);
    }

    /** The SecurePass handed out at registration: a hash of terminal, user and password. */
    String securePass() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest((terminalId + ":" + user + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null when terminal, user and password (raw, or the SecurePass when isHash is 1) match; else why not. */
    String checkCredentials(String masof, String username, String pass, String isHash) {
        if (!terminalId.equals(masof)) {
            return "Unknown terminal " + masof;
        }
        boolean passOk = "1".equals(isHash) ? securePass().equals(pass) : password.equals(pass);
        if (!user.equals(username) || !passOk) {
            return "Wrong user name or password";
        }
        return null;
    }

    Deal findDeal(String transId) {
        for (Deal d : deals) {
            if (d.transId.equals(transId)) {
                return d;
            }
        }
        return null;
    }

    Deal findInvoice(String invoiceNumber) {
        for (Deal d : deals) {
            if (d.invoiceNumber != 0 && String.valueOf(d.invoiceNumber).equals(invoiceNumber)) {
                return d;
            }
        }
        return null;
    }

    Deal findPdf(String name) {
        for (Deal d : deals) {
            if (!d.pdfName().isEmpty() && d.pdfName().equals(name)) {
                return d;
            }
        }
        return null;
    }
}
