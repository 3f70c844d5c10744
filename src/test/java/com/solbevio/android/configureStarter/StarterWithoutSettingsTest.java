package com.solbevio.android.configureStarter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbevio.android.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Configure starter opened with a starter firmware whose settings list is empty, so no feature addresses come back.
 * A class of its own: a second session in one JVM starts from the first one's app state.
 */
public class StarterWithoutSettingsTest extends UserSession {

    @Test
    public void screenOpensWithoutFeatureAddresses() throws Exception {
        JSONObject data = stubData();
        data.getJSONObject("starter").getJSONObject("featureSets").put("startx", new JSONArray());
        serve(data);
        startLoggedIn("blade");
        host.drawer();
        host.tap("Configure starter");
        String screen = host.settle(2000, 15000);
        assertTrue(screen.contains("| Configure starter"));
        assertFalse(screen.contains("Synchronizing"));
    }
}
