package com.solbevio.android.flashFragment;

import com.solbevio.android.UserSession;

import org.json.JSONObject;
import org.junit.Test;

/** On a module whose firmware does not clone keys, key cloning step 2 shows the server's error. */
public class KlonFirmwareTest extends UserSession {

    @Test
    public void firmwareThatDoesNotCloneKeysIsReported() throws Exception {
        JSONObject data = stubData();
        data.getJSONObject("devices").getJSONObject("1122334455").put("firmware", 5001);
        serve(data);
        startLoggedIn("slave");
        host.tap("Key cloning step 2");
        host.waitFor("The firmware on this module does not clone keys", LONG);
    }
}
