/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager (sign-in service). It reaches no
 * sign-in service: logIn hands over the access token found in the system property
 * "facebook.token" (e.g. -Dfacebook.token=abc123). Without that property the login is cancelled.
 */
package com.facebook.login;

import android.app.Activity;

import com.solbevio.android.objects.Callback;

public class LoginManager {

    private static final String TOKEN_PROPERTY = "facebook.token"; /**Setting holding the access token handed over by logIn */

    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * Logs in, on the calling thread, before returning.
     * @param activity The screen asking for the login
     * @param callback handleSuccess(String accessToken) on success; handleFail() with no payload when
     *                 the login is cancelled (no token set)
     */
    public void logIn(Activity activity, Callback callback) {
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token == null || token.isEmpty()) {
            callback.handleFail();
        } else {
            callback.handleSuccess(token);
        }
    }

    /**
     * No session is kept between logins, so there is nothing to end.
     */
    public void logOut() {
    }
}
