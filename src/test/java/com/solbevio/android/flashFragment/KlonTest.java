package com.solbevio.android.flashFragment;

import static org.junit.Assert.assertNotNull;

import com.solbevio.android.UserSession;
import com.solbevio.stubs.cable.StandInCable;

import org.junit.Test;

/**
 * Key cloning step 2 reads the module's pages, sends them and waits while the server works on
 * them; the cable comes loose before the flash, the user leaves, and on return the server's
 * suspended request is resumed (no cable needed for that), then flashed and confirmed.
 */
public class KlonTest extends UserSession {
    private static final String MODULE = "1122334455";

    @Test
    public void cloneCutOffByUnpluggedCableIsResumed() throws Exception {
        startLoggedIn("slave");
        host.tap("Key cloning step 2");
        host.waitFor("Continue with key cloning", LONG);
        StandInCable.detach();
        host.tap("Continue with key cloning");
        host.waitFor("Time remaining", LONG);
        host.waitFor("Key cloning failed.", LONG);
        host.tap("OK");
        reopen("Key cloning step 2");
        host.waitFor("Continue with key cloning", LONG);
        cable = StandInCable.attach("slave");
        host.tap("Continue with key cloning");
        host.waitFor("Key cloning complete", LONG);
        assertNotNull(cable.firmware(MODULE));
    }
}
