package com.solbevio.android.demoMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbevio.android.UserSession;
import com.solbevio.android.deviceManager.DeviceManager;

import org.junit.Test;

/**
 * A demo device picked from the login screen is detected through the server with the demo
 * menu; it can be changed from the drawer, the cable link opens, and quitting demo mode logs out.
 */
public class DemoModeTest extends UserSession {

    @Test
    public void pickChangeGetCableAndQuitDemo() throws Exception {
        start("none", false);
        host.waitFor("Try demo mode", LONG);
        host.tap("Try demo mode");
        host.waitFor("ALCA", LONG);
        host.tap("ALCA");
        String menu = host.waitFor("AL-CA alarm interface", LONG);
        assertTrue(menu.contains("Demo mode") && menu.contains("Change demo device") && menu.contains("Get a WebLink cable"));
        host.settle();
        host.tap("Change demo device");
        host.waitFor("FLCAN", LONG);
        host.tap("FLCAN");
        host.waitFor("FL-CAN remote start interface", LONG);
        host.settle();
        host.tap("Get a WebLink cable");
        host.settle();
        assertTrue(host.events().contains("opens android.intent.action.VIEW https://store.weblink.example/cable"));
        host.drawer();
        host.settle();
        host.tap("Quit demo");
        host.waitFor("Do you want to quit demo mode?", LONG);
        host.tap("Yes");
        host.waitFor("Try demo mode", LONG);
        assertFalse(DemoModeManager.getShared().getIsDemoModeOn());
        assertTrue(DeviceManager.getShared().getDevices().isEmpty());
    }
}
