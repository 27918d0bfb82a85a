package com.evnenix.ipaygold.fedex.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a typed expiry in the MM/YY look: a '/' goes after the first two characters once a third
 * is typed, e.g. "122" becomes "12/2". Text already in that look, like "12/25", is left as it is.
 */
public class ExpirationDateTextWatcher implements TextWatcher {

    private static final char SEPARATOR = '/';
    private static final int MONTH_LENGTH = 2;

    private final EditText editText;
    private boolean isFormatting = false;

    public ExpirationDateTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isFormatting) {
            return;
        }
        String raw = s.toString().replace(String.valueOf(SEPARATOR), "");
        String formatted = raw.length() > MONTH_LENGTH
                ? raw.substring(0, MONTH_LENGTH) + SEPARATOR + raw.substring(MONTH_LENGTH)
                : raw;
        if (!formatted.equals(s.toString())) {
            isFormatting = true;
            s.replace(0, s.length(), formatted);
            editText.setSelection(editText.length());
            isFormatting = false;
        }
    }
}
