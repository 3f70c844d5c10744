package com.solbevio.android.loginAndConnect;

import static org.junit.Assert.assertTrue;

import com.solbevio.android.UserSession;

import org.junit.Test;

/**
 * The server's flag shows the Facebook button; the server turns down a token it does not know
 * and logs in with the one it knows, after which the plugin key is stored and the module detected.
 */
public class FacebookLoginTest extends UserSession {

    @Test
    public void serverChecksTheFacebookToken() throws Exception {
        start("single", false);
        host.waitFor("Log in with Facebook", LONG);
        System.setProperty("facebook.token", "fb-token-unknown");
        host.tap("Log in with Facebook");
        host.waitFor("This Facebook account is not linked to a user", LONG);
        host.tap("OK");
        System.setProperty("facebook.token", "fb-token-123");
        host.tap("Log in with Facebook");
        host.waitFor("Logout", LONG);
        assertTrue(host.app().getSharedPreferences("pref_weblink", 0).getString("plugin_key", "").startsWith("PK-"));
        assertTrue(host.settle().contains("Device info"));
    }
}
