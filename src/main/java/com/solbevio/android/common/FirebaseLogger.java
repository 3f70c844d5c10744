/*
 * Sends analytics events and crash-report keys through Firebase. The varargs log methods build a
 * SELECT_CONTENT event bundle named after a class, found by walking the call stack when no name is
 * given. They post it only when a Context is supplied. The Crashlytics methods set custom keys
 * that are overwritten on each call, so reports carry only the latest device and request values.
 */
package com.solbevio.android.common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solbevio.android.mainpackage.StringUtils;

public class FirebaseLogger {
    public static void log(Context context, String... msg) {
        String name = getClassName();

        log(name, context, msg);
    }

    public static void log(String name, Context context, String... msg) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-" + name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
        // Only the first message is kept and later varargs are dropped; for name Login and message
        // x the bundle holds item id id-Login and content x.
        if (msg != null && msg.length > 0) {
            bundle.putString("content", msg[0]);
        }

        log(context, bundle);
    }

    private static void log(Context context, Bundle bundle) {
        if (context != null) {
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    public static void logDevice(String modelName){
        FirebaseCrashlytics.getInstance().setCustomKey("DeviceInfo",modelName);
    }

    public static void logRequestId(String requestId,String requestType){
        FirebaseCrashlytics.getInstance().setCustomKey("RequestId",requestId);
        FirebaseCrashlytics.getInstance().setCustomKey("RequestType",requestType);
    }

    private static String getClassName() {
        int index = 0;

        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The first matching frame is this method's own, because it is declared in FirebaseLogger.
        for (int i = 0; i < trace.length; i++) {
            if (trace[i].getClassName().contains("FirebaseLogger")) {
                index = i;
                break;
            }
        }

        return StringUtils.extractClassName(trace[index + 2].getClassName()); // skip getClassName() and log() to reach the caller
    }

}
