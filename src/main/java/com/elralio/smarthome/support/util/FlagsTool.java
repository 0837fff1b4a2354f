package com.elralio.smarthome.support.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elralio.smarthome.base.MainApplication;

/**
 * One-time flags kept as bits of one stored int: flag n is bit n. A flag never set reads false.
 */
public class FlagsTool {
    private static final String PREFS = "flags_tool";
    private static final String KEY = "flags";

    public static boolean getFlag(int index) {
        return (getPreferences().getInt(KEY, 0) & (1 << index)) != 0;
    }

    public static void setFlag(int index, boolean value) {
        SharedPreferences preferences = getPreferences();
        int flags = preferences.getInt(KEY, 0);
        if (value) {
            flags |= 1 << index;
        } else {
            flags &= ~(1 << index);
        }
        preferences.edit().putInt(KEY, flags).apply();
    }

    private static SharedPreferences getPreferences() {
        return MainApplication.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
