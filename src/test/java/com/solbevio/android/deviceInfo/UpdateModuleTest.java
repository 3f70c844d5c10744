package com.solbevio.android.deviceInfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solbevio.android.UserSession;

import org.junit.Test;

/** Device info offers the newer firmware; updating flashes and configures the module, then shows it. */
public class UpdateModuleTest extends UserSession {

    @Test
    public void updatesTheModuleToItsLatestFirmware() throws Exception {
        startLoggedIn("single");
        host.drawer();
        host.tap("Device info");
        host.waitFor("RS remote start (2.10)", LONG);
        // a download answered without its body is an error, not a flash; the next try flashes
        assertFalse(tapWithDownloadWithoutBody("Update module now").contains("Flashing module"));
        host.tap("OK");
        host.tap("Update module now");
        String screen = host.waitFor("Flash successful", LONG);
        assertTrue(screen.contains("Firmware\n  RS remote start (2.12)"));
        assertNotNull(cable.firmware("0A1B2C3D4E"));
    }
}
