/*
 * Builds a configurable dialog from one layout. The create overloads inflate the layout and bind
 * its views, the chainable add and set methods reveal optional widgets and store callbacks, and
 * show displays the dialog. When OK is tapped, OkListener reads each visible widget into one
 * Message for okCallback and then closes the dialog unless autoDismissOnOk was turned off. Cancel
 * and the optional auto-dismiss timer close the dialog and call their own callbacks with a null
 * message. Each widget's visibility tells OkListener what to read, so the add methods must run
 * before OK is tapped.
 */
package com.evnenix.ipaygold.fedex.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvinex.android.myvolley.responses.ProgressListener;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.Calendar;

public class MyDialog extends Dialog {

    private Button okButton, cancelButton;
    private TextView title, message;
    private DatePicker datePicker;
    private NumberPicker numberPicker;
    /**
     * Below Ice Cream Sandwich the number_picker view is held as et_numberPicker and numberPicker
     * stays null; from that level up it is the other way round.
     */
    private EditText editText, et_numberPicker;
    private PinCodeLayout pinCode;
    private SignatureLayout signature;
    private View radioHost;
    /**
     * From Ice Cream Sandwich up to before Lollipop the switch_btn view is a Switch held in
     * radioBtn; on every other level it is a ToggleButton held in tb_radioBtn, so only one of the
     * two is non-null.
     */
    private Switch radioBtn;
    private ToggleButton tb_radioBtn;
    private TextView radioTitle;
    private ImageView image;

    private Handler.Callback okCallback;
    private Handler.Callback cancelCallback = null;
    private Handler.Callback autoDismissCallback = null;

    private OnEditTextTextChanged editTextListener;

    /**
     * When true, OK closes the dialog after okCallback runs; addSignatureLayout and
     * setOkCallback(callback, false) turn it off.
     */
    private boolean autoDismissOnOk = true;
    private boolean autoDismiss = false;
    private int autoDismissSecondsDelay;
    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
     * creates the dialog; both starting and removing the auto-dismiss timer go through it.
     */
    private Handler autoDismissHandler = new Handler();


    private OkListener okListener = new OkListener();
    private CancelListener cancelListener = new CancelListener();

    /**
     * Set only by addImage when it loads an animation; dismiss cancels it so that a load finishing
     * late does not reach onPostExecute.
     */
    private LoadAnimationDrawable loadDrawableThread;


    /**
     * FEATURE_NO_TITLE must be requested before any content view is set, which is why it happens
     * here and create calls setContentView only afterwards.
     */
    private MyDialog(Context context) {
        super(context);

        setCanceledOnTouchOutside(false);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * The constructor is private, so this is the way in; every view field is bound here, and the
     * later methods rely on that.
     */
    public static MyDialog create(Context context) {
        MyDialog dialog = new MyDialog(context);

        dialog.setContentView(R.layout.dialog);

        dialog.okButton = (Button) dialog.findViewById(R.id.ok);
        dialog.cancelButton = (Button) dialog.findViewById(R.id.cancel);
        dialog.title = (TextView) dialog.findViewById(R.id.title);
        dialog.message = (TextView) dialog.findViewById(R.id.message);
        dialog.datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        dialog.editText = (EditText) dialog.findViewById(R.id.edit_text);
        dialog.pinCode = (PinCodeLayout) dialog.findViewById(R.id.pin_code);
        dialog.signature = (SignatureLayout) dialog.findViewById(R.id.signature_layout);
        dialog.radioHost = dialog.findViewById(R.id.switch_host);
        dialog.radioTitle = (TextView) dialog.radioHost.findViewById(R.id.switch_title);
        dialog.image = (ImageView) dialog.findViewById(R.id.image);

        //newer API in order to bypass the "NumberPicker" class when packaging in different API (doesn't have it)
        if (Utilities.isNewAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            dialog.numberPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);

            if (Utilities.isNewAPI(Build.VERSION_CODES.LOLLIPOP))
                dialog.tb_radioBtn = (ToggleButton) dialog.radioHost.findViewById(R.id.switch_btn);
            else
                dialog.radioBtn = (Switch) dialog.radioHost.findViewById(R.id.switch_btn);

        } else {
            dialog.et_numberPicker = (EditText) dialog.findViewById(R.id.number_picker);

            dialog.tb_radioBtn = (ToggleButton) dialog.radioHost.findViewById(R.id.switch_btn);
        }

        // The same listener objects handle every click, so what OK and Cancel do depends only on
        // the fields they read at click time.
        dialog.okButton.setOnClickListener(dialog.okListener);
        dialog.cancelButton.setOnClickListener(dialog.cancelListener);

        return dialog;
    }

    /**
     * @param context
     * @param okBtnId use -1 if you wish to hide the ok button
     * @return
     */
    public static MyDialog create(Context context, int okBtnId) {
        // Example: a string id sets the OK caption, -1 hides OK, and 0 or any other negative value
        // keeps the layout's caption.
        MyDialog dialog = create(context);

        if (okBtnId > 0)
            dialog.okButton.setText(context.getResources().getString(okBtnId));

        else if (okBtnId == -1)
            dialog.okButton.setVisibility(View.GONE);

        return dialog;
    }

    /**
     * @param context
     * @param okTitleId     -1 if you wish to hide the ok button
     * @param cancelTitleId
     * @return
     */
    public static MyDialog create(Context context, int okTitleId, int cancelTitleId) {
        // The OK caption or hiding rule of create(context, okBtnId) applies first; a cancelTitleId
        // of 0 or less keeps the layout's cancel caption.
        MyDialog dialog = create(context, okTitleId);

        //show cancel button
        dialog.cancelButton.setVisibility(View.VISIBLE);
        // This overload is the only place in the shown code that makes the cancel button and its
        // separator visible.
        dialog.findViewById(R.id.btn_separator).setVisibility(View.VISIBLE);

        //set title for cancel button
        if (cancelTitleId > 0)
            dialog.cancelButton.setText(context.getResources().getString(cancelTitleId));


        return dialog;
    }

    public View getOkButton() {
        return okButton;
    }

    public View getCancelButton() {
        return cancelButton;
    }


    @Override
    public void show() {
        super.show();

        // The timer starts on each show(); OK (when it closes the dialog) and Cancel remove it, so
        // autoDismissCallback does not run after them. Example: 3 seconds gives a 3000 ms delay.
        if (autoDismiss) {
            autoDismissHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyDialog.this.dismiss();

                    // The dialog is closed before autoDismissCallback runs, and the callback
                    // receives a null message.
                    if (autoDismissCallback != null)
                        autoDismissCallback.handleMessage(null);
                }
            }, autoDismissSecondsDelay * 1000);
        }
    }

    @Override
    public void dismiss() {
        // Cancelling the AsyncTask makes a pending animation load skip onPostExecute, so the image
        // is never set on a closed dialog.
        if (loadDrawableThread != null)
            loadDrawableThread.cancel(true);

        // The isShowing guard lets the timer, OK, Cancel and the signature upload all call dismiss
        // without closing the dialog twice.
        if (isShowing())
            super.dismiss();
    }

    /* ==================================================================== */

    @SuppressLint("NewApi")
    public MyDialog addSwitchButton(int titleId, boolean enabled) {

        // Uses the same API split as create, so it reaches whichever of radioBtn or tb_radioBtn
        // was bound; OkListener later sends the checked state as arg2, 1 or 0.
        if (Utilities.isNewAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            if (Utilities.isNewAPI(Build.VERSION_CODES.LOLLIPOP))
                tb_radioBtn.setChecked(enabled);

            else
                radioBtn.setChecked(enabled);

        } else {
            tb_radioBtn.setChecked(enabled);
        }

        radioTitle.setText(titleId);
        radioHost.setVisibility(View.VISIBLE);

        return this;
    }

    public MyDialog setHeader(int titleId) {
        return setHeader(titleId, null);
    }

    /**
     * A titleId of 0 or less gives an empty base, so setHeader(0, "X") shows just "X"; a null
     * suffix adds nothing.
     */
    public MyDialog setHeader(int titleId, String titleSuffix) {
        String dialogHeader = "";

        if (titleId > 0)
            dialogHeader = getContext().getResources().getString(titleId);

        if (titleSuffix != null)
            dialogHeader += titleSuffix;

        title.setText(dialogHeader);
        title.setVisibility(View.VISIBLE);

        // The separator below the header is shown only while OK is visible, so a dialog created
        // with OK hidden keeps it hidden.
        if (okButton.getVisibility() == View.VISIBLE)
            findViewById(R.id.dialog_seperator).setVisibility(View.VISIBLE);

        return this;
    }

    public MyDialog setHeaderIcon(int resIdRight) {
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, resIdRight, 0);
        title.setVisibility(View.VISIBLE);

        return this;
    }

    public MyDialog setHeaderIcon(int resIdLeft, int resIdTop, int resIdRight, int resIdBottom) {
        title.setCompoundDrawablesWithIntrinsicBounds(resIdLeft, resIdTop, resIdRight, resIdBottom);
        title.setVisibility(View.VISIBLE);

        return this;
    }

    public MyDialog setMessage(int dialogMessageId) {
        return setMessage(dialogMessageId, null);
    }

    /**
     * Builds the text the same way setHeader does: id 0 with suffix "abc" shows "abc", and a null
     * suffix leaves the resource text unchanged.
     */
    public MyDialog setMessage(int dialogMessageId, String messageSuffux) {
        String dialogMessage = "";

        if (dialogMessageId > 0)
            dialogMessage = getContext().getResources().getString(dialogMessageId);

        if (messageSuffux != null) {
            dialogMessage += messageSuffux;
        }

        message.setText(dialogMessage);
        message.setVisibility(View.VISIBLE);

        if (okButton.getVisibility() == View.VISIBLE)
            findViewById(R.id.dialog_seperator).setVisibility(View.VISIBLE);

        return this;
    }

    public MyDialog setAutoDismiss(boolean enabled, int seconds) {
        return setAutoDismiss(enabled, seconds, null);
    }

    /**
     * Only stores the settings, so it must be called before show, which reads them to start the
     * timer.
     */
    public MyDialog setAutoDismiss(boolean enabled, int seconds, Handler.Callback callback) {
        autoDismiss = enabled;
        autoDismissCallback = callback;
        // Negative seconds become 0, which still posts the dismiss, just with no delay; when
        // disabled, the old delay is kept but show ignores it.
        if (enabled)
            autoDismissSecondsDelay = seconds < 0 ? 0 : seconds;

        return this;
    }

    @SuppressLint("NewApi")
    public MyDialog addNumberPicker(int min, int max, int start) {

        // setValue runs after the range is set, so the start value is taken against the new min
        // and max.
        if (Utilities.isNewAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            numberPicker.setMinValue(min);
            numberPicker.setMaxValue(max);
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setOnLongPressUpdateInterval(100);
            numberPicker.setVisibility(View.VISIBLE);
            numberPicker.setValue(start);

            // Descendant focus is allowed only half a second after the picker is added; OkListener
            // clears the focus before it reads getValue.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    numberPicker.setDescendantFocusability(NumberPicker.FOCUS_AFTER_DESCENDANTS);
                }
            }, 500);

        } else {
            et_numberPicker.setText(String.valueOf(start));
            StringBuilder possibleKeys = new StringBuilder();

            // Fill possible keys
            for (int i = min; (i < 10) && (i <= max); ++i)
                possibleKeys.append(String.valueOf(i));

            // Only single digits from min up to the lower of 9 and max are accepted as keys. For
            // example, min 1 and max 5 allow 12345, while min 3 and max 20 allow 3456789, and
            // multi-digit numbers can still be typed from those digits.
            et_numberPicker.setKeyListener(android.text.method.DigitsKeyListener.getInstance(possibleKeys.toString()));
            et_numberPicker.setVisibility(View.VISIBLE);
        }

        return this;
    }

    public MyDialog addDatePicker() {
        return addDatePicker(Calendar.getInstance());
    }

    public MyDialog addDatePicker(Calendar c) {

        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePicker.init expects, so the month passes through
        // unchanged; the null listener means no change callbacks are made.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        datePicker.init(year, month, day, null);

        datePicker.setVisibility(View.VISIBLE);

        return this;
    }

    /**
     * @param hint
     * @param inputType    EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS...TYPE_NUMBER_FLAG_DECIMAL, EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
     * @return
     */
    public MyDialog addEditText(int hint, int inputType) {
        return addEditText(hint, inputType, null);
    }

    /**
     * @param hint
     * @param inputType    EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS...TYPE_NUMBER_FLAG_DECIMAL, EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
     * @param textListener listenes to the user's action in the EditText
     * @return
     */
    public MyDialog addEditText(int hint, int inputType, OnEditTextTextChanged textListener) {
        return addEditText(hint, 0, inputType, textListener);
    }

    /**
     * @param hint
     * @param text
     * @param inputType    EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS...TYPE_NUMBER_FLAG_DECIMAL, EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
     * @param textListener listenes to the user's action in the EditText
     * @return
     */
    public MyDialog addEditText(int hint, int text, int inputType, OnEditTextTextChanged textListener) {

        // A text id of 0 or less gives null, so no preset text is written.
        String txt = text > 0 ? getContext().getResources().getString(text) : null;

        return addEditText(hint, txt, inputType, textListener, false);
    }

    /**
     * @param hint
     * @param text
     * @param inputType       EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS...TYPE_NUMBER_FLAG_DECIMAL, EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
     * @param textListener    listenes to the user's action in the EditText
     * @param showHintAsTitle show hint like an additional title to the editText
     * @return
     */
    public MyDialog addEditText(int hint, String text, int inputType, OnEditTextTextChanged textListener, boolean showHintAsTitle) {

        // The else binds to the inner if, so a hint of 0 or less sets neither the title nor the
        // hint; a positive hint goes either to the edittext_header view or to the field's own
        // hint.
        if (hint > 0)
            if (showHintAsTitle) {
                TextView hintTitle = (TextView) findViewById(R.id.edittext_header);
                hintTitle.setText(hint);
                hintTitle.setVisibility(View.VISIBLE);
            } else
                editText.setHint(hint);

        editText.setInputType(inputType);
        editText.setVisibility(View.VISIBLE);
        editTextListener = textListener;

        if (textListener != null) {
            // The watcher is added before the setText below, so a preset text already triggers the
            // listener once.
            editText.addTextChangedListener(new OnEditTextTextChangedListener());
        }

        if (text != null) {
            editText.setText(text);
            // Places the cursor after the preset text.
            editText.setSelection(editText.getText().length());
        }

        // Unlike setHeader and setMessage, this shows the separator whether or not the OK button
        // is visible.
        findViewById(R.id.dialog_seperator).setVisibility(View.VISIBLE);

        return this;
    }

    public MyDialog addPinCodeLayout() {
        return addPinCodeLayout(true);
    }

    public MyDialog addPinCodeLayout(boolean okDisabled) {

        // With the default okDisabled of true, OK stays disabled until the pin layout reports an
        // inserted pin, and nothing in this class disables it again afterwards.
        okButton.setEnabled(!okDisabled);

        pinCode.setOnPinCodeInsertedListener(new PinCodeLayout.OnPinCodeInsertedListener() {

            @Override
            public void onPinCodeInserted(String pinCode) {
                okButton.setEnabled(true);
            }
        });

        pinCode.setVisibility(View.VISIBLE);

        findViewById(R.id.dialog_seperator).setVisibility(View.VISIBLE);

        return this;
    }

    /**
     * @return a ProgressListener callback of the uploading progress in percent
     */
    public ProgressListener addSignatureLayout() {

        signature.setVisibility(View.VISIBLE);
        // OK no longer closes the dialog; the returned listener closes it once the upload
        // completes. A later setOkCallback(callback, true) would make OK close the dialog again.
        autoDismissOnOk = false;

        return new ProgressListener() {

            @Override
            public void onProgress(long transfered, long total) {

                // Example: 512 of 2048 bytes is logged and shown as 25%.
                Logger.log("MyDialog - uploading signature", (int) (transfered * 100.0 / total) + "% out of " + total + " bytes");
                signature.setUploadingProgress((int) (transfered * 100.0 / total));

                // Closes the dialog once transfered reaches total, and only while it is still
                // showing.
                if (transfered >= total && MyDialog.this.isShowing()) {
                    MyDialog.this.dismiss();
                }
            }
        };
    }

    public MyDialog addImage(int resId) {
        return addImage(resId, false);
    }

    public MyDialog addImage(int resId, boolean isAnimation) {

        if (!isAnimation) {
            image.setImageResource(resId);
            image.setVisibility(View.VISIBLE);

        } else {
            // The animation is loaded in an AsyncTask, and the image becomes visible only if the
            // load yields an AnimationDrawable.
            loadDrawableThread = new LoadAnimationDrawable();
            loadDrawableThread.execute(resId);
        }

        return this;
    }

    public MyDialog addImage(Drawable drawable) {
        image.setImageDrawable(drawable);
        image.setVisibility(View.VISIBLE);

        return this;
    }

    /**
     * Leaves autoDismissOnOk unchanged, so an earlier addSignatureLayout still keeps OK from
     * closing the dialog.
     */
    public MyDialog setOkCallback(Handler.Callback callback) {
        okCallback = callback;

        return this;
    }

    /**
     * @param callback
     * @param autoDismiss set true if OK should be regarded as the last action of the dialog...
     * @return
     */
    public MyDialog setOkCallback(Handler.Callback callback, boolean autoDismiss) {
        okCallback = callback;
        autoDismissOnOk = autoDismiss;

        return this;
    }

    public MyDialog setCancelCallback(Handler.Callback callback) {
        cancelCallback = callback;

        return this;
    }

    public MyDialog setCancelableEnabled(boolean cancelable) {
        super.setCancelable(cancelable);

        return this;
    }

    /* ==================================================================== */


    private class OkListener implements View.OnClickListener {

        @SuppressLint("NewApi")
        @Override
        public void onClick(View view) {

            // Widgets are read only when a callback is set; with no callback, OK just closes the
            // dialog if autoDismissOnOk allows it.
            if (okCallback != null) {
                Message msg = new Message();

                // The switch state goes into arg2 as 1 or 0, read from whichever switch widget
                // create bound for this API level.
                if (radioHost.getVisibility() == View.VISIBLE) {
                    if (Utilities.isNewAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && !Utilities.isNewAPI(Build.VERSION_CODES.LOLLIPOP))
                        msg.arg2 = radioBtn.isChecked() ? 1 : 0;
                    else
                        msg.arg2 = tb_radioBtn.isChecked() ? 1 : 0;
                }

                if (Utilities.isNewAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) { //newer API cause back's API is missing numberPicker Class
                    if (numberPicker.getVisibility() == View.VISIBLE) {
                        numberPicker.clearFocus();
                        // arg1 carries the picked number.
                        msg.arg1 = numberPicker.getValue();
                    }
                }
                else {
                    if (et_numberPicker.getVisibility() == View.VISIBLE) {
                        // An empty field returns before the callback and the dismiss, as an empty
                        // pin does.
                        if (et_numberPicker.getText().length() == 0)
                            return;
                        msg.arg1 = Integer.valueOf(et_numberPicker.getText().toString());
                    }
                }

                // The date is set on a fresh Calendar, so its time of day is the moment OK was
                // tapped; the month stays zero-based.
                if (datePicker.getVisibility() == View.VISIBLE) {
                    int day = datePicker.getDayOfMonth();
                    int month = datePicker.getMonth();
                    int year = datePicker.getYear();

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, day);

                    msg.obj = calendar;
                }

                // msg.obj is shared: a visible edit text replaces the date, and a visible
                // signature replaces both, so only the last visible one reaches the callback.
                if (editText.getVisibility() == View.VISIBLE)
                    msg.obj = editText;

                // An empty pin returns without calling okCallback or closing the dialog; otherwise
                // the pin, parsed as an int, replaces any switch value in arg2.
                if (pinCode.getVisibility() == View.VISIBLE) {
                    if (pinCode.getPinCode().isEmpty())
                        return;

                    msg.arg2 = Integer.valueOf(pinCode.getPinCode());
                }

                if (signature.getVisibility() == View.VISIBLE)
                    msg.obj = signature.getSignature();


                okCallback.handleMessage(msg);
            }

            // Removing the pending timer first keeps autoDismissCallback from firing after OK has
            // closed the dialog.
            if (autoDismissOnOk) {
                autoDismissHandler.removeCallbacksAndMessages(null);
                dismiss();
            }
        }
    }


    private class CancelListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // The dialog is closed before cancelCallback runs, and the callback receives a null
            // message.
            autoDismissHandler.removeCallbacksAndMessages(null);
            dismiss();

            if (cancelCallback != null)
                cancelCallback.handleMessage(null);
        }

    }


    // loads an AnimationDrawable resource off the UI thread
    private class LoadAnimationDrawable extends AsyncTask<Integer, Void, AnimationDrawable> {

        @Override
        protected AnimationDrawable doInBackground(Integer... params) {
            AnimationDrawable animation = null;

            // check that image is an AnimationDrawable
            try {
                // A resource that is not an AnimationDrawable throws ClassCastException, and
                // running out of memory while loading throws OutOfMemoryError; both give null,
                // which onPostExecute ignores.
                animation = (AnimationDrawable) getContext().getResources().getDrawable(params[0]);

            } catch (ClassCastException | OutOfMemoryError e) {
                return null;
            }

            return animation;
        }

        @Override
        protected void onPostExecute(AnimationDrawable result) {

            if (result != null) {
                image.setImageDrawable(result);
                image.setVisibility(View.VISIBLE);
                // Runs on the UI thread, where the image is shown and its animation started.
                result.start();
            }

        }
    }


    /**
     * The listener receives the dialog's EditText itself after each change, so it can read the
     * whole current text.
     */
    public interface OnEditTextTextChanged {
        public void onTextChanged(EditText view);
    }


    public class OnEditTextTextChangedListener implements TextWatcher {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Only afterTextChanged forwards the change, and it passes the field rather than the
         * Editable.
         */
        public void afterTextChanged(Editable s) {
            if (editTextListener != null)
                editTextListener.onTextChanged(editText);
        }
    }

}
