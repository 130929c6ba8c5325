package com.renranor.datalock_resources.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, one method per level. Each call goes straight to Log, so
 * every argument expression is always evaluated.
 */
public class AppLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
