package com.solbevio.android.loginAndConnect;

import static org.junit.Assert.assertFalse;

import com.solbevio.android.UserSession;

import org.junit.Test;

/** The connect instructions show on the first launch, can be turned off and close to the login. */
public class ConnectInstructionsTest extends UserSession {

    @Test
    public void instructionsCanBeTurnedOffAndCloseToLogin() throws Exception {
        start("none", true);
        host.waitFor("Connect the cable", LONG);
        host.tap("Don't show this again");
        host.tap("OK");
        host.waitFor("Remember me", LONG);
        assertFalse(host.app().getSharedPreferences("WebLinkMobilePrefs", 0)
                .getBoolean("shouldShowConnectInstructionsSharedPreference", true));
    }
}
