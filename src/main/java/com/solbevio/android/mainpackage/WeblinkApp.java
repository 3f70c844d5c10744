package com.solbevio.android.mainpackage;

import android.app.Application;
import android.content.Context;

import com.solbevio.android.BuildConfig;

/**
 * The application. Its context is kept for code that needs resources while activities and
 * fragments are still being constructed, and the server address is applied here, before any
 * request is made.
 */
public class WeblinkApp extends Application {

    private static Context mContext = null;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        NetworkManager.getShared().setServerUrl(BuildConfig.SERVER_URL);
    }
}
