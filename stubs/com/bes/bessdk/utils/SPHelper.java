/* Stand-in for the glasses' Bluetooth SDK: settings kept in one SharedPreferences file. */
package com.bes.bessdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPHelper {

    public static final String FILE_NAME = "sdk_preferences";

    /** Booleans are stored as booleans, anything else as its text. */
    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
