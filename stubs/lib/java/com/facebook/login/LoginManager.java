/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager (sign-in service). It reaches no
 * sign-in service: logInWithReadPermissions hands the registered callback a LoginResult with the
 * access token found in the system property "facebook.token" (e.g. -Dfacebook.token=abc123), or
 * onCancel() without that property.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final String TOKEN_PROPERTY = "facebook.token"; /**Setting holding the access token handed over by a login */

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** The callback that the next login ends in. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /** Logs in, on the calling thread, before returning. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token == null || token.isEmpty()) {
            mCallback.onCancel();
        } else {
            mCallback.onSuccess(new LoginResult(new AccessToken(token)));
        }
    }

    /** No session is kept between logins, so there is nothing to end. */
    public void logOut() {
    }
}
