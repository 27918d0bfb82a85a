package com.evnenix.ipaygold.fedex.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups a typed card number in fours with '-', e.g. "45801234" becomes "4580-1234", the same
 * look as a card number from the reader.
 */
public class CreditCardTextWatcher implements TextWatcher {

    private static final char SEPARATOR = '-';
    private static final int GROUP_SIZE = 4;

    private final EditText editText;
    private boolean isFormatting = false;

    public CreditCardTextWatcher(EditText editText) {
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
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            if (i > 0 && i % GROUP_SIZE == 0) {
                formatted.append(SEPARATOR);
            }
            formatted.append(raw.charAt(i));
        }
        if (!formatted.toString().equals(s.toString())) {
            isFormatting = true;
            s.replace(0, s.length(), formatted);
            editText.setSelection(editText.length());
            isFormatting = false;
        }
    }
}
