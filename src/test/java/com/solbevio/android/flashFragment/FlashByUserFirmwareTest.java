package com.solbevio.android.flashFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solbevio.android.UserSession;
import com.solbevio.android.deviceManager.DeviceManager;

import org.junit.Test;

/** The user's own firmware is picked from the list, configured and flashed. */
public class FlashByUserFirmwareTest extends UserSession {

    @Test
    public void flashUserFirmware() throws Exception {
        startLoggedIn("single");
        host.drawer();
        host.tap("Flash user firmware");
        host.waitFor("Select firmware version", LONG);
        host.tap("RS shop tune(2.12-u1)");
        host.waitFor("Flash module", LONG);
        host.tap("Flash module");
        host.waitFor("Flash successful", LONG);
        assertNotNull(cable.firmware("0A1B2C3D4E"));
        assertEquals("5101", DeviceManager.getShared().getDevices().get(0).getFirmwareId());
    }
}
