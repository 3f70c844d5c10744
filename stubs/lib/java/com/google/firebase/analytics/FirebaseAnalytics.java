/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics). It needs no
 * initialisation and sends nothing anywhere: each event is written to the log (tag
 * "FirebaseAnalytics").
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                // Every value is read with getString, so a numeric parameter is logged as null
                // here, whereas Firebase Analytics also records numeric parameters.
                text.append(' ').append(key).append('=').append(params.getString(key));
            }
        }
        Log.i(TAG, text.toString());
    }
}
