package com.evnenix.ipaygold.fedex.utils;

/**
 * Text styles for the custom font views (views.FontEditText).
 */
public class CustomFontHelper {

	public enum TEXT_STYLE {
		normal, bold
	}
}
