/*
 * Reads and writes strings and longs in the private SharedPreferences file "cocos_analytics".
 * Every instance opens that file by name, so separate instances share the same values.
 */
package com.cocos.analytics.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's SharedPreferences, so they last across runs.
 */
public final class KeyValueStore {
    private final SharedPreferences preferences;

    public KeyValueStore(Context context) {
        preferences = context.getSharedPreferences("cocos_analytics", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply() updates memory at once and disk later, so a get that follows already sees the
        // new value.
        preferences.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
