/*
 * Sends messages to android.util.Log at debug, info, warning or error level under one fixed tag;
 * logException writes the throwable's toString plus its stack trace at error level.
 */
package com.cocos.analytics.common;

import android.util.Log;

/**
 * Writes the analytics part's messages to android.util.Log under one tag.
 */
public final class Logger {
    private static final String TAG = "CocosAnalytics";

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, e.toString(), e);
    }
}
