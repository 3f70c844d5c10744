package com.solbevio.android.loginAndConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.solbevio.android.UserSession;

import org.junit.Test;

/** A wrong password shows the server's error; the right one, remembered, logs in and detects. */
public class PasswordLoginTest extends UserSession {

    @Test
    public void wrongThenRightPasswordWithRememberMe() throws Exception {
        start("single", false);
        host.waitFor("Remember me", LONG);
        host.type("Email", EMAIL);
        host.type("Password", "wrong");
        host.tap("Log in");
        host.waitFor("Wrong email or password", LONG);
        host.tap("OK");
        host.type("Password", PASSWORD);
        host.tap("Remember me");
        host.tap("Log in");
        host.waitFor("Logout", LONG);
        SharedPreferences prefs = host.app().getSharedPreferences("pref_weblink", 0);
        assertEquals(EMAIL, prefs.getString("username", null));
        assertEquals(PASSWORD, prefs.getString("password", null));
        host.drawer();
        assertTrue(host.settle().contains("Device info"));
    }
}
