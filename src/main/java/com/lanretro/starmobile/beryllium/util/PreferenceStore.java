/*
 * Wraps one private SharedPreferences file, beryllium_preference, behind a lazily created
 * singleton with typed getters and one typed put. The Context given to the first getInstance call
 * opens the file, and later contexts are ignored. Writes use commit, so they finish before
 * putValue or remove returns.
 */
package com.lanretro.starmobile.beryllium.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
    private static PreferenceStore instance = null; 

    private SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("beryllium_preference",
                Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }

        return instance;
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * A missing key reads as true, not false.
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, true);
    }

    /**
     * Picks the editor call from the runtime type; any other type, including null, throws
     * IllegalArgumentException before anything is written.
     */
    public void putValue(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof String) {
             editor.putString(key, (String) value);
        } else {
            throw new IllegalArgumentException("Unsupported argument type:" + value);
        }

        editor.commit();
    }

    public void remove(String key) {
        // Absent keys are skipped without opening an editor or committing.
        if (prefs.contains(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);

            editor.commit();
        }
    }
}
