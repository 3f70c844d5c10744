/*
 * Static wrappers over android.util.Log. Info, warning and error messages go to Log under the
 * default tag AdsLogger or a tag the caller gives, and every debug overload discards its input.
 */
package com.solbevio.android.common;

import android.util.Log;

public class AdsLogger {
    private static final String TAG = "AdsLogger";

    public static void i(String message){
        i(TAG, message);
    }
    public static void i(String TAG, String message){
        Log.i(TAG,message);
    }

    public static void w(String message) {
        w(TAG, message);
    }
    public static void w(String TAG, String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String TAG, String message) {
        Log.e(TAG, message);
    }

    // Debug logging is disabled
    public static void d(String message) {
    }

    public static void d(String TAG, String message) {
    }

    /**
     * Ignores both the buffer and the length.
     */
    public static void d(byte[] message, int length) {
    }
}
