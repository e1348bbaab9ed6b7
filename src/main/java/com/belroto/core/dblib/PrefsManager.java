package com.belroto.core.dblib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's key-value store. Every value is kept as text; getInt reads one back as a number.
 */
public class PrefsManager {

    SharedPreferences preferences;

    public PrefsManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = preferences.getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
