/*
 * Changes the starter's Tachometer setting from Gasoline to Diesel on its group 2 tab, saves it,
 * and checks Diesel shows after the screen is left and reopened.
 */
package com.solbevio.android.configureStarter;

import static org.junit.Assert.assertTrue;

import com.solbevio.android.UserSession;

import org.junit.Test;

/** A starter setting changed on its tab, written through the blade, and read again at redetect. */
public class ConfigureStarterTest extends UserSession {

    @Test
    public void changedSettingIsWrittenThroughTheBlade() throws Exception {
        startLoggedIn("blade");
        host.drawer();
        host.tap("Configure starter");
        assertTrue(host.waitFor("Tachometer", LONG).contains("(Gasoline v)"));
        host.tap("group 2");
        host.select("Diesel");
        host.waitFor("Save configuration", LONG);
        host.tap("Save configuration");
        host.waitFor("saved successfully", LONG);
        host.tap("Dismiss");
        // Going to Device info and back builds the screen again, so Diesel here comes from a new
        // read.
        reopen("Configure starter");
        assertTrue(host.waitFor("Tachometer", LONG).contains("(Diesel v)"));
    }
}
