/*
 * Persists the signed-in user's credentials, device and terminal identity, locale, reader type and
 * last-login stamp in the app's shared preferences, using the enum's strings as keys. Each setter
 * writes through its own editor and commits synchronously, and each getter reads back with a null
 * or default fallback. Sign-in state depends on call order: setInitialUserParameters stores the
 * password with the hash flag false, and only setUserHashPassword sets the flag, which isSignedIn
 * requires. clearUserParameters drops the credentials but keeps the locale, reader type and
 * last-login data.
 */
package com.evnenix.ipaygold.fedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnenix.ipaygold.fedex.activities.BaseReaderActivity;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginUtils {

	/**
	 * Each constant carries the preference key it is stored under, and toString returns that key,
	 * so changing a string orphans any value already saved under the old key.
	 */
	public enum LOGIN_PARAMETERS {
		USERNAME("username"),
		PASSWORD("password"),
		IS_HASH("isHash"),
		DEVICE_ID("device"),
		TERMINAL_ID("terminal_id"),
		TERMINAL_NAME("terminal_name"),
		READER_TYPE("reader_type"),
		LOCALE("locale"),
		LAST_LOGIN("last_login"),
		EMPLOYEE_NUMBER("emp_num");

		private final String text;

		private LOGIN_PARAMETERS(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public static void setUserName(Context context, String userName) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, and its boolean success result is ignored here.
		editor.putString(LOGIN_PARAMETERS.USERNAME.toString(), userName).commit();
	}

	public static String getUserName(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		return preferences.getString(LOGIN_PARAMETERS.USERNAME.toString(), null);
	}

	public static void setUserPassword(Context context, String userPassword) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Only the password is written; the hash flag keeps whatever value it had before.
		editor.putString(LOGIN_PARAMETERS.PASSWORD.toString(), userPassword).commit();
	}

	public static void setUserHashPassword(Context context, String userHashPassword) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// The password and hash flag are committed together in one editor, so the new hash is
		// never stored paired with the old flag.
		editor.putString(LOGIN_PARAMETERS.PASSWORD.toString(), userHashPassword).putBoolean(LOGIN_PARAMETERS.IS_HASH.toString(), true)
				.commit();
	}

	public static String getUserPassword(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		return preferences.getString(LOGIN_PARAMETERS.PASSWORD.toString(), null);
	}

	public static void setLoggedInDevice(Context context, String loggedInDevice) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(LOGIN_PARAMETERS.DEVICE_ID.toString(), loggedInDevice).commit();
	}

	public static String getLoggedInDevice(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		return preferences.getString(LOGIN_PARAMETERS.DEVICE_ID.toString(), null);
	}

	public static void setTerminalId(Context context, String terminalId) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(LOGIN_PARAMETERS.TERMINAL_ID.toString(), terminalId).commit();
	}

	public static String getTerminalId(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		return preferences.getString(LOGIN_PARAMETERS.TERMINAL_ID.toString(), null);
	}

	public static void setTerminalName(Context context, String terminalName) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(LOGIN_PARAMETERS.TERMINAL_NAME.toString(), terminalName).commit();
	}

	public static String getTerminalName(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		return preferences.getString(LOGIN_PARAMETERS.TERMINAL_NAME.toString(), null);
	}

	public static void setInitialUserParameters(Context context, String userName, String userPassword, String loggedInDevice, String terminalId) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Resets the hash flag to false, so isSignedIn reports false from here until
		// setUserHashPassword stores a hash.
		editor.putString(LOGIN_PARAMETERS.USERNAME.toString(), userName).putString(LOGIN_PARAMETERS.PASSWORD.toString(), userPassword)
				.putString(LOGIN_PARAMETERS.DEVICE_ID.toString(), loggedInDevice).putString(LOGIN_PARAMETERS.TERMINAL_ID.toString(), terminalId)
				.putBoolean(LOGIN_PARAMETERS.IS_HASH.toString(), false).commit();
	}

	/**
	 * Missing strings come back as empty strings rather than null, and IS_HASH is given as "true"
	 * or "false". With nothing stored, the map holds four empty strings and "false". Terminal name
	 * is not included.
	 */
	public static Map<LOGIN_PARAMETERS, String> getUserParameters(Context context) {
		Map<LOGIN_PARAMETERS, String> userParametersMap = new HashMap<LOGIN_PARAMETERS, String>();
		SharedPreferences preferences = Utilities.getPreferences(context);
		String EMPTY_STRING = "";

		userParametersMap.put(LOGIN_PARAMETERS.USERNAME, preferences.getString(LOGIN_PARAMETERS.USERNAME.toString(), EMPTY_STRING));
		userParametersMap.put(LOGIN_PARAMETERS.PASSWORD, preferences.getString(LOGIN_PARAMETERS.PASSWORD.toString(), EMPTY_STRING));
		userParametersMap.put(LOGIN_PARAMETERS.DEVICE_ID, preferences.getString(LOGIN_PARAMETERS.DEVICE_ID.toString(), EMPTY_STRING));
		userParametersMap.put(LOGIN_PARAMETERS.TERMINAL_ID, preferences.getString(LOGIN_PARAMETERS.TERMINAL_ID.toString(), EMPTY_STRING));
		userParametersMap.put(LOGIN_PARAMETERS.IS_HASH,
				String.valueOf(preferences.getBoolean(LOGIN_PARAMETERS.IS_HASH.toString(), false)));

		return userParametersMap;
	}

	public static void clearUserParameters(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Locale, reader type, last login and employee number are not removed, so they survive
		// this clear.
		editor.remove(LOGIN_PARAMETERS.USERNAME.toString()).remove(LOGIN_PARAMETERS.PASSWORD.toString())
				.remove(LOGIN_PARAMETERS.DEVICE_ID.toString()).remove(LOGIN_PARAMETERS.TERMINAL_ID.toString())
				.remove(LOGIN_PARAMETERS.TERMINAL_NAME.toString()).remove(LOGIN_PARAMETERS.IS_HASH.toString()).commit();
	}

	public static void setAppLocale(Context context, Locale locale) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Only the language code is kept, so any country or variant in the locale is lost on the
		// next read.
		editor.putString(LOGIN_PARAMETERS.LOCALE.toString(), locale.getLanguage()).commit();
	}

	public static Locale getAppLocale(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		// When nothing is saved, the language of the current locale is used, giving a Locale with
		// a language only.
		return new Locale(preferences.getString(LOGIN_PARAMETERS.LOCALE.toString(), Utilities.getCurrentLocale(context).getLanguage()));
	}

	public static boolean isUserPasswordHash(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		return preferences.getBoolean(LOGIN_PARAMETERS.IS_HASH.toString(), false);
	}

	public static MyVolleyRequests.UserParamObject getUser(Context context) {
		// Wraps the map from getUserParameters, so the same empty-string defaults apply.
		return new MyVolleyRequests.UserParamObject(LoginUtils.getUserParameters(context), "iPay4");
	}

	public static boolean isSignedIn(Context context) {
		// All three must hold: a stored user name, a stored password and the hash flag set. A
		// plain password stored alone does not count as signed in.
		return getUserName(context) != null && getUserPassword(context) != null && isUserPasswordHash(context);
	}

	public static void setReaderType(Context context, BaseReaderActivity.READER_TYPE readerType) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Stores the reader type's integer code, which getReaderType maps back with fromCode.
		editor.putInt(LOGIN_PARAMETERS.READER_TYPE.toString(), readerType.getTypeValue()).commit();
	}

	public static BaseReaderActivity.READER_TYPE getReaderType(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		// Falls back to the configured default reader type's code when none was saved.
		int readerTypeValue = preferences.getInt(LOGIN_PARAMETERS.READER_TYPE.toString(), Configuration.DEFAULT_READER_TYPE.getTypeValue());
		return BaseReaderActivity.READER_TYPE.fromCode(readerTypeValue);
	}

	public static String getEmployeeNumber(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		return preferences.getString(LOGIN_PARAMETERS.EMPLOYEE_NUMBER.toString(), null);
	}

	public static void setLastLogin(Context context, String employeeNumber) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Stamps the current time with the pattern dd/MM/yyyy kk:mm:ss, where kk is the hour from
		// 1 to 24. getLastLogin parses with the same pattern, so the two must change together.
		editor.putString(LOGIN_PARAMETERS.LAST_LOGIN.toString(), Utilities.formatDate(Utilities.getCurrentDate(), "dd/MM/yyyy kk:mm:ss"))
				.putString(LOGIN_PARAMETERS.EMPLOYEE_NUMBER.toString(), employeeNumber);
		// On the same editor, the later remove replaces the earlier put, so a null employee number
		// clears the last-login stamp. A null putString likewise removes the employee-number key.
		if (employeeNumber == null) {
			editor.remove(LOGIN_PARAMETERS.LAST_LOGIN.toString());
		}
		editor.commit();
	}

	public static Date getLastLogin(Context context) {
		SharedPreferences preferences = Utilities.getPreferences(context);
		String dateString = preferences.getString(LOGIN_PARAMETERS.LAST_LOGIN.toString(), null);
		// Returns null when no stamp exists, including after setLastLogin was called with a null
		// employee number.
		if (dateString == null) {
			return null;
		}
		return Utilities.parseDate(dateString, "dd/MM/yyyy kk:mm:ss");
	}

}
