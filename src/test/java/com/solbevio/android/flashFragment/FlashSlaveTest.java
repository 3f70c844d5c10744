package com.solbevio.android.flashFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solbevio.android.UserSession;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.stubs.cable.StandInCable;

import org.junit.Test;

/**
 * A master firmware with a dependency is flashed, then its slave on extension 1; a slave flash
 * cut off by an unplugged cable shows the failure, and a second try flashes both.
 */
public class FlashSlaveTest extends UserSession {

    @Test
    public void flashMasterThenSlave() throws Exception {
        startLoggedIn("slave");
        host.drawer();
        host.tap("Flash by firmware");
        flashMasterUntilItsSlaveIsFound();
        StandInCable.detach();
        host.tap("Yes");
        host.waitFor("Flash error", LONG);
        host.tap("OK");
        cable = StandInCable.attach("slave");
        reopen("Flash by firmware");
        flashMasterUntilItsSlaveIsFound();
        host.tap("Yes");
        host.waitFor("Flash successful", LONG);
        assertNotNull(cable.firmware("5544332211"));
        assertEquals("5004", DeviceManager.getShared().getDevices().get(0).getFirmwareId());
    }

    /** On the Flash by firmware screen: flashes RS data-link on the master, up to the question about its slave. */
    private void flashMasterUntilItsSlaveIsFound() {
        host.waitFor("Select install method", LONG);
        host.tap("Data-link");
        host.waitFor("Select firmware version", LONG);
        host.tap("RS data-link(1.05)");
        host.waitFor("Flash module", LONG);
        host.tap("Flash module");
        host.waitFor("A second module was found", LONG);
    }
}
