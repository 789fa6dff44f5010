/*
 * Static wrappers over android.util.Log that write error and info messages under one fixed tag.
 */
package com.nortarix.runservice.util;

import android.util.Log;

public class MaraLogger {

    private static final String TAG = "NortaRixEngine";

    public static void e(String log) {
        Log.e(TAG, log);
    }

    /**
     * A null throwable or null message logs an empty string, and only the message is written, not
     * the stack trace.
     */
    public static void e(Throwable throwable) {
        e(throwable == null || throwable.getMessage() == null ? "" : throwable.getMessage());
    }

    public static void i(String log) {
        Log.i(TAG, log);
    }

    public static void i(Throwable throwable) {
        i(throwable == null || throwable.getMessage() == null ? "" : throwable.getMessage());
    }

}
