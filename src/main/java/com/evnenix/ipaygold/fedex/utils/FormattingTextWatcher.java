package com.evnenix.ipaygold.fedex.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Rewrites the text of its field in a look while typing; the cursor goes to the end after a rewrite.
 */
abstract class FormattingTextWatcher implements TextWatcher {

	private final EditText editText;
	private boolean isFormatting = false;

	FormattingTextWatcher(EditText editText) {
		this.editText = editText;
	}

	/** The text in its look, or null to leave it as it is. */
	protected abstract String format(String text);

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
		String formatted = format(s.toString());
		if (formatted != null && !formatted.equals(s.toString())) {
			isFormatting = true;
			s.replace(0, s.length(), formatted);
			editText.setSelection(editText.length());
			isFormatting = false;
		}
	}
}
