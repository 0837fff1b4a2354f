package com.elralio.smarthome.support.log;

import android.util.Log;

/**
 * The app's log, on android.util.Log. Calls without a tag log under "WLog"; a null message logs
 * "null".
 */
public class WLog {
    private static final String TAG = "WLog";

    public static void i(Object msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
