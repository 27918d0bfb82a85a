/*
 * Serves as the login and settings screen: it validates username, password and terminal, stores
 * them through LoginUtils, and registers the device over the network, then reports the result to
 * an OnLoginFinishListener. onCreateView binds the views and wires the reader-type radio group,
 * language spinner and Done/Go key, while onResume refills saved values. Card-reader callbacks
 * from BaseCardFragment only refresh the reader-status label. The language spinner keeps its
 * pending Locale in the view tag, and saveLanguage reads that tag. A language change that
 * saveLanguage reports as applied ends in a confirm dialog that rebuilds the activity.
 */
package com.evnenix.ipaygold.fedex.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.BaseReaderActivity;
import com.evnenix.ipaygold.fedex.activities.DrawerActivity;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.readerutils.CardObject;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.MyDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LoginFragment extends BaseCardFragment {

    /**
     * Receives the outcome of the device registration started by onSaveSettingsClicked. It is
     * called once per server response, with true only when registration succeeded.
     */
    public interface OnLoginFinishListener {
        /**
         * Called when login has finished.
         *
         * @param success if login success
         */
        public void loginFinished(boolean success);
    }

    /**
     * Each constant's ordinal is its spinner position, so R.array.login_language_list must list
     * the languages in this same order for selection and lookup to match.
     */
    private enum LANGUAGE_TYPE {
        HEB("iw"), ENG("en"), RU("ru"), FR("fr"), ARB("ar");

        private String text;

        private LANGUAGE_TYPE(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        public Locale toLocale() {
            return new Locale(this.toString());
        }

        /**
         * Convert Locale to LANGUAGE_TYPE.
         *
         * @param locale
         *            chosen Locale to be converted.
         * @return corresponding LANGUAGE_TYPE.
         */
        public static LANGUAGE_TYPE fromLocale(Locale locale) {
            // Matches on the language code only, so country or variant parts of the locale are
            // ignored.
            String lang = locale.getLanguage();
            for (LANGUAGE_TYPE type : LANGUAGE_TYPE.values()) {
                if (lang.equals(type.toString())) {
                    return type;
                }
            }

            // Any language not in the enum falls back to HEB, ordinal 0. For example, "fr" returns
            // FR with ordinal 3, while an unlisted code selects the first spinner entry.
            return HEB;
        }
    }

    private OnLoginFinishListener listener;

    EditText username, password, terminal;

    TextView deviceId, readerStatus;

    Spinner languageSpinner;

    RadioGroup radioGroup;

    View v1, v15, v2, bluetooth;

    /**
     * Android re-creates fragments through this public no-argument constructor, so no listener is
     * set then; one can be supplied later through setOnLoginFinishListener.
     */
    public LoginFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_login, container, false);

        username = (EditText) mLayout.findViewById(R.id.username);
        password = (EditText) mLayout.findViewById(R.id.password);
        terminal = (EditText) mLayout.findViewById(R.id.terminal);
        deviceId = (TextView) mLayout.findViewById(R.id.device_id);
        languageSpinner = (Spinner) mLayout.findViewById(R.id.language_spinner);
        radioGroup = (RadioGroup) mLayout.findViewById(R.id.radio_group);
        readerStatus = (TextView) mLayout.findViewById(R.id.reader_status);

        v1 = mLayout.findViewById(R.id.v1);
        v15 = mLayout.findViewById(R.id.v15);
        v2 = mLayout.findViewById(R.id.v2);
        bluetooth = mLayout.findViewById(R.id.bluetooth);

        // Selecting the reader type here can fire the radio listener right away, which stores the
        // type again and pushes it to the hosting activity.
        initReaderTypeSelector();
        // The label gets the hashed device id appended after its layout text. The same value is
        // stored at login by checkAndApplyInput.
        deviceId.append(Utilities.getHashedDeviceId(context));
        setReaderStatusAccordingToState();
        initLanguageSpinner();
        initOnEnterClicked();

        return mLayout;
    }

    public LoginFragment(OnLoginFinishListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only username and terminal are restored; the password field is left as typed or empty.
        final Map<LoginUtils.LOGIN_PARAMETERS, String> user = LoginUtils.getUserParameters(context);
        username.setText(user.get(LoginUtils.LOGIN_PARAMETERS.USERNAME));
        terminal.setText(user.get(LoginUtils.LOGIN_PARAMETERS.TERMINAL_ID));
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // //// Fragment Methods
    // ///////////////////////////////////////////////////////////////////////////////////
    @Override
    protected int getMenuId() {
        // Clears any items already in the menu, so only R.menu.login is shown for this fragment.
        menu.clear();
        return R.menu.login;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // //// ActionBarFragment Methods
    // ///////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActionBarItemSelected(ActionBarFragment.BUTTON button) {

        switch (button) {
            case save:
                onSaveSettingsClicked();
                break;
            default:
                break;
        }

    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // //// BaseCardFragment Methods
    // ///////////////////////////////////////////////////////////////////////////////////

    private void setReaderStatusAccordingToState() {
        // Only the connected and waiting-for-swipe states count as connected (green). Every other
        // state, including unknown ones, shows the red disconnected text.
        switch (getReaderStatus()) {
            case onReaderConnected:
            case onWaitingForSwipe:
                readerStatus.setText(R.string.login_reader_status_connected);
                readerStatus.setTextColor(getResources().getColor(R.color.green));
                break;
            default:
                readerStatus.setText(R.string.login_reader_status_disconnected);
                readerStatus.setTextColor(getResources().getColor(R.color.theme_red));
                break;
        }
    }

    @Override
    protected void onReaderPluggedIn() {

    }

    @Override
    protected void onReaderConnected() {
        setReaderStatusAccordingToState();
    }

    @Override
    protected void onReaderDisconnected() {
        setReaderStatusAccordingToState();
    }

    @Override
    protected void onReaderWaitingForSwipe() {

    }

    @Override
    protected void onReaderTimeout(boolean shouldReconnect) {
    }

    @Override
    protected void onCardSwipeSuccess(CardObject card) {
    }

    @Override
    protected void onCardSwipeFailure() {
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // //// LoginFragment Methods
    // ///////////////////////////////////////////////////////////////////////////////////

    private void initReaderTypeSelector() {
        // Each choice is both persisted through LoginUtils and applied to the hosting activity,
        // which must be a BaseReaderActivity or the cast throws.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.v1_radio:
                        LoginUtils.setReaderType(context, BaseReaderActivity.READER_TYPE.v1);
                        ((BaseReaderActivity) context).setReaderType(BaseReaderActivity.READER_TYPE.v1);
                        break;
                    case R.id.v15_radio:
                        LoginUtils.setReaderType(context, BaseReaderActivity.READER_TYPE.v15);
                        ((BaseReaderActivity) context).setReaderType(BaseReaderActivity.READER_TYPE.v15);
                        break;
                    case R.id.v2_radio:
                        LoginUtils.setReaderType(context, BaseReaderActivity.READER_TYPE.v2);
                        ((BaseReaderActivity) context).setReaderType(BaseReaderActivity.READER_TYPE.v2);
                        break;
                    case R.id.bluetooth_radio:
                        LoginUtils.setReaderType(context, BaseReaderActivity.READER_TYPE.bluetooth);
                        ((BaseReaderActivity) context).setReaderType(BaseReaderActivity.READER_TYPE.bluetooth);
                        break;

                    default:
                        break;
                }
            }
        });

        // Tapping a row view checks its radio button, which routes through the checked-change
        // listener above.
        v1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioGroup.check(R.id.v1_radio);
            }
        });

        v15.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioGroup.check(R.id.v15_radio);
            }
        });

        v2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioGroup.check(R.id.v2_radio);
            }
        });

        bluetooth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioGroup.check(R.id.bluetooth_radio);
            }
        });

        // Restores the saved reader type. A value with no matching case leaves the group
        // unchecked.
        switch (LoginUtils.getReaderType(context)) {
            case v2:
                radioGroup.check(R.id.v2_radio);
                break;
            case v15:
                radioGroup.check(R.id.v15_radio);
                break;
            case v1:
                radioGroup.check(R.id.v1_radio);
                break;
            case bluetooth:
                radioGroup.check(R.id.bluetooth_radio);
                break;

            default:
                break;
        }
    }

    private void initOnEnterClicked() {
        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done or Go on the password field submits. onSaveSettingsClicked validates
                // and stores the input again before it registers.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    final boolean success = checkAndApplyInput();
                    if (success) {
                        onSaveSettingsClicked();
                    }
                }
                // Returning false leaves the key event unconsumed, so the keyboard's default
                // action still runs.
                return false;
            }
        };

        password.setOnEditorActionListener(listener);
    }

    private void initLanguageSpinner() {
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.login_language_list, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_dropdown_item_1line);

        languageSpinner.setAdapter(adapter);

        final Locale currentLocale = LoginUtils.getAppLocale(context);
        // The tag holds the Locale currently selected, and saveLanguage reads it from there.
        languageSpinner.setTag(currentLocale);
        languageSpinner.setSelection(LANGUAGE_TYPE.fromLocale(currentLocale).ordinal());
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps to a LANGUAGE_TYPE by ordinal. This handler can also run for
                // the initial selection, so the dialog appears only when saveLanguage returns
                // true.
                languageSpinner.setTag(LANGUAGE_TYPE.values()[position].toLocale());

                if (saveLanguage()) {
                    final MyDialog dialog = MyDialog.create(context, 0);
                    dialog.setMessage(R.string.dialog_msg_change_language).setOkCallback(new Handler.Callback() {

                        @SuppressLint("NewApi")
                        @Override
                        public boolean handleMessage(Message msg) {
                            dialog.dismiss();
                            ((DrawerActivity) context).closeDrawerVisibleFragment();
                            ((DrawerActivity) context).refreshDrawer();

                            // Activity.recreate exists from API 11 (HONEYCOMB) on, hence the
                            // version gate and the NewApi suppression. On older versions the
                            // drawer is still refreshed, but the activity is not recreated.
                            if (Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB)) {
                                context.recreate();
                            }
                            return true;
                        }
                    }, false);
                    dialog.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Restores the locale read when the spinner was set up.
                languageSpinner.setTag(currentLocale);
            }
        });
    }

    /**
     * Checks all three fields, so every empty one gets its own error, not just the first. It
     * stores the parameters only when all three are non-empty after trimming. Returns whether the
     * input was accepted.
     */
    private boolean checkAndApplyInput() {

        boolean success = true;

        final String s_username = username.getText().toString().trim();
        if (s_username.isEmpty()) {
            username.setError(getString(R.string.err_empty_username));
            success = false;
        }

        final String s_password = password.getText().toString().trim();
        if (s_password.isEmpty()) {
            password.setError(getString(R.string.err_empty_password));
            success = false;
        }

        final String s_terminal = terminal.getText().toString().trim();
        if (s_terminal.isEmpty()) {
            terminal.setError(getString(R.string.err_empty_terminal));
            success = false;
        }

        if (success) {
            LoginUtils.setInitialUserParameters(context, s_username, s_password,
                    Utilities.getHashedDeviceId(context), s_terminal);
        }

        return success;
    }

    public void setOnLoginFinishListener(OnLoginFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Registration runs only on valid input. The progress indicator stays up until the response
     * arrives.
     */
    private void onSaveSettingsClicked() {
        if (checkAndApplyInput()) {
            showProgress(true);
            NetworkUtilities.getInstance(context).registerNewDevice(
                    new MyVolleyRequests.UserParamObject(LoginUtils.getUserParameters(context), "iPay4"),
                    new Response.Listener<Boolean>() {

                        @Override
                        public void onResponse(Boolean success) {
                            dismissProgress();

                            // On success a short auto-dismissing dialog is shown and the item
                            // cache is cleared. On failure the stored parameters are wiped, so
                            // onResume will not refill the rejected values.
                            if (success) {
                                MyDialog.create(context, -1)
                                        .setHeader(R.string.dialog_title_login_successful).setAutoDismiss(true, 2)
                                        .show();
                                MyApplication.clearItemCache();
                            }
                            else {
                                LoginUtils.clearUserParameters(context);
                            }

                            // The listener is optional; without one the result is only reflected
                            // in the dialog and stored state.
                            if (listener != null) {
                                listener.loginFinished(success);
                            }
                        }
                    });
        }
    }

    private boolean saveLanguage() {
        // Reads the Locale stored in the spinner tag, so the tag must have been set, as
        // initLanguageSpinner does, before this runs.
        return MyApplication.changeLang(((Locale) languageSpinner.getTag()).getLanguage());
    }

    @Override
    protected List<MyVolleyRequests.TAGS> getTags() {
        // Returns a new list holding only the device-registration request tag.
        final List<MyVolleyRequests.TAGS> tags = new ArrayList<MyVolleyRequests.TAGS>();
        tags.add(MyVolleyRequests.TAGS.POST_REG_DEVICE);
        return tags;
    }
}
