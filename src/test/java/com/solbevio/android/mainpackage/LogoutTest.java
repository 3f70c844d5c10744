package com.solbevio.android.mainpackage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solbevio.android.UserSession;
import com.solbevio.android.deviceManager.DeviceManager;

import org.junit.Test;

/**
 * Logout, confirmed, logs out on the server, clears the devices and the saved login, and shows the login screen;
 * the next login saves the plugin key again.
 */
public class LogoutTest extends UserSession {

    @Test
    public void logoutGoesBackToLogin() throws Exception {
        startLoggedIn("single");
        host.tap("Logout");
        host.waitFor("Do you want to log out?", LONG);
        host.tap("Yes");
        host.waitFor("Try demo mode", LONG);
        assertTrue(DeviceManager.getShared().getDevices().isEmpty());
        assertNull(host.app().getSharedPreferences("pref_weblink", 0).getString("plugin_key", null));
        logIn();
        host.waitFor("Device info", LONG);
        assertNotNull(host.app().getSharedPreferences("pref_weblink", 0).getString("plugin_key", null));
    }
}
