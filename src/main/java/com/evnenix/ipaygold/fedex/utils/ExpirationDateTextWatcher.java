package com.evnenix.ipaygold.fedex.utils;

import android.widget.EditText;

/**
 * Keeps a typed expiry in the MM/YY look: a '/' goes after the first two characters once a third
 * is typed, e.g. "122" becomes "12/2". Text already in that look, like "12/25", is left as it is.
 */
public class ExpirationDateTextWatcher extends FormattingTextWatcher {

	private static final char SEPARATOR = '/';
	private static final int MONTH_LENGTH = 2;

	public ExpirationDateTextWatcher(EditText editText) {
		super(editText);
	}

	@Override
	protected String format(String text) {
		String raw = text.replace(String.valueOf(SEPARATOR), "");
		return raw.length() > MONTH_LENGTH
				? raw.substring(0, MONTH_LENGTH) + SEPARATOR + raw.substring(MONTH_LENGTH)
				: raw;
	}
}
