package com.solbevio.android.deviceInfo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solbevio.android.UserSession;

import org.junit.Test;

/** The starter behind the blade is flashed with its newer firmware, which the redetection then reads. */
public class UpdateStarterTest extends UserSession {

    @Test
    public void flashesTheStarterThroughTheBlade() throws Exception {
        startLoggedIn("blade");
        host.drawer();
        host.tap("Update starter");
        host.waitFor("Start X FW 3 (3.0)", LONG);
        host.tap("Update starter now");
        String screen = host.waitFor("Flash successful", LONG);
        assertTrue(screen.contains("Firmware\n  Start X FW 4 (4.0)"));
        assertNotNull(cable.firmware("starter"));
    }
}
