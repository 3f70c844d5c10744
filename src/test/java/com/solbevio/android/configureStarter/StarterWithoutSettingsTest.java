package com.solbevio.android.configureStarter;

import static org.junit.Assert.assertTrue;

import com.solbevio.android.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * J14 with a starter firmware whose settings list is empty, so no feature addresses come back.
 * A class of its own: a second session in one JVM starts from the first one's app state.
 */
public class StarterWithoutSettingsTest extends UserSession {

    @Test
    public void screenOpensWithoutFeatureAddresses() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        data.getJSONObject("starter").getJSONObject("featureSets").put("startx", new JSONArray());
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.data", file.getPath());
        startLoggedIn("blade");
        host.drawer();
        host.tap("Configure starter");
        assertTrue(host.settle(2000, 15000).contains("| Configure starter"));
    }
}
