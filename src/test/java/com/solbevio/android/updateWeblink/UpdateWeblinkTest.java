package com.solbevio.android.updateWeblink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solbevio.android.UserSession;

import org.junit.Test;

/** A cable with old firmware is updated from UpdateWeblinkActivity; the redetect then finds the module. */
public class UpdateWeblinkTest extends UserSession {

    @Test
    public void updatesOldCableThenRedetects() throws Exception {
        start("oldcable", false);
        logIn();
        host.waitFor("The cable firmware version is not supported.", LONG);
        host.tap("OK");
        host.waitFor("Update cable", LONG);
        // a download answered without its body is an error, not a flash; the next try flashes
        assertFalse(tapWithDownloadWithoutBody("Update cable").contains("Updating WebLink cable"));
        host.tap("OK");
        host.tap("Update cable");
        host.waitFor("The WebLink cable was updated.", LONG);
        // The cable took the whole image of the fixed firmware: three blocks of 256 bytes.
        assertEquals(3 * 256, cable.firmware("CAB1E00001").length);
        host.tap("OK");
        host.waitFor("RS-100 remote start module", LONG);
    }
}
