/*
 * Opens app-private SharedPreferences by name and writes one boolean, long, String or int value
 * per call, each through its own editor that is applied at once.
 */
package com.drarivik.browser.content.widget.kutilities;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    /**
     * MODE_PRIVATE limits the file to the calling app.
     */
    public static SharedPreferences getPrivatePreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void storeField(SharedPreferences prefs, String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory values at once but writes to disk asynchronously and
        // reports no failure.
        editor.apply();
    }

    public static void storeField(SharedPreferences prefs, String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void storeField(SharedPreferences prefs, String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key.
        editor.putString(key, value);
        editor.apply();
    }

    public static void storeField(SharedPreferences prefs, String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }
}
