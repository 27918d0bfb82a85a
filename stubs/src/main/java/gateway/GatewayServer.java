// Stand-in for the payment gateway server that cannot be had: answers the app's commands from in-memory state.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plain HTTP stand-in for the payment gateway, listening on 127.0.0.1 only. Paths (the app's URLs
 * with scheme and host swapped for this server):
 * <ul>
 * <li>/cgi-bin/gateway/payservice.pl — every JSON command (form field iCommand) and action=exportXLS</li>
 * <li>/outpdf/&lt;name&gt; — invoice PDF</li>
 * <li>/cgi-bin/gateway/dup.pl — signature upload (multipart)</li>
 * <li>/cgi-bin/pay/payfedex.pl — invoice page (action=PrintHesh)</li>
 * <li>/cgi-bin/pay/gateway.pl — support and about pages (iCommand=support|about)</li>
 * </ul>
 * JSON replies are 200 with every scalar a string, "Status":"1" for success and "0" plus msg for
 * a refusal (FDXSendSumToPay: a JSON boolean). Byte replies (PDF, signature picture, export)
 * fail with a non-2xx status. Every reply carries Cache-Control: no-store.
 * The approval rule for newTrans is stated on {@link #newTrans}.
 */
public class GatewayServer {

    static final String PAY_SERVICE = "/cgi-bin/gateway/payservice.pl";
    static final String INVOICE_PDF = "/outpdf/";
    static final String SIGNATURE_UPLOAD = "/cgi-bin/gateway/dup.pl";
    static final String INVOICE_PAGE = "/cgi-bin/pay/payfedex.pl";
    static final String GATEWAY_PAGE = "/cgi-bin/pay/gateway.pl";

    static final String[] TRANS_TYPES = { "CC", "Check", "Multi", "Cash", "Paypal", "HKB", "Default" };
    static final int SHVA_OK = 0;
    static final int SHVA_MORE_DATA = 3;       // not completed: a field is missing
    static final int SHVA_CARD_INVALID = 33;
    static final int SHVA_CARD_EXPIRED = 36;
    static final long REPOST_WINDOW_MS = 5 * 60 * 1000;

    private static HttpServer server;
    private static GatewayData data;
    private static boolean verbose;

    public static void main(String[] args) throws IOException {
        verbose = true;
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("gateway stand-in listening on http://127.0.0.1:" + port());
    }

    /** Starts (or restarts) the server with fresh data from the data file; port 0 = any free port. Returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        data = GatewayData.load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        server.start();
        return port();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port the server listens on, or -1 when it is not running. */
    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** The mails sendEmail recorded since start (nothing is sent). */
    public static synchronized List<String> sentMails() {
        return data == null ? new ArrayList<String>() : new ArrayList<String>(data.sentMails);
    }

    //////////////////// HTTP ////////////////////

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        String what = path;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            synchronized (GatewayServer.class) {
                if (path.equals(SIGNATURE_UPLOAD)) {
                    reply = uploadSignature(parseMultipart(contentType, body));
                } else if (path.startsWith(INVOICE_PDF)) {
                    reply = invoicePdf(path.substring(INVOICE_PDF.length()));
                } else {
                    Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
                    if (!contentType.startsWith("multipart/")) {
                        form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                    }
                    what = path + " " + (form.containsKey("iCommand") ? form.get("iCommand") : form.get("action"));
                    if (path.equals(PAY_SERVICE)) {
                        reply = payService(form);
                    } else if (path.equals(INVOICE_PAGE)) {
                        reply = invoicePage(form);
                    } else if (path.equals(GATEWAY_PAGE)) {
                        reply = gatewayPage(form);
                    } else {
                        reply = text(404, "No such page: " + path);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, "Server error: " + e);
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + what + " -> " + reply.code + " (" + reply.body.length + " bytes)");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Pairs k=v joined by '&' (a trailing '&' is fine), URL-decoded as UTF-8; undecodable text is kept as is. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<String, String>();
        if (text == null) {
            return form;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(decode(key), decode(value));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** multipart/form-data: text parts as ISO-8859-1 strings (as httpmime sends them), file parts as byte[]. */
    private static Map<String, Object> parseMultipart(String contentType, byte[] body) {
        Map<String, Object> parts = new HashMap<String, Object>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the body starts with "--boundary", so look for it as if a line break came before it
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int pos = indexOf(all, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 > all.length || (all[start] == '-' && all[start + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(all, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(all, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            String name = headerParam(headers, "name");
            byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(all, headersEnd + 4, content, 0, content.length);
            if (name != null) {
                parts.put(name, headerParam(headers, "filename") != null
                        ? content : new String(content, StandardCharsets.ISO_8859_1));
            }
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String headers, String param) {
        String key = " " + param + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            key = ";" + param + "=\"";
            i = headers.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int end = headers.indexOf('"', i + key.length());
        return end < 0 ? null : headers.substring(i + key.length(), end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Reply json(Map<String, Object> map) {
        return new Reply(200, "application/json; charset=UTF-8", GatewayDocs.json(map).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String text) {
        return new Reply(code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply page(int code, String title, List<String[]> rows) {
        return new Reply(code, "text/html; charset=UTF-8", GatewayDocs.html(title, rows).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> ok() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("Status", "1");
        map.put("msg", "");
        return map;
    }

    private static Reply refuse(String msg) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("Status", "0");
        map.put("msg", msg);
        return json(map);
    }

    //////////////////// E1: payservice.pl ////////////////////

    private static Reply payService(Map<String, String> form) {
        String command = form.get("iCommand");
        if (command == null && "exportXLS".equals(form.get("action"))) {
            return exportXls(form);
        }
        if ("regNewDevice".equals(command)) {
            return regNewDevice(form);
        }
        String denied = checkAccess(form.get("Masof"), form.get("username"), form.get("password"),
                form.get("isHash"), form.get("iphoneID"));
        if (denied != null) {
            if ("FDXSendSumToPay".equals(command)) {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                map.put("Status", Boolean.FALSE);
                map.put("msg", denied);
                return json(map);
            }
            return "viewSignPic".equals(command) ? text(403, denied) : refuse(denied);
        }
        if (command == null) {
            command = "";
        }
        switch (command) {
        case "FDXlogin":        return fedexLogin(form);
        case "FDXSendSumToPay": return sumToPay(form);
        case "getClients":      return getClients();
        case "getClientInfo":   return getClientInfo(form);
        case "newClient":       return newClient(form);
        case "dellClient":      return dellClient(form);
        case "getParit":        return getParit();
        case "newParit":        return newParit(form);
        case "dellParit":       return dellParit(form);
        case "newTrans":        return newTrans(form);
        case "getTrans":        return getTrans(form);
        case "getInvoice":      return getInvoice(form);
        case "getStat":         return getStat(form);
        case "getTransInfo":    return getTransInfo(form);
        case "viewSignPic":     return viewSignPic(form);
        case "sendEmail":       return sendEmail(form);
        default:                return refuse("Unknown command " + command);
        }
    }

    /** Null when the credentials match and the device has registered; otherwise the reason. */
    private static String checkAccess(String masof, String user, String pass, String isHash, String device) {
        String why = data.checkCredentials(masof, user, pass, isHash);
        if (why == null && !data.registeredDevices.contains(nz(device))) {
            why = "This device is not registered, please log in again";
        }
        return why;
    }

    private static Reply regNewDevice(Map<String, String> form) {
        String why = data.checkCredentials(form.get("Masof"), form.get("username"), form.get("password"), form.get("isHash"));
        if (why != null) {
            return refuse(why);
        }
        data.registeredDevices.add(nz(form.get("iphoneID")));
        Map<String, Object> map = ok();
        map.put("SecurePass", data.securePass());
        map.put("MasofName", data.terminalName);
        return json(map);
    }

    private static Reply fedexLogin(Map<String, String> form) {
        String employeeId = nz(form.get("EmployeeId")).trim();
        if (employeeId.isEmpty() || !data.employees.contains(employeeId)) {
            return refuse("Unknown employee id " + employeeId);
        }
        Map<String, Object> map = ok();
        map.put("name", data.terminalName);
        return json(map);
    }

    /** The sums still to collect for the typed order (collect) or the scanned waybills (handoff). */
    private static Reply sumToPay(Map<String, String> form) {
        String orderNo = nz(form.get("OrderNo")).trim();
        List<String> awbNumbers = new ArrayList<String>();
        for (int i = 0; form.containsKey("AWBs" + i); i++) {
            awbNumbers.add(form.get("AWBs" + i).trim());
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (orderNo.isEmpty() && awbNumbers.isEmpty()) {
            map.put("Status", Boolean.FALSE);
            map.put("msg", "No order number or waybill was sent");
            return json(map);
        }
        String customer = null;
        List<Object> awbs = new ArrayList<Object>();
        if (!orderNo.isEmpty()) {
            GatewayData.Collectable order = data.collectables.get(orderNo);
            if (order == null || !order.isOrder) {
                map.put("Status", Boolean.FALSE);
                map.put("msg", "Order " + orderNo + " was not found");
                return json(map);
            }
            customer = order.customer;
            awbs.add(awbEntry("0", order));
        }
        for (String number : awbNumbers) {
            GatewayData.Collectable awb = data.collectables.get(number);
            if (awb == null || awb.isOrder) {
                awbs.add(awbEntry(number, "0", true, "Waybill not found"));
            } else {
                if (customer == null) {
                    customer = awb.customer;
                }
                awbs.add(awbEntry(number, awb));
            }
        }
        map.put("Status", Boolean.TRUE);
        map.put("msg", "");
        map.put("Customer", customer == null ? "" : customer);
        map.put("AWBs", awbs);
        return json(map);
    }

    private static Map<String, Object> awbEntry(String number, GatewayData.Collectable c) {
        if (c.cancelled) {
            return awbEntry(number, money(c.sum), true, "Shipment cancelled, nothing to collect");
        }
        if (c.remaining() <= 0) {
            return awbEntry(number, "0.00", true, "Already paid");
        }
        return awbEntry(number, money(c.remaining()), false,
                c.paid > 0 ? "Partly paid, " + money(c.remaining()) + " left" : "");
    }

    private static Map<String, Object> awbEntry(String number, String sum, boolean cancel, String message) {
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("AWBNo", number);
        entry.put("SumToCollect", sum);
        entry.put("CancelRequired", cancel ? "true" : "false");
        entry.put("Message", message);
        return entry;
    }

    private static Reply getClients() {
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, String[]> e : data.clients.entrySet()) {
            Map<String, Object> row = clientMap(e.getValue());
            row.put("id", e.getKey());
            row.put("street", row.remove("address"));
            list.add(row);
        }
        Map<String, Object> map = ok();
        map.put("array", list);
        return json(map);
    }

    /** firstname, lastname, name (full), email, phone, address, city. */
    private static Map<String, Object> clientMap(String[] c) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("firstname", c[0]);
        map.put("lastname", c[1]);
        map.put("name", (c[0] + " " + c[1]).trim());
        map.put("email", c[2]);
        map.put("phone", c[3]);
        map.put("address", c[4]);
        map.put("city", c[5]);
        return map;
    }

    private static Reply getClientInfo(Map<String, String> form) {
        String id = nz(form.get("ClientId")).trim();
        String[] client = data.clients.get(id);
        if (client == null) {
            return refuse("Client " + id + " was not found");
        }
        Map<String, Object> map = ok();
        map.putAll(clientMap(client));
        return json(map);
    }

    /** Adds the client, or updates the one with the same id. */
    private static Reply newClient(Map<String, String> form) {
        String id = nz(form.get("id")).trim();
        if (id.isEmpty()) {
            return refuse("A client id is needed");
        }
        String first = nz(form.get("firstname")).trim();
        String last = nz(form.get("lastname")).trim();
        if (first.isEmpty() && last.isEmpty()) {
            String full = nz(form.get("name")).trim();
            int space = full.indexOf(' ');
            first = space < 0 ? full : full.substring(0, space);
            last = space < 0 ? "" : full.substring(space + 1).trim();
        }
        String street = form.containsKey("street") ? form.get("street") : nz(form.get("address"));
        data.clients.put(id, new String[] { first, last, nz(form.get("email")).trim(),
                nz(form.get("phone")).trim(), street.trim(), nz(form.get("city")).trim() });
        return json(ok());
    }

    private static Reply dellClient(Map<String, String> form) {
        String id = nz(form.get("id")).trim();
        if (data.clients.remove(id) == null) {
            return refuse("Client " + id + " was not found");
        }
        return json(ok());
    }

    private static Reply getParit() {
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, String[]> e : data.items.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", e.getKey());
            row.put("name", e.getValue()[0]);
            row.put("price", money(parseMoney(e.getValue()[1])));
            list.add(row);
        }
        Map<String, Object> map = ok();
        map.put("array", list);
        return json(map);
    }

    /** Adds the item, or updates the one with the same code. */
    private static Reply newParit(Map<String, String> form) {
        String id = nz(form.get("newid")).trim();
        String name = nz(form.get("newname")).trim();
        Double price = parseMoney(form.get("newprice"));
        if (id.isEmpty() || name.isEmpty()) {
            return refuse("An item needs a code and a name");
        }
        if (price == null) { // negative prices are allowed: the app lists them (in red) as discount lines
            return refuse("Invalid price " + form.get("newprice"));
        }
        data.items.put(id, new String[] { name, money(price) });
        return json(ok());
    }

    private static Reply dellParit(Map<String, String> form) {
        String id = nz(form.get("id")).trim();
        if (data.items.remove(id) == null) {
            return refuse("Item " + id + " was not found");
        }
        return json(ok());
    }

    /**
     * A payment. Approval rule of this stand-in:
     * <ul>
     * <li>Refused (Status "0", nothing recorded): an unknown TransType or Coin, or an Amount that
     * is not a number above 0 (Multi: each comma-separated per-check amount).</li>
     * <li>CC typed (cc not empty): the digits of cc (separators dropped) must be 8 to 19 long and
     * pass the Luhn check, else declined with ShvaCode 33; tokef (MM/YY) must be a real month not
     * before the current one, else declined with ShvaCode 36; then an empty cvv makes it ask for
     * the field "cvv" (askForMoreData 1, ShvaCode 3, nothing recorded).</li>
     * <li>CC swiped (cc empty, CC2 not empty): approved, since the reader's ciphertext cannot be
     * read here, unless tokef is a readable month in the past (ShvaCode 36).</li>
     * <li>Check, Multi, Cash, Paypal, HKB, Default: approved.</li>
     * </ul>
     * Approved deals get ShvaCode 0, a TransId, an invoice number (asm) and DoSign 1 when their
     * type is listed in terminal.signTypes; the paid amount is booked against the waybills and
     * orders named in heshDesc. Declined deals are recorded too (the deal list shows them as
     * cancelled) and answered with ShowMsg 1 and the reason in msg. The same form posted again
     * within five minutes (a Volley retry) gets the first answer and is not booked twice.
     */
    private static Reply newTrans(Map<String, String> form) {
        String formKey = new TreeMap<String, String>(form).toString();
        Long answeredAt = data.answeredPaymentTimes.get(formKey);
        if (answeredAt != null && System.currentTimeMillis() - answeredAt < REPOST_WINDOW_MS) {
            return new Reply(200, "application/json; charset=UTF-8",
                    data.answeredPayments.get(formKey).getBytes(StandardCharsets.UTF_8));
        }
        Reply reply = pay(form);
        data.answeredPayments.put(formKey, new String(reply.body, StandardCharsets.UTF_8));
        data.answeredPaymentTimes.put(formKey, System.currentTimeMillis());
        return reply;
    }

    private static Reply pay(Map<String, String> form) {
        String type = null;
        for (String t : TRANS_TYPES) {
            if (t.equalsIgnoreCase(nz(form.get("TransType")))) {
                type = t;
            }
        }
        if (type == null) {
            return refuse("Unknown payment type " + form.get("TransType"));
        }
        String coin = nz(form.get("Coin"));
        if (!coin.matches("[1-4]")) {
            return refuse("Unknown currency " + coin);
        }
        GatewayData.Deal deal = new GatewayData.Deal();
        deal.type = type;
        deal.coin = coin;
        if (type.equals("Multi")) {
            String[] amounts = nz(form.get("Amount")).split(",", -1);
            String[] numbers = split(form.get("CheckNum"), amounts.length);
            String[] banks = split(form.get("Bank"), amounts.length);
            String[] branches = split(form.get("Snif"), amounts.length);
            String[] accounts = split(form.get("PAN"), amounts.length);
            String[] dates = split(form.get("Date"), amounts.length);
            for (int i = 0; i < amounts.length; i++) {
                Double amount = parseMoney(amounts[i]);
                if (amount == null || amount <= 0) {
                    return refuse("Invalid check amount " + amounts[i]);
                }
                deal.amount += amount;
                deal.checks.add(new String[] { numbers[i], banks[i], branches[i], accounts[i], dates[i], money(amount) });
            }
        } else {
            Double amount = parseMoney(form.get("Amount"));
            if (amount == null || amount <= 0) {
                return refuse("Invalid amount " + form.get("Amount"));
            }
            deal.amount = amount;
            if (type.equals("Check")) {
                deal.checks.add(new String[] { nz(form.get("CheckNum")), nz(form.get("Bank")), nz(form.get("Snif")),
                        nz(form.get("PAN")), nz(form.get("Date")), money(amount) });
            }
        }
        Double total = parseMoney(form.get("TotalToAmount"));
        deal.totalToAmount = total == null ? deal.amount : total;

        if (type.equals("CC")) {
            String digits = nz(form.get("cc")).replaceAll("\\D", "");
            boolean swiped = digits.isEmpty() && !nz(form.get("CC2")).isEmpty();
            int expiry = expiryMonth(nz(form.get("tokef")));
            Calendar now = Calendar.getInstance();
            int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
            if (!swiped && !luhn(digits)) {
                deal.shvaCode = SHVA_CARD_INVALID;
                deal.declineReason = "Declined: the card number is not valid";
            } else if ((!swiped && expiry < 0) || (expiry >= 0 && expiry < thisMonth)) {
                deal.shvaCode = SHVA_CARD_EXPIRED;
                deal.declineReason = "Declined: the card has expired or its expiry date is not valid";
            } else if (!swiped && nz(form.get("cvv")).trim().isEmpty()) {
                Map<String, Object> map = ok();
                map.put("ShvaCode", String.valueOf(SHVA_MORE_DATA));
                map.put("DoSign", "0");
                map.put("ShowMsg", "0");
                map.put("askForMoreData", "1");
                map.put("askFieldName", "cvv");
                map.put("askText", "Please enter the 3 digits on the back of the card (CVV)");
                return json(map);
            }
            deal.lastDigits = digits.length() >= 4 ? digits.substring(digits.length() - 4) : "";
            deal.installments = nz(form.get("Tash"));
            deal.installmentType = nz(form.get("tashType"));
            deal.expiry = nz(form.get("tokef"));
        }

        deal.transId = String.valueOf(data.nextTransId++);
        deal.time = new Date();
        deal.info = nz(form.get("Info"));
        deal.clientId = nz(form.get("UserId")).trim();
        deal.firstName = nz(form.get("ClientName")).trim();
        deal.lastName = nz(form.get("ClientLName")).trim();
        String[] client = data.clients.get(deal.clientId);
        if (client != null && deal.firstName.isEmpty() && deal.lastName.isEmpty()) {
            deal.firstName = client[0];
            deal.lastName = client[1];
        }
        deal.items = parseItems(nz(form.get("heshDesc")));
        if (deal.isApproved()) {
            deal.invoiceNumber = data.nextInvoiceNumber++;
            deal.needsSignature = data.signTypes.contains(type);
            if (type.equals("CC")) {
                String authNum = nz(form.get("AuthNum")).trim();
                deal.approvalNumber = authNum.isEmpty()
                        ? String.format("%07d", (Integer.parseInt(deal.transId) * 7919L) % 10000000) : authNum;
            }
            bookPayment(deal);
        }
        data.deals.add(deal);

        Map<String, Object> map = ok();
        map.put("ShvaCode", String.valueOf(deal.shvaCode));
        map.put("DoSign", deal.needsSignature ? "1" : "0");
        map.put("ShowMsg", deal.isApproved() ? "0" : "1");
        map.put("msg", deal.declineReason);
        map.put("askForMoreData", "0");
        map.put("TransId", deal.transId);
        if (deal.invoiceNumber != 0) {
            map.put("asm", String.valueOf(deal.invoiceNumber));
        }
        map.put("4digit", deal.lastDigits);
        map.put("UserEmail", client == null ? "" : client[2]);
        return json(map);
    }

    /** heshDesc: [id~name~quantity~price] repeated. */
    private static List<String[]> parseItems(String heshDesc) {
        List<String[]> items = new ArrayList<String[]>();
        for (String part : heshDesc.split("\\]")) {
            int open = part.indexOf('[');
            if (open < 0) {
                continue;
            }
            String[] fields = (part.substring(open + 1) + "~~~").split("~", -1);
            items.add(new String[] { fields[0], fields[1], fields[2], fields[3] });
        }
        return items;
    }

    /** Spreads the paid amount over the waybills and orders the deal's items name, in item order. */
    private static void bookPayment(GatewayData.Deal deal) {
        double left = deal.amount;
        for (String[] item : deal.items) {
            GatewayData.Collectable c = data.collectables.get(item[1]);
            if (c == null || c.cancelled || left <= 0) {
                continue;
            }
            double part = Math.min(left, c.remaining());
            c.paid += part;
            left -= part;
        }
    }

    private static boolean luhn(String digits) {
        if (digits.length() < 8 || digits.length() > 19) {
            return false;
        }
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int n = digits.charAt(i) - '0';
            if (twice) {
                n *= 2;
                if (n > 9) {
                    n -= 9;
                }
            }
            sum += n;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    /** An MM/YY (or MMYY) expiry as year * 12 + month0, or -1 when it is not a readable month ("**&#47;**"). */
    private static int expiryMonth(String tokef) {
        String d = tokef.replaceAll("\\D", "");
        if (d.length() != 4) {
            return -1;
        }
        int month = Integer.parseInt(d.substring(0, 2));
        if (month < 1 || month > 12) {
            return -1;
        }
        return (2000 + Integer.parseInt(d.substring(2))) * 12 + month - 1;
    }

    private static Reply getTrans(Map<String, String> form) {
        List<Object> list = new ArrayList<Object>();
        for (GatewayData.Deal d : newestFirst(false, intOf(form.get("ShowTrans"), 50))) {
            Map<String, Object> row = dealRow(d);
            row.put("ShvaCode", String.valueOf(d.shvaCode));
            row.put("4digit", d.lastDigits);
            row.put("tash", d.installmentType);
            list.add(row);
        }
        Map<String, Object> map = ok();
        map.put("array", list);
        return json(map);
    }

    private static Reply getInvoice(Map<String, String> form) {
        List<Object> list = new ArrayList<Object>();
        for (GatewayData.Deal d : newestFirst(true, intOf(form.get("ShowTrans"), 50))) {
            Map<String, Object> row = dealRow(d);
            row.put("maam", money(vat(d.amount)));
            row.put("asm", String.valueOf(d.invoiceNumber));
            row.put("filename", d.pdfName());
            list.add(row);
        }
        Map<String, Object> map = ok();
        map.put("array", list);
        return json(map);
    }

    private static List<GatewayData.Deal> newestFirst(boolean invoicesOnly, int limit) {
        List<GatewayData.Deal> list = new ArrayList<GatewayData.Deal>();
        for (GatewayData.Deal d : data.deals) {
            if (!invoicesOnly || d.invoiceNumber != 0) {
                list.add(d);
            }
        }
        Collections.reverse(list);
        return list.subList(0, Math.min(Math.max(limit, 0), list.size()));
    }

    /** The keys deal and invoice rows share. */
    private static Map<String, Object> dealRow(GatewayData.Deal d) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("TransId", d.transId);
        row.put("firstname", d.firstName);
        row.put("lastname", d.lastName);
        row.put("ClientId", d.clientId);
        row.put("transType", d.type);
        row.put("coinCode", d.coin);
        row.put("shom", money(d.amount));
        row.put("info", d.info);
        row.put("date", format(d.time, "yyyy-MM-dd"));
        row.put("time", format(d.time, "HH:mm:ss"));
        return row;
    }

    private static double vat(double amount) {
        return amount * data.vatPercent / (100 + data.vatPercent);
    }

    /** Graph: approved NIS sales per day for the last DaysToShow days; summaries: today, 7 days, this month. */
    private static Reply getStat(Map<String, String> form) {
        int days = Math.min(Math.max(intOf(form.get("DaysToShow"), 6), 1), 31);
        Calendar day = startOfToday();
        day.add(Calendar.DAY_OF_MONTH, 1 - days);
        List<Object> graph = new ArrayList<Object>();
        for (int i = 0; i < days; i++) {
            Calendar next = (Calendar) day.clone();
            next.add(Calendar.DAY_OF_MONTH, 1);
            Map<String, Object> bar = new LinkedHashMap<String, Object>();
            bar.put("id", String.valueOf(i));
            bar.put("day", format(day.getTime(), "dd/MM"));
            bar.put("sales", money(approvedTotal(day.getTime(), next.getTime(), "1")[1]));
            graph.add(bar);
            day = next;
        }
        Calendar week = startOfToday();
        week.add(Calendar.DAY_OF_MONTH, -6);
        Calendar month = startOfToday();
        month.set(Calendar.DAY_OF_MONTH, 1);
        List<Object> summaries = new ArrayList<Object>();
        summaries.add(summary("Today", startOfToday().getTime()));
        summaries.add(summary("Last 7 days", week.getTime()));
        summaries.add(summary("This month", month.getTime()));

        Map<String, Object> map = ok();
        map.put("grafArray", graph);
        map.put("listArray", summaries);
        return json(map);
    }

    /** sumArray entry 0 is the NIS total; other currencies follow when they had deals. */
    private static Map<String, Object> summary(String text, Date from) {
        List<Object> sums = new ArrayList<Object>();
        for (int coin = 1; coin <= 4; coin++) {
            double[] t = approvedTotal(from, null, String.valueOf(coin));
            if (coin == 1 || t[0] > 0) {
                Map<String, Object> sum = new LinkedHashMap<String, Object>();
                sum.put("sumtotal", money(t[1]));
                sum.put("coinCode", String.valueOf(coin));
                sum.put("transnum", String.valueOf((int) t[0]));
                sums.add(sum);
            }
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("text", text);
        map.put("sumArray", sums);
        return map;
    }

    /** {count, total} of approved deals in [from, to) (to null = open) in the given currency. */
    private static double[] approvedTotal(Date from, Date to, String coin) {
        double[] t = new double[2];
        for (GatewayData.Deal d : data.deals) {
            if (d.isApproved() && d.coin.equals(coin) && !d.time.before(from) && (to == null || d.time.before(to))) {
                t[0]++;
                t[1] += d.amount;
            }
        }
        return t;
    }

    private static Reply getTransInfo(Map<String, String> form) {
        GatewayData.Deal d = data.findDeal(nz(form.get("TransId")).trim());
        if (d == null) {
            return refuse("Deal " + form.get("TransId") + " was not found");
        }
        Map<String, Object> map = ok();
        map.put("transID", d.transId);
        map.putAll(dealRow(d));
        map.remove("TransId");
        map.put("ShvaCode", String.valueOf(d.shvaCode));
        map.put("statusText", d.isApproved() ? "Approved" : d.declineReason + " (" + d.shvaCode + ")");
        map.put("clientName", (d.firstName + " " + d.lastName).trim());
        if (d.invoiceNumber != 0) {
            map.put("asm", String.valueOf(d.invoiceNumber));
        }

        List<Object> section1 = new ArrayList<Object>();
        section1.add(label("Status", "statusText"));
        section1.add(label("Amount", "shom"));
        section1.add(label("Date", "date"));
        section1.add(label("Time", "time"));
        section1.add(label("Deal number", "transID"));
        if (d.invoiceNumber != 0) {
            section1.add(label("Invoice number", "asm"));
        }
        section1.add(label("Client", "clientName"));
        section1.add(label("Client id", "ClientId"));
        section1.add(label("Details", "info"));

        Map<String, Object> typeValues = new LinkedHashMap<String, Object>();
        List<Object> section2 = new ArrayList<Object>();
        if (d.type.equals("CC")) {
            typeValues.put("card", d.lastDigits.isEmpty() ? "swiped" : "**** " + d.lastDigits);
            typeValues.put("expiry", d.expiry);
            typeValues.put("installments", d.installments);
            typeValues.put("credit", "6".equals(d.installmentType) ? "yes" : "no");
            typeValues.put("approval", d.approvalNumber);
            section2.add(label("Card", "card"));
            section2.add(label("Expiry", "expiry"));
            section2.add(label("Installments", "installments"));
            section2.add(label("Credit installments", "credit"));
            section2.add(label("Approval number", "approval"));
        } else if (d.type.equals("Check")) {
            String[] check = d.checks.get(0);
            typeValues.put("number", check[0]);
            typeValues.put("bank", check[1]);
            typeValues.put("branch", check[2]);
            typeValues.put("account", check[3]);
            typeValues.put("date", check[4]);
            section2.add(label("Check number", "number"));
            section2.add(label("Bank", "bank"));
            section2.add(label("Branch", "branch"));
            section2.add(label("Account", "account"));
            section2.add(label("Date", "date"));
        } else if (d.type.equals("Multi")) {
            List<Object> checks = new ArrayList<Object>();
            for (String[] check : d.checks) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("pan", check[3]);
                row.put("amount", check[5]);
                row.put("date", check[4]);
                row.put("number", check[0]);
                checks.add(row);
            }
            map.put("MULTIarray", checks);
        }
        map.put(d.type.toUpperCase(Locale.US) + "hash", typeValues);
        map.put("textDisplayArray1", section1);
        map.put("textDisplayArray2", section2);

        List<Object> items = new ArrayList<Object>();
        for (String[] item : d.items) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", item[0]);
            row.put("info", item[1]);
            row.put("unitprice", item[3]);
            row.put("kamot", item[2]);
            items.add(row);
        }
        map.put("PARITarray", items);
        map.put("ShowSign", d.signature != null ? "1" : "0");
        return json(map);
    }

    private static Map<String, Object> label(String text, String valueName) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("text", text);
        map.put("valueName", valueName);
        return map;
    }

    private static Reply viewSignPic(Map<String, String> form) {
        GatewayData.Deal d = data.findDeal(nz(form.get("TransId")).trim());
        if (d == null || d.signature == null) {
            return text(404, "No signature for deal " + form.get("TransId"));
        }
        return new Reply(200, "image/jpeg", d.signature);
    }

    /** Records the mail (nothing is sent). */
    private static Reply sendEmail(Map<String, String> form) {
        GatewayData.Deal d = data.findDeal(nz(form.get("TransId")).trim());
        if (d == null || d.invoiceNumber == 0) {
            return refuse("Deal " + form.get("TransId") + " has no invoice");
        }
        String email = nz(form.get("email")).trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return refuse("Invalid e-mail address " + email);
        }
        data.sentMails.add("to=" + email + " invoice=" + d.invoiceNumber + " TransId=" + d.transId
                + " ClientId=" + nz(form.get("ClientId")));
        Map<String, Object> map = ok();
        map.put("msg", "Invoice " + d.invoiceNumber + " was sent to " + email);
        return json(map);
    }

    /** The report file ("Excel", sent as CSV) for the asked month: invoices, deals, or daily deposits. */
    private static Reply exportXls(Map<String, String> form) {
        String denied = checkAccess(form.get("Masof"), form.get("User"), form.get("Pass"), form.get("isHash"),
                form.get("iphoneID"));
        if (denied != null) {
            return text(403, denied);
        }
        String from = nz(form.get("from"));
        Date start;
        Date end;
        try {
            if (from.equals("Deposit")) {
                Calendar c = startOfToday();
                c.set(Integer.parseInt(nz(form.get("Y"))), Integer.parseInt(nz(form.get("M"))), 1);
                start = c.getTime();
                c.add(Calendar.MONTH, 1);
                end = c.getTime();
            } else {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
                f.setLenient(false);
                start = f.parse(nz(form.get("dateF")));
                Calendar c = Calendar.getInstance();
                c.setTime(f.parse(nz(form.get("dateT"))));
                c.add(Calendar.DAY_OF_MONTH, 1);
                end = c.getTime();
            }
        } catch (NumberFormatException e) {
            return text(400, "Invalid year or month");
        } catch (ParseException e) {
            return text(400, "Invalid dateF or dateT");
        }
        List<GatewayData.Deal> deals = new ArrayList<GatewayData.Deal>();
        for (GatewayData.Deal d : data.deals) {
            if (!d.time.before(start) && d.time.before(end)) {
                deals.add(d);
            }
        }
        List<String[]> rows = new ArrayList<String[]>();
        if (from.equals("Hesh")) {
            rows.add(new String[] { "Invoice", "Date", "Time", "Deal", "Client id", "First name", "Last name",
                    "Type", "Currency", "Amount", "VAT", "Details" });
            for (GatewayData.Deal d : deals) {
                if (d.invoiceNumber != 0) {
                    rows.add(new String[] { String.valueOf(d.invoiceNumber), format(d.time, "yyyy-MM-dd"),
                            format(d.time, "HH:mm:ss"), d.transId, d.clientId, d.firstName, d.lastName, d.type,
                            d.coin, money(d.amount), money(vat(d.amount)), d.info });
                }
            }
        } else if (from.equals("UserPage")) {
            rows.add(new String[] { "Deal", "Date", "Time", "Client id", "First name", "Last name", "Type",
                    "Currency", "Amount", "Result", "Card", "Details" });
            for (GatewayData.Deal d : deals) {
                rows.add(new String[] { d.transId, format(d.time, "yyyy-MM-dd"), format(d.time, "HH:mm:ss"),
                        d.clientId, d.firstName, d.lastName, d.type, d.coin, money(d.amount),
                        d.isApproved() ? "Approved" : "Declined " + d.shvaCode, d.lastDigits, d.info });
            }
        } else if (from.equals("Deposit")) {
            rows.add(new String[] { "Date", "Currency", "Deals", "Total" });
            Map<String, double[]> days = new TreeMap<String, double[]>();
            for (GatewayData.Deal d : deals) {
                if (d.isApproved()) {
                    String key = format(d.time, "yyyy-MM-dd") + "," + d.coin;
                    if (!days.containsKey(key)) {
                        days.put(key, new double[2]);
                    }
                    days.get(key)[0]++;
                    days.get(key)[1] += d.amount;
                }
            }
            for (Map.Entry<String, double[]> e : days.entrySet()) {
                String[] key = e.getKey().split(",");
                rows.add(new String[] { key[0], key[1], String.valueOf((int) e.getValue()[0]), money(e.getValue()[1]) });
            }
        } else {
            return text(400, "Unknown report " + from);
        }
        return new Reply(200, "text/csv; charset=UTF-8", GatewayDocs.csv(rows));
    }

    //////////////////// E2: the invoice PDF (no credentials) ////////////////////

    private static Reply invoicePdf(String name) {
        GatewayData.Deal d = data.findPdf(name);
        if (d == null) {
            return text(404, "No such invoice file: " + name);
        }
        return new Reply(200, "application/pdf", GatewayDocs.pdf(invoiceLines(d)));
    }

    private static List<String> invoiceLines(GatewayData.Deal d) {
        List<String> lines = new ArrayList<String>();
        lines.add(data.terminalName + " (terminal " + data.terminalId + ")");
        lines.add("Tax invoice / receipt no. " + d.invoiceNumber);
        lines.add("Date: " + format(d.time, "yyyy-MM-dd HH:mm"));
        lines.add("Deal: " + d.transId);
        lines.add("Client: " + (d.firstName + " " + d.lastName).trim() + (d.clientId.isEmpty() ? "" : " (" + d.clientId + ")"));
        for (String[] item : d.items) {
            lines.add("  " + item[2] + " x " + item[1] + " (" + item[0] + ") at " + item[3]);
        }
        lines.add("Paid by: " + d.type + (d.lastDigits.isEmpty() ? "" : " ending " + d.lastDigits));
        lines.add("Total: " + money(d.amount) + " (currency " + d.coin + ")");
        lines.add("VAT included (" + String.valueOf(data.vatPercent).replaceAll("\\.0$", "") + "%): " + money(vat(d.amount)));
        if (!d.info.isEmpty()) {
            lines.add("Details: " + d.info);
        }
        if (d.needsSignature) {
            lines.add("Signed by the customer");
        }
        return lines;
    }

    //////////////////// E3: dup.pl, the signature upload ////////////////////

    private static Reply uploadSignature(Map<String, Object> parts) {
        String denied = checkAccess(part(parts, "Masof"), part(parts, "username"), part(parts, "password"),
                part(parts, "isHash"), part(parts, "iphoneID"));
        if (denied != null) {
            return refuse(denied);
        }
        GatewayData.Deal d = data.findDeal(nz(part(parts, "TransId")).trim());
        if (d == null || !d.isApproved()) {
            return refuse("Deal " + part(parts, "TransId") + " was not found");
        }
        Object file = parts.get("userfile");
        if (!(file instanceof byte[]) || ((byte[]) file).length == 0) {
            return refuse("No signature file was sent");
        }
        d.signature = (byte[]) file;
        return json(ok());
    }

    private static String part(Map<String, Object> parts, String name) {
        Object value = parts.get(name);
        return value instanceof String ? (String) value : null;
    }

    //////////////////// E4, E5: pages for the WebViews ////////////////////

    private static Reply invoicePage(Map<String, String> form) {
        String why = data.checkCredentials(form.get("Masof"), form.get("User"), form.get("Pass"), form.get("isHash"));
        if (why != null) {
            return page(403, "Invoice", rows(new String[] { why }));
        }
        if (!"PrintHesh".equals(form.get("action"))) {
            return page(400, "Invoice", rows(new String[] { "Unknown action " + form.get("action") }));
        }
        GatewayData.Deal d = data.findInvoice(nz(form.get("asm")));
        if (d == null) {
            return page(404, "Invoice", rows(new String[] { "Invoice " + form.get("asm") + " was not found" }));
        }
        List<String> lines = invoiceLines(d);
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : lines.subList(1, lines.size())) {
            rows.add(new String[] { line });
        }
        return page(200, lines.get(0), rows);
    }

    private static Reply gatewayPage(Map<String, String> form) {
        String command = nz(form.get("iCommand"));
        boolean known = data.checkCredentials(form.get("Masof"), form.get("username"), form.get("password"),
                form.get("isHash")) == null;
        String terminal = known ? data.terminalName + " (" + data.terminalId + ")" : "not logged in";
        List<String[]> rows = new ArrayList<String[]>();
        if (command.equals("support")) {
            rows.add(new String[] { "Phone", data.supportPhone });
            rows.add(new String[] { "E-mail", data.supportEmail });
            rows.add(new String[] { "Terminal", terminal });
            rows.add(new String[] { "App version", nz(form.get("appVer")) });
            rows.add(new String[] { "Device", nz(form.get("model")) + ", Android " + nz(form.get("osVer")) });
            return page(200, "Technical support", rows);
        }
        if (command.equals("about")) {
            rows.add(new String[] { "Courier payments through the payment gateway (local stand-in server)" });
            rows.add(new String[] { "Terminal: " + terminal });
            rows.add(new String[] { "App version: " + nz(form.get("appVer")) });
            return page(200, "About", rows);
        }
        return page(404, "Not found", rows(new String[] { "Unknown page " + command }));
    }

    private static List<String[]> rows(String[] row) {
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(row);
        return rows;
    }

    //////////////////// small helpers ////////////////////

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String money(double x) {
        return String.format(Locale.US, "%.2f", x);
    }

    /** "1,250.50" → 1250.5; null when it is not a number. */
    private static Double parseMoney(String s) {
        try {
            return Double.valueOf(nz(s).replace(",", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int intOf(String s, int fallback) {
        try {
            return Integer.parseInt(nz(s).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A comma-joined list cut or padded with "" to n entries. */
    private static String[] split(String s, int n) {
        String[] parts = nz(s).split(",", -1);
        String[] ans = new String[n];
        for (int i = 0; i < n; i++) {
            ans[i] = i < parts.length ? parts[i] : "";
        }
        return ans;
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Calendar startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
