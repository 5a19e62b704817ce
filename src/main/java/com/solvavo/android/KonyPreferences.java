/*
 * Wraps the default SharedPreferences in one shared instance that KonyApplication.onCreate
 * creates, and reads boolean settings from it.
 */
package com.solvavo.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's settings, over its default SharedPreferences. */
public class KonyPreferences {

    public static KonyPreferences instance;

    private final SharedPreferences preferences;

    KonyPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // Returns defaultValue when the key is absent.
        return preferences.getBoolean(key, defaultValue);
    }
}
