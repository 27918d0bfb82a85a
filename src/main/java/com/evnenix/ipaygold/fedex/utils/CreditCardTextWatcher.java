package com.evnenix.ipaygold.fedex.utils;

import android.widget.EditText;

/**
 * Groups a typed card number in fours with '-', e.g. "45801234" becomes "4580-1234", the same
 * look as a card number from the reader.
 */
public class CreditCardTextWatcher extends FormattingTextWatcher {

	private static final char SEPARATOR = '-';
	private static final int GROUP_SIZE = 4;

	public CreditCardTextWatcher(EditText editText) {
		super(editText);
	}

	@Override
	protected String format(String text) {
		String raw = text.replace(String.valueOf(SEPARATOR), "");
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i < raw.length(); i++) {
			if (i > 0 && i % GROUP_SIZE == 0) {
				formatted.append(SEPARATOR);
			}
			formatted.append(raw.charAt(i));
		}
		return formatted.toString();
	}
}
