package com.solbevio.android.flashFragment;

import com.solbevio.android.UserSession;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** J12: on a module whose firmware does not clone keys, key cloning step 2 shows the server's error. */
public class KlonFirmwareTest extends UserSession {

    @Test
    public void firmwareThatDoesNotCloneKeysIsReported() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        data.getJSONObject("devices").getJSONObject("1122334455").put("firmware", 5001);
        Path file = Files.write(Files.createTempFile("data", ".json"), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.data", file.toString());
        startLoggedIn("slave");
        host.tap("Key cloning step 2");
        host.waitFor("The firmware on this module does not clone keys", LONG);
    }
}
