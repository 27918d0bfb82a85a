package com.evnenix.ipaygold.fedex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.BaseReaderActivity;
import com.evnenix.ipaygold.fedex.activities.InvoiceActivity;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.activities.SignatureActivity;
import com.evnenix.ipaygold.fedex.listitems.CashTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.InvoiceReportTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.FedexSendSumToPay;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.NewTransactionRequest;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.readerutils.CardObject;
import com.evnenix.ipaygold.fedex.screens.CheckScreen;
import com.evnenix.ipaygold.fedex.screens.CreditScreen;
import com.evnenix.ipaygold.fedex.utils.Configuration;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.MyDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Payment page for the sum that FDXSendSumToPay returned: the courier collects it by card (the
 * credit screen, typed or swiped), by checks (the check screen) or in cash. A completed payment
 * goes on to the signature screen when the server asks for one, otherwise straight to the invoice.
 */
public class PaymentFragment extends BaseBluetoothFragment {

    private static final int REQUEST_CODE_FINISH_PAYMENT = 1;

    private TextView customerName, sumToPay, awbMessage;
    private View payByCredit, payByCheck, payByCash;
    private CreditScreen creditScreen;
    private CheckScreen checkScreen;

    // The bill from onAwbLoggedIn. It is kept here because it may arrive before the view exists.
    private String customer = "";
    private double sum = 0;
    private String message = "";
    private String orderNum = "";
    private List<ItemItem> items = new ArrayList<ItemItem>();
    private TransactionItem.COIN_TYPE coinType = Configuration.defaultCoinType;

    /**
     * Set while a swipe waits for the reader to connect (bluetooth) or to come back after a
     * timeout (audio). The swipe starts once the reader reports it is connected.
     */
    private boolean isSwipeRequested = false;

    public PaymentFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_payment, container, false);
        customerName = (TextView) mLayout.findViewById(R.id.customer_name);
        sumToPay = (TextView) mLayout.findViewById(R.id.sum_to_pay);
        awbMessage = (TextView) mLayout.findViewById(R.id.awb_message);
        payByCredit = mLayout.findViewById(R.id.pay_by_credit);
        payByCheck = mLayout.findViewById(R.id.pay_by_check);
        payByCash = mLayout.findViewById(R.id.pay_by_cash);
        creditScreen = (CreditScreen) mLayout.findViewById(R.id.credit_screen);
        checkScreen = (CheckScreen) mLayout.findViewById(R.id.check_screen);

        payByCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentScreen(PAYMENT_TYPE.CREDIT);
            }
        });

        payByCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentScreen(PAYMENT_TYPE.CHECK);
            }
        });

        payByCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentScreen(PAYMENT_TYPE.CASH);
                MyDialog.create(context, 0, 0)
                        .setHeader(R.string.f_payment_dialog_title_cash)
                        .setMessage(0, Utilities.formatAmount(sum, coinType.getServerCode(), 2))
                        .setOkCallback(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                TransactionItem cash = new CashTransactionItem(new ClientItem(customer, "", null),
                                        coinType, sum, orderNum, items);
                                cash.setTotalToAmount(sum);
                                pay(cash);
                                return true;
                            }
                        }).show();
            }
        });

        creditScreen.setOnCreditPaymentClickedListener(new CreditScreen.OnCreditPaymentClickedListener() {
            @Override
            public void OnPayClicked(TransactionItem transaction) {
                pay(transaction);
            }
        });

        creditScreen.setOnScanCreditClickedListener(new CreditScreen.OnScanCreditClickedListener() {
            @Override
            public void OnScanClicked() {
                requestSwipe();
            }
        });

        checkScreen.setOnCheckPaymentClickedListener(new CheckScreen.OnCheckPaymentClickedListener() {
            @Override
            public void OnPayClicked(TransactionItem item) {
                pay(item);
            }
        });

        showBill();

        return mLayout;
    }

    /**
     * Called by MainActivity once FDXSendSumToPay answered with a sum above zero. Keys are those of
     * FedexSendSumToPay: "name" (customer), "list" (the AWBs as ItemItem), "message", "sum" and
     * "orderNum".
     */
    @SuppressWarnings("unchecked")
    public void onAwbLoggedIn(Map<String, Object> r) {
        customer = (String) r.get("name");
        if (customer == null) {
            customer = "";
        }
        items = (List<ItemItem>) r.get(FedexSendSumToPay.KEY_AWB_LIST);
        message = (String) r.get(FedexSendSumToPay.KEY_AWB_MESSAGE);
        sum = ((Double) r.get(FedexSendSumToPay.KEY_AWB_SUM)).doubleValue();
        orderNum = (String) r.get(FedexSendSumToPay.KEY_ORDER_NUM);

        // Before the view exists onCreateView shows the bill.
        if (mLayout != null) {
            showBill();
        }
    }

    /**
     * Shows the stored bill and closes any open payment form, so a new bill starts with empty
     * forms (the screens wipe themselves once GONE).
     */
    private void showBill() {
        customerName.setText(customer);
        sumToPay.setText(sum > 0 ? Utilities.formatAmount(sum, coinType.getServerCode(), 2) : "");
        if (message != null && !message.isEmpty()) {
            awbMessage.setText(message);
            awbMessage.setVisibility(View.VISIBLE);
        } else {
            awbMessage.setText("");
            awbMessage.setVisibility(View.GONE);
        }
        showPaymentScreen(null);
    }

    /**
     * Opens the form of the chosen type and hides the other. The forms are filled every time they
     * open, because a hidden form clears its data. null closes both.
     */
    private void showPaymentScreen(PAYMENT_TYPE type) {
        payByCredit.setSelected(type == PAYMENT_TYPE.CREDIT);
        payByCheck.setSelected(type == PAYMENT_TYPE.CHECK);
        payByCash.setSelected(type == PAYMENT_TYPE.CASH);

        if (type != PAYMENT_TYPE.CREDIT) {
            creditScreen.stopWaitingForSwipe();
            closeScreen(creditScreen, 0);
        }
        if (type != PAYMENT_TYPE.CHECK) {
            closeScreen(checkScreen, 0);
        }

        if (type == PAYMENT_TYPE.CREDIT) {
            if (openScreen(creditScreen, 0)) {
                creditScreen.setClient(new ClientItem(customer, "", null));
                // The coin goes first, so setAmount formats the sum in it.
                creditScreen.setCoinType(coinType);
                creditScreen.setAmount(sum);
                creditScreen.setAmountToPay(sum);
                creditScreen.setItemList(items);
                creditScreen.setItemInfo(orderNum);
            }
        } else if (type == PAYMENT_TYPE.CHECK) {
            if (openScreen(checkScreen, 0)) {
                checkScreen.setClient(new ClientItem(customer, "", null));
                checkScreen.setCoinType(coinType);
                checkScreen.setAmount(sum);
                checkScreen.setAmountToPay(sum);
                checkScreen.setItemList(items);
                checkScreen.setItemInfo(orderNum);
            }
        }
    }

    /**
     * Sends the transaction. A null reply means it was not sent or failed; the network layer has
     * already shown why.
     */
    private void pay(final TransactionItem transaction) {
        showProgress();
        NetworkUtilities.getInstance(context).pay(transaction, new Response.Listener<Map<String, Object>>() {
            @Override
            public void onResponse(Map<String, Object> response) {
                dismissProgress();
                if (response != null) {
                    if (Boolean.TRUE.equals(response.get(NewTransactionRequest.KEY_IS_TRANSACTION_COMPLETE))) {
                        refreshReports();
                        onPaymentCompleted(transaction, response);
                    } else if (Boolean.TRUE.equals(response.get(NewTransactionRequest.KEY_IS_ASK_FOR_MORE_DATA))) {
                        askForMoreData(transaction,
                                (String) response.get(NewTransactionRequest.KEY_IS_ASK_FOR_MORE_DATA_FIELD_NAME),
                                (String) response.get(NewTransactionRequest.KEY_IS_ASK_FOR_MORE_DATA_MSG));
                    } else {
                        // declined: the server's message
                        refreshReports();
                        MyDialog.create(context)
                                .setHeader(R.string.f_payment_dialog_title_declined)
                                .setMessage(0, (String) response.get("msg"))
                                .show();
                    }
                }
            }
        });
    }

    /**
     * The server needs one more field (e.g. the CVV); the answer is added to the transaction, shown
     * in the credit form and the transaction is sent again.
     */
    private void askForMoreData(final TransactionItem transaction, final String fieldName, String text) {
        MyDialog.create(context, 0, 0)
                .setMessage(0, text)
                .addEditText(0, "", InputType.TYPE_CLASS_TEXT, null, false)
                .setOkCallback(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        EditText value = (EditText) msg.obj;
                        transaction.addExtraMissingField(fieldName, value.getText().toString().trim());
                        creditScreen.onAskForMoreData(transaction);
                        pay(transaction);
                        return true;
                    }
                }).show();
    }

    /**
     * Keeps the transaction for the invoice screen and opens the signature screen when the server
     * asks for one (it passes its intent on to the invoice), otherwise the invoice.
     */
    private void onPaymentCompleted(TransactionItem transaction, Map<String, Object> response) {
        MyApplication.setLastTransaction(transaction);

        boolean doSign = Boolean.TRUE.equals(response.get(NewTransactionRequest.KEY_DOSIGN));
        Intent next = new Intent(context, doSign ? SignatureActivity.class : InvoiceActivity.class);
        next.putExtra(SignatureActivity.KEY_TRANSACTION_FORMATTED_AMOUNT, transaction.getFormattedAmount());
        next.putExtra(TransactionItem.KEY_TRANS_ID, (String) response.get(TransactionItem.KEY_TRANS_ID));
        next.putExtra("name", transaction.getName());
        next.putExtra("email", (String) response.get(NewTransactionRequest.KEY_USER_EMAIL));
        next.putExtra(InvoiceActivity.KEY_TRANSACTION_TOTAL_TO_AMOUNT, transaction.getTotalToAmount());
        next.putExtra(TransactionItem.KEY_COIN_CODE, transaction.getCoinType().getServerCode());
        next.putExtra("4digit", (String) response.get("4digit"));
        Integer invoiceNumber = (Integer) response.get(InvoiceReportTransactionItem.KEY_INVOICE_NUMBER);
        if (invoiceNumber != null) {
            next.putExtra(InvoiceReportTransactionItem.KEY_INVOICE_NUMBER, invoiceNumber.intValue());
        }

        startActivityForResult(next, REQUEST_CODE_FINISH_PAYMENT);
    }

    /**
     * Reloads the report caches. With no listener MyApplication announces each reload with the
     * data-changed broadcast.
     */
    private void refreshReports() {
        MyApplication.getAllTransactions(context, null, true, false);
        MyApplication.getAllInvoices(context, null, true, false);
        MyApplication.getAllStatistics(context, null, true, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The bill is paid whatever the signature or invoice screen reports: it is dropped, so it
        // cannot be paid twice, and the courier goes back to the AWB page as Back would take him.
        // The reports are reloaded once more, now that the deal holds its signature.
        if (requestCode == REQUEST_CODE_FINISH_PAYMENT) {
            refreshReports();
            customer = "";
            sum = 0;
            message = "";
            orderNum = "";
            items = new ArrayList<ItemItem>();
            if (mLayout != null) {
                showBill();
            }
            context.onBackPressed();
        }
    }

    /**
     * Asks the reader for a swipe and shows the swipe dialog. A bluetooth reader that is not
     * connected (or timed out, which ends its thread) is connected first, and an audio reader that
     * timed out is refreshed first; the swipe then starts in onReaderConnected.
     */
    private void requestSwipe() {
        BaseReaderActivity.READER_CALLBACKS status = getReaderStatus();
        if (getReaderType() == BaseReaderActivity.READER_TYPE.bluetooth
                && (status == BaseReaderActivity.READER_CALLBACKS.onReaderDisconnected
                || status == BaseReaderActivity.READER_CALLBACKS.onReaderTimeout)) {
            isSwipeRequested = true;
            connectBluetoothReader();
        } else if (refreshReader()) {
            isSwipeRequested = true;
        } else if (waitForSwipe()) {
            creditScreen.waitForSwipe(new Response.Listener<Boolean>() {
                @Override
                public void onResponse(Boolean typeManually) {
                    // the courier types the card instead
                    cancelSwipe();
                    stopActionBarTimer();
                }
            });
        } else {
            MyDialog.create(context).setMessage(R.string.login_reader_status_disconnected).show();
        }
    }

    private void stopWaitingForSwipe() {
        isSwipeRequested = false;
        stopActionBarTimer();
        if (creditScreen != null) {
            creditScreen.stopWaitingForSwipe();
        }
    }

    @Override
    public void onPageIn() {
        super.onPageIn();
        noticeSwipes();
    }

    @Override
    public void onPageOut() {
        super.onPageOut();
        stopWaitingForSwipe();
    }

    @Override
    protected int getMenuId() {
        return R.menu.payment;
    }

    @Override
    protected List<MyVolleyRequests.TAGS> getTags() {
        List<MyVolleyRequests.TAGS> tags = new ArrayList<>();
        tags.add(MyVolleyRequests.TAGS.NEW_TRANSACTION);
        return tags;
    }

    @Override
    protected void onReaderConnected() {
        if (isSwipeRequested) {
            isSwipeRequested = false;
            if (isScreenVisible(creditScreen)) {
                requestSwipe();
            }
        }
    }

    @Override
    protected void onReaderDisconnected() {
        boolean wasConnecting = isSwipeRequested;
        stopWaitingForSwipe();
        if (wasConnecting && getReaderType() == BaseReaderActivity.READER_TYPE.bluetooth) {
            showBluetoothSettingDialog();
        }
    }

    @Override
    protected void onReaderPluggedIn() {
    }

    @Override
    protected void onReaderWaitingForSwipe() {
        // the reader waits 30 seconds for the card
        startActionBarTimer(30, true);
    }

    @Override
    protected void onReaderTimeout(boolean reconnecting) {
        boolean wasConnecting = isSwipeRequested;
        stopWaitingForSwipe();
        // A bluetooth reader that fails to start reports a timeout.
        if (wasConnecting && getReaderType() == BaseReaderActivity.READER_TYPE.bluetooth) {
            showBluetoothSettingDialog();
        }
    }

    @Override
    protected void onCardSwipeSuccess(CardObject cardObject) {
        stopActionBarTimer();
        if (isScreenVisible(creditScreen)) {
            creditScreen.setMagneticCard(cardObject);
        }
    }

    @Override
    protected void onCardSwipeFailure() {
        stopWaitingForSwipe();
        // the card icon starts another swipe
        Logger.toast(context, R.string.f_payment_swipe_failed);
    }

    private enum PAYMENT_TYPE {
        CREDIT, CHECK, CASH
    }
}
