package com.solbevio.android.configure;

import static org.junit.Assert.assertTrue;

import com.solbevio.android.UserSession;

import org.junit.Test;

/** The module's settings read over USB, one changed and saved, and read again from the module. */
public class ConfigureModuleTest extends UserSession {

    @Test
    public void changedSettingIsWrittenAndReadBack() throws Exception {
        startLoggedIn("single");
        host.drawer();
        host.tap("Configure module");
        assertTrue(host.waitFor("Run time", LONG).contains("(20 min v)"));
        host.select("10 min");
        host.waitFor("Save configuration", LONG);
        host.tap("Save configuration");
        host.waitFor("saved successfully", LONG);
        host.tap("Dismiss");
        reopen("Configure module");
        assertTrue(host.waitFor("Run time", LONG).contains("(10 min v)"));
        // a save answered without its pages is an error, not a hang
        host.select("20 min");
        host.waitFor("Save configuration", LONG);
        tapWithDownloadWithoutBody("Save configuration");
    }
}
