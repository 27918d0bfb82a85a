/*
 * Keeps login credentials in the app's shared preferences, under the key strings held by the
 * parameter enum. Setup stores the username, raw password and terminal id with the hash flag
 * cleared. A later setUserHashPassword call overwrites the password with a hash and sets the flag.
 * A user counts as signed in only after that second step, because isSignedIn needs both strings
 * present and the flag true.
 */
package com.evnenix.ipaygold.fedex.fedex;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnenix.ipaygold.fedex.utils.Utilities;

public class FedexLoginUtils {
    /**
     * toString returns the preference key, so every read and write goes through toString() rather
     * than name(). Changing a key string strands any value already saved under the old one.
     */
    public enum FEDEX_LOGIN_PARAMETERS {
        USERNAME("fedex_username"),
        PASSWORD("fedex_password"),
        IS_HASH("fedex_isHash"),
        TERMINAL_ID("fedex_terminal_id");

        private final String text;

        private FEDEX_LOGIN_PARAMETERS(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }


    public static void setUserHashPassword(Context context, String hash) {
        SharedPreferences.Editor editor = Utilities.getPreferences(context).edit();
        // The password and the flag go in one commit, so no reader sees a hash without the flag
        // set. commit() writes synchronously before it returns.
        editor.putString(FEDEX_LOGIN_PARAMETERS.PASSWORD.toString(), hash)
                .putBoolean(FEDEX_LOGIN_PARAMETERS.IS_HASH.toString(), true).commit();
    }

    public static void setInitialUserParameters(Context context, String username, String RAWpassword, String terminalId) {
        SharedPreferences.Editor editor = Utilities.getPreferences(context).edit();
        // IS_HASH is reset to false here, so isSignedIn reports false until setUserHashPassword
        // runs, even for a user who was signed in before.
        editor.putString(FEDEX_LOGIN_PARAMETERS.USERNAME.toString(), username)
                .putString(FEDEX_LOGIN_PARAMETERS.PASSWORD.toString(), RAWpassword)
                .putString(FEDEX_LOGIN_PARAMETERS.TERMINAL_ID.toString(), terminalId)
                .putBoolean(FEDEX_LOGIN_PARAMETERS.IS_HASH.toString(), false).commit();
    }

    public static String getUserName(Context context) {
        SharedPreferences prefs = Utilities.getPreferences(context);
        // Returns null when no username has been stored yet.
        return prefs.getString(FEDEX_LOGIN_PARAMETERS.USERNAME.toString(), null);
    }

    public static String getUserPassword(Context context) {
        SharedPreferences prefs = Utilities.getPreferences(context);
        return prefs.getString(FEDEX_LOGIN_PARAMETERS.PASSWORD.toString(), null);
    }

    public static boolean isUserPasswordHash(Context context) {
        SharedPreferences prefs = Utilities.getPreferences(context);
        // Returns false when the flag has never been written.
        return prefs.getBoolean(FEDEX_LOGIN_PARAMETERS.IS_HASH.toString(), false);
    }

    public static boolean isSignedIn(Context context) {
        // Example: after setInitialUserParameters(ctx, "u", "p", "t") this is false, because the
        // flag is false. After setUserHashPassword(ctx, "h") it becomes true.
        return getUserName(context) != null && getUserPassword(context) != null && isUserPasswordHash(context);
    }
    
    
}
