package com.evnenix.ipaygold.fedex.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;

import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide helpers. Numbers and dates are written with Locale.US, so digits are ASCII and the
 * decimal point is '.', whatever the device language.
 */
public class Utilities {

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @param api integer representing android API version
	 * @return true if this device runs API >= <code>api</code>
	 */
	public static boolean isNewAPI(int api) {
		return com.telvinex.android.myvolley.toolbox.Utilities.isNewAPI(api);
	}

	/************************ Amounts **************************/

	/**
	 * Two decimals, e.g. (1234.5, 1) gives "\u20AA1,234.50".
	 */
	public static String formatAmount(double amount, Integer coin) {
		return formatAmount(amount, coin, 2);
	}

	/**
	 * Exactly <code>decimals</code> fraction digits with ',' grouping.
	 */
	public static String formatAmount(double amount, Integer coin, int decimals) {
		return formatAmount(amount, coin, decimals, decimals);
	}

	/**
	 * @param coin server coin code (1-4, see TransactionItem.COIN_TYPE) whose symbol goes before
	 *             the number; null or any other code adds no symbol
	 */
	public static String formatAmount(double amount, Integer coin, int minFractionDigits, int maxFractionDigits) {
		DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		format.setGroupingUsed(true);
		format.setMinimumFractionDigits(minFractionDigits);
		format.setMaximumFractionDigits(maxFractionDigits);
		format.setRoundingMode(RoundingMode.HALF_UP);
		String ans = format.format(amount);
		if (coin != null) {
			ans = getCurrencySymbol(coin) + ans;
		}
		return ans;
	}

	/**
	 * Reverses formatAmount: grouping commas and the currency symbol (anything that is not a
	 * digit, '.' or '-') are dropped, e.g. "\u20AA1,234.50" gives 1234.5.
	 */
	public static double parseThousandsNumberText(String text) {
		return Double.parseDouble(text.replaceAll("[^0-9.\\-]", ""));
	}

	/**
	 * Groups the whole-number part of the typed text with ',' while typing, e.g. "1250.5"
	 * becomes "1,250.5". Text whose whole-number part is not plain digits is left as it is.
	 */
	public static void addThousandsNumberFormatter(final EditText editText) {
		editText.addTextChangedListener(new FormattingTextWatcher(editText) {
			@Override
			protected String format(String text) {
				text = text.replace(",", "");
				int point = text.indexOf('.');
				String whole = point < 0 ? text : text.substring(0, point);
				String fraction = point < 0 ? "" : text.substring(point);
				if (!whole.matches("[0-9]*")) {
					return null;
				}
				StringBuilder grouped = new StringBuilder(whole);
				for (int i = whole.length() - 3; i > 0; i -= 3) {
					grouped.insert(i, ',');
				}
				return grouped.append(fraction).toString();
			}
		});
	}

	/**
	 * @param code server coin code: 1 NIS, 2 USD, 3 EURO, 4 STERLING (TransactionItem.COIN_TYPE order)
	 * @return the symbol, or "" for any other code
	 */
	public static String getCurrencySymbol(int code) {
		switch (code) {
			case 1:
				return "\u20AA";
			case 2:
				return "$";
			case 3:
				return "\u20AC";
			case 4:
				return "\u00A3";
			default:
				return "";
		}
	}

	/************************ Dates **************************/

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * @return the parsed date, or null if the text does not match the pattern
	 */
	public static Date parseDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	public static int getLastDayOfMonth(Calendar calendar) {
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Hides the day spinner (and the calendar) of the dialog's date picker, leaving month and
	 * year. Returns the same dialog.
	 */
	@SuppressWarnings("deprecation")
	public static DatePickerDialog removeDatePickerDialogDayField(DatePickerDialog dialog) {
		DatePicker picker = dialog.getDatePicker();
		picker.setCalendarViewShown(false);
		int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
		if (dayId != 0) {
			View day = picker.findViewById(dayId);
			if (day != null) {
				day.setVisibility(View.GONE);
			}
		}
		return dialog;
	}

	/************************ Screen and keyboard **************************/

	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static float dpToPx(Context context, int dp) {
		return dp * getScreenDensity(context);
	}

	public static void closeKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/************************ Device and app **************************/

	/**
	 * SHA-1 of the device's ANDROID_ID as lower-case hex; the same on every call on one device.
	 */
	public static String getHashedDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = "";
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format(Locale.US, "%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return androidId;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static Locale getCurrentLocale(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	/**
	 * Returns null if the package lookup fails.
	 */
	public static String getAppVersion(Context context) {
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static void openBluetoothSettings(Context context) {
		context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
	}
}
