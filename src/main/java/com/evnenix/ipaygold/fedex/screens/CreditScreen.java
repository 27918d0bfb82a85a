/*
 * A form view for a credit card payment. It collects the card number, expiry, CVV and client id,
 * plus installment and advanced-approval choices made in dialogs, and turns them into a
 * CreditTransactionItem for the payment listener when the deal button is pressed. The host feeds
 * it the amount, coin type, items, client and, after a swipe or scan, a CardObject through
 * setMagneticCard. waitForSwipe keeps a swipe dialog open until a card arrives or
 * stopWaitingForSwipe runs. Once the view has become GONE, all input and per-deal state is wiped.
 */
package com.evnenix.ipaygold.fedex.screens;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.DemoScreensActivity;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.CreditTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;
import com.evnenix.ipaygold.fedex.readerutils.CardObject;
import com.evnenix.ipaygold.fedex.utils.Configuration;
import com.evnenix.ipaygold.fedex.utils.CreditCardTextWatcher;
import com.evnenix.ipaygold.fedex.utils.ExpirationDateTextWatcher;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.DrawableEditText;
import com.evnenix.ipaygold.fedex.views.MyDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreditScreen extends RelativeLayout {
    
    DrawableEditText cardNumber;
    DrawableEditText creditValidity;
    DrawableEditText clientId;
    DrawableEditText securityCode;
    
    /**
     * Tapping this view validates the input and, if it passes, sends the built transaction; its
     * child deal_amount shows the formatted amount.
     */
    View creditMakeDeal;
    Button advanced;
    EditText installment;
    TextView amount;
    
    private OnCreditPaymentClickedListener paymentListener;
    
    private OnScanCreditClickedListener scanListener;
    
    private CreditCardTextWatcher creditWatcher;
    
    CardObject card;
    ClientItem client;
    
    MyDialog swipeDialog;
    
    List<ItemItem> items = new ArrayList<ItemItem>();
    
    /**
     * Sent as the transaction's item info; it starts as "N.A" but clear() resets it to "", so
     * later deals get "" unless setItemInfo is called.
     */
    String itemInfo = "N.A";
    
    /**
     * The amount that is shown in the label and passed as the transaction amount; amountToPay
     * below is set separately as the transaction total.
     */
    double rawAmount = 0;
    
    double amountToPay = 0;
    
    /**
     * Last visibility seen by onVisibilityChanged, so that repeated calls with the same value do
     * nothing. It starts as GONE, so the first switch to VISIBLE logs the screen open.
     */
    int visibility = View.GONE;
    
    /**
     * Set from the installment dialog's switch; when true the transaction uses
     * INSTALLMENT_TYPE.CREDIT instead of DEFAULT.
     */
    private boolean isTashTypeCredit = false;
    private boolean advancedApprovalOnly = false;
    private String advancedApprovalManualCode = "";
    private TransactionItem.COIN_TYPE coinType = Configuration.defaultCoinType;


    public CreditScreen(Context context) {
        super(context, null, 0);
        
    }
    
    public CreditScreen(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }
    
    public CreditScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        cardNumber = (DrawableEditText) findViewById(R.id.card_number);
        creditValidity = (DrawableEditText) findViewById(R.id.credit_validity);
        clientId = (DrawableEditText) findViewById(R.id.client_id);
        securityCode = (DrawableEditText) findViewById(R.id.security_code);
        installment = (EditText) findViewById(R.id.installment);
        creditMakeDeal = findViewById(R.id.make_deal);
        advanced = (Button)findViewById(R.id.advanced);
        amount = (TextView)creditMakeDeal.findViewById(R.id.deal_amount);
        
        creditMakeDeal.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The button stays disabled only while validation and the listener call run here
                // on the UI thread; it is enabled again right after.
                creditMakeDeal.setEnabled(false);
                // checkInputAndApply also fills in client and card as a side effect, and
                // createTransaction reads both, so it must run first.
                if (paymentListener != null && checkInputAndApply() == true) {
                    paymentListener.OnPayClicked(createTransaction());
                }
                creditMakeDeal.setEnabled(true);
            }
        });
        
        advanced.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is seeded with the current switch state and code. On OK, msg.obj
                // carries the code EditText and a positive arg2 means the switch is on.
                MyDialog.create(getContext(), 0,  0)
                .setMessage(R.string.credit_advanced_hint_manual_code)
                .addSwitchButton(R.string.credit_advanced_approval_code, advancedApprovalOnly)
                .addEditText(0, advancedApprovalManualCode, InputType.TYPE_CLASS_NUMBER, null, false)
                .setOkCallback(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        EditText code = (EditText)msg.obj;
                        advancedApprovalManualCode = code.getText().toString().trim();
                        advancedApprovalOnly = msg.arg2 > 0;
                        return true;
                    }
                }).show();
            }
        });
        
        installment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker offers 1 to 36 and starts at the current count (1 when the field is
                // empty). On OK, arg1 is the chosen count and a positive arg2 turns on the credit
                // installment type.
                MyDialog.create(getContext())
                .setHeader(R.string.dialog_title_choose_installment)
                .addSwitchButton(R.string.credit_installment_radio_title, isTashTypeCredit)
                .addNumberPicker(1, 36, getInstallment())
                .setOkCallback(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        installment.setText(msg.arg1+"");
                        isTashTypeCredit = msg.arg2 > 0;
                        return true;
                    }
                }).show();
            }
        });
        
        creditValidity.addTextChangedListener(new ExpirationDateTextWatcher(creditValidity));
        
        creditWatcher = new CreditCardTextWatcher(cardNumber);
        cardNumber.addTextChangedListener(creditWatcher);
                
        // The scan icon sits in the left drawable slot, which is the only position
        // OnCardNumberDrawableClicked reacts to.
        Drawable ic_scan = getResources().getDrawable(R.drawable.ic_scan_card);
        cardNumber.setCompoundDrawablesWithIntrinsicBounds(ic_scan, null, null, null);
        cardNumber.setOnDrawableClickListener(new OnCardNumberDrawableClicked());
        
    }
    
    /**
     * Stores the amount and shows it in parentheses, formatted for the current coin's server code
     * with 2 decimals. A zero or negative amount empties and hides the label instead.
     */
    public void setAmount(double amount) {
        this.rawAmount = amount;
        if (amount > 0) {
            this.amount.setText("("+Utilities.formatAmount(amount, coinType.getServerCode(), 2)+")");
            this.amount.setVisibility(View.VISIBLE);
        } else {
            this.amount.setText("");
            this.amount.setVisibility(View.GONE);
        }
    }
    
    public void setAmountToPay(double amount) {
        this.amountToPay = amount;
    }
    
    /**
     * Fills the card fields from a swiped or scanned card, closing any open swipe dialog first.
     */
    public void setMagneticCard(CardObject card) {
        
        stopWaitingForSwipe();
        
        // The watcher is detached while the number is set from code, so it only reacts to typed
        // changes.
        cardNumber.removeTextChangedListener(creditWatcher);
        cardNumber.setText(card.getCardNumber());
        cardNumber.addTextChangedListener(creditWatcher);
        cardNumber.setInputEnabled(false);
        
        
        creditValidity.setText(card.getExpiryDate());
        // Expiry is locked only when the card supplies one; an empty expiry stays editable so the
        // user can type it.
        if (card.getExpiryDate().isEmpty() != true) {
            creditValidity.setInputEnabled(false);
        } else {
            creditValidity.setInputEnabled(true);
        }
        securityCode.setText(card.getCvv());
        
        // Only a magnetic card locks the CVV field and turns the number green; other cards keep
        // the CVV editable.
        if (card.isMagnetic()) {
            securityCode.setInputEnabled(false);
            cardNumber.notifyTextChange(R.color.green);
        }
        
        this.card = card;
    }
    
    public void setClient(ClientItem client) {
        this.client = client;
    }
    
    /**
     * Reformats the label with the new coin only when an amount above zero is shown; it leaves the
     * label's visibility as it is.
     */
    public void setCoinType(TransactionItem.COIN_TYPE coin) {
        this.coinType = coin;
        if (this.rawAmount > 0) {
            amount.setText("("+Utilities.formatAmount(this.rawAmount, coin.getServerCode(), 2)+")");
        }
    }
    
    /**
     * Copies the items into this screen's own list, so later changes to the caller's list are not
     * seen here.
     */
    public void setItemList(List<ItemItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }
    
    public void setItemInfo(String info) {
        this.itemInfo = info;
    }
    
    /**
     * Fills the fields named in the transaction's missing-field map with the values given there.
     * Each key is matched against FIELD_NAME text, for example "cvv" goes to the security code,
     * and keys with no match are skipped.
     */
    public void onAskForMoreData(TransactionItem updatedTransaction) {
        Map<String, String> missingFields = updatedTransaction.getExtraMissingFields();
        for (String fieldName : missingFields.keySet()) {
            FIELD_NAME fieldToUpdate = FIELD_NAME.fromFieldName(fieldName);
            if (fieldToUpdate == null) {
                continue;
            }
            EditText textToUpdate = null;
            switch(fieldToUpdate) {
                case CARD_NUMBER:
                    textToUpdate = cardNumber;
                    break;
                case CVV:
                    textToUpdate = securityCode;
                    break;
                case EXPIRY: 
                    textToUpdate = creditValidity;
                    break;
                case CLIENT_ID:
                    textToUpdate = clientId;
                    break;
                default:
                    break;
            }
            if (textToUpdate != null) {
                textToUpdate.setText(missingFields.get(fieldName));            
            }
        }
    }
    
    /**
     * An earlier swipe dialog is dismissed first, so at most one is open. Its OK button means
     * "enter manually": it unlocks and clears the card fields, drops a swiped card, reports true,
     * and closes the dialog.
     */
    public void waitForSwipe(final Response.Listener<Boolean> onTypeCardManuallySelected) {
        
        stopWaitingForSwipe();
        
        swipeDialog = MyDialog.create(getContext(), R.string.credit_dialog_enter_credit_manually_btn);
        swipeDialog.setHeader(R.string.dialog_title_swipe_card)
        .setOkCallback(new Handler.Callback() {
            
            @Override
            public boolean handleMessage(Message msg) {
                cardNumber.setText("");
                cardNumber.setInputEnabled(true);
                
                creditValidity.setText("");
                creditValidity.setInputEnabled(true);
                
                securityCode.setText("");
                securityCode.setInputEnabled(true);
                card = null;
                
                if (onTypeCardManuallySelected != null) {
                    onTypeCardManuallySelected.onResponse(true);
                }
                
                stopWaitingForSwipe();
                
                // The keyboard for the number field is requested 500 ms later, after the dialog
                // has been dismissed.
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        Utilities.showKeyboard(cardNumber);
                    }
                }, 500);
                return true;
            }
        })
        .addImage(DemoScreensActivity.DEMO_SCREEN.s1.getResId(), true)
        .show();
    }
    
    /**
     * Safe to call when no dialog is open; the field is nulled so a later call does not dismiss
     * the same dialog twice.
     */
    public void stopWaitingForSwipe() {
        if (swipeDialog != null) {
            swipeDialog.dismiss();
            swipeDialog = null;
        }
    }
    
    public String getCardNumber() {
        return cardNumber.getText().toString().trim();
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (this.visibility != visibility) {
            this.visibility = visibility;
            if (visibility == View.GONE) {
                // The clear is posted, and the runnable checks again that this view is still GONE,
                // so hiding and quickly showing the screen again keeps its input.
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (getContext() != null && 
                            getVisibility() == View.GONE) {
                            clear();
                        }
                    }
                }, 0);
            } else if (visibility == View.VISIBLE) {
                Logger.onScreenOpen(getClass());
            }
        }
    }
    
    /**
     * Returns the form to a fresh state: empty, editable fields, default coin, hidden amount
     * label, and no card, client, items or advanced options.
     */
    private void clear() {
        this.amount.setText("");
        this.coinType = Configuration.defaultCoinType;
        this.cardNumber.setText("");
        this.cardNumber.setInputEnabled(true);
        this.clientId.setText("");
        this.clientId.setInputEnabled(true);
        this.securityCode.setText("");
        this.securityCode.setInputEnabled(true);
        this.creditValidity.setText("");
        this.creditValidity.setInputEnabled(true);
        this.installment.setText("");
        setAmount(0);
        this.card = null;
        this.items = new ArrayList<ItemItem>();
        // The client object the host passed in has its id set to null before the reference is
        // dropped, so the host's copy changes too.
        if (this.client != null) {
            this.client.setId(null);
        }
        this.client = null;
        this.itemInfo = "";
        this.advancedApprovalManualCode = "";
        this.advancedApprovalOnly = false;
        this.isTashTypeCredit = false;
    }
    
    public void setOnCreditPaymentClickedListener(OnCreditPaymentClickedListener listener) {
        paymentListener = listener;
    }
    
    public void setOnScanCreditClickedListener(OnScanCreditClickedListener listener) {
        scanListener = listener;
    }
    
    /**
     * Builds or updates the client, checks the required fields, and builds the card. It returns
     * false when the card number is empty or the expiry is empty or shorter than 5 characters.
     * Every check runs, so all failing fields show their error at once.
     */
    private boolean checkInputAndApply() {
        boolean ans = true;
        
        // With no client set, an empty client id field gives a client named after the card holder
        // (or "" without a card) with an empty id; otherwise a nameless client with the typed id.
        // An existing client just gets the typed id.
        if (client == null) {
            if (clientId.getText().toString().isEmpty() == true) {
                client = new ClientItem((card != null ? card.getHolderName() : ""), "", null);
            } else {
                client = new ClientItem("", clientId.getText().toString(), null);
            }
        } else {       
            client.setId(clientId.getText().toString());
        }
        
        if (cardNumber.getText().toString().isEmpty() == true) {
            cardNumber.setError(getResources().getString(R.string.err_empty_credit_number));
            ans = false;
        }
        
        String val = creditValidity.getText().toString().trim();
        if (val.isEmpty() == true) {
            creditValidity.setError(getResources().getString(R.string.err_empty_credit_validity));
            ans = false;
        } else if (val.length() < 5) {
            creditValidity.setError(getResources().getString(R.string.err_wrong_credit_validity));
            ans = false;
        }
                
        if (ans == true) {
            // A swiped magnetic card is kept as read. Otherwise, including a non-magnetic card
            // that was set earlier, the card is rebuilt from the fields, so typed edits win.
            if (card == null || (card.isMagnetic() == false)) {
                card = new CardObject(cardNumber.getText().toString(),
                                      creditValidity.getText().toString(),
                                      securityCode.getText().toString());
            }
        }
        
        // A client missing a name or an id takes the id field's text, even if it is empty.
        if (client.getName().isEmpty() == true || client.getId().isEmpty() == true) {
            client.setId(clientId.getText().toString());
        }
        
        return ans;
    }
    
    /**
     * Must follow a successful checkInputAndApply, which supplies card and client.
     */
    private TransactionItem createTransaction() {
        
        TransactionItem transaction = new CreditTransactionItem(
                                          card, 
                                          isTashTypeCredit == true ? TransactionItem.INSTALLMENT_TYPE.CREDIT : TransactionItem.INSTALLMENT_TYPE.DEFAULT,
                                          getInstallment(), 
                                          advancedApprovalOnly,
                                          advancedApprovalManualCode,
                                          client, 
                                          coinType, 
                                          rawAmount, 
                                          itemInfo, 
                                          items);
        
        // amountToPay is passed as the total, separate from rawAmount, which goes in as the
        // amount.
        transaction.setTotalToAmount(amountToPay);
        
        return transaction;
    }
    
    /**
     * An empty field means a single payment, 1. The field is otherwise set from the picker, so it
     * holds a number from 1 to 36.
     */
    private int getInstallment() {
        String numeric = installment.getText().toString();
        return numeric.isEmpty() ? 1 : Integer.valueOf(numeric);
    }
    
    /**
     * Maps field names found in a transaction's missing-field map to the form fields that
     * onAskForMoreData fills.
     */
    public enum FIELD_NAME {
        CARD_NUMBER("card number"),
        CVV("cvv"),
        EXPIRY("date"),
        CLIENT_ID("UserId");
        
        private String text;
        
        private FIELD_NAME(String text) {
            this.text = text;
        }
        
        @Override
        public String toString() {
            return text;
        }
        
        /**
         * Does an exact, case-sensitive match on the text; it returns null for an unknown name,
         * for example "CVV" does not match "cvv".
         */
        public static FIELD_NAME fromFieldName(String name) {
            FIELD_NAME result = null;
            for (int i = 0; i < values().length; i++) {
                if (values()[i].text.equals(name)) {
                    result = values()[i];
                    break;
                }
            }
            return result;
        }
    }
    
    /**
     * Starts a scan only for a tap on the left drawable, and only when a scan listener is set.
     */
    private class OnCardNumberDrawableClicked implements DrawableEditText.OnDrawableClickListener {

        @Override
        public void onDrawableClicked(DrawableEditText editText, DrawableEditText.OnDrawableClickListener.DrawablePosition pos) {
            if (pos == DrawableEditText.OnDrawableClickListener.DrawablePosition.LEFT && scanListener != null) {
                scanListener.OnScanClicked();
            }
        }
    }
    
    public interface OnCreditPaymentClickedListener {
        public void OnPayClicked(TransactionItem transaction);
    }
    
    public interface OnScanCreditClickedListener {
        public void OnScanClicked();
    }

    
}
