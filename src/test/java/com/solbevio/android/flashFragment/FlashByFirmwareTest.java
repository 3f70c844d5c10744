package com.solbevio.android.flashFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solbevio.android.UserSession;
import com.solbevio.android.deviceManager.DeviceManager;

import org.junit.Test;

/** A blade skips the install method (its own protocol is set), then family, firmware, flash. */
public class FlashByFirmwareTest extends UserSession {

    @Test
    public void flashBladeByFirmware() throws Exception {
        startLoggedIn("blade");
        host.drawer();
        host.tap("Flash by firmware");
        host.waitFor("Select firmware version", LONG);
        host.tap("Blade bypass(4.2)");
        host.waitFor("Flash module", LONG);
        host.tap("Flash module");
        host.waitFor("Flash successful", LONG);
        assertNotNull(cable.firmware("B1ADE00001"));
        assertEquals("7001", DeviceManager.getShared().getDevices().get(0).getFirmwareId());
    }
}
