package com.solbevio.android.mainpackage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solbevio.android.UserSession;
import com.solbevio.stubs.cable.StandInCable;

import org.junit.Test;

/**
 * After login the module behind the cable is detected and the drawer shows its services;
 * Redetect runs detection again: with the cable unplugged its error shows, with a blade and its
 * starter plugged in two devices come, the starter found through the blade; without a network its error shows.
 */
public class DetectTest extends UserSession {

    @Test
    public void detectsAndRedetectsTheModulesBehindTheCable() throws Exception {
        startLoggedIn("single");
        host.drawer();
        String menu = host.settle();
        assertTrue(menu.contains("RS-100 remote start module\n  Device info\n  Flash by vehicle\n  Flash by firmware\n"
                + "  Flash user firmware\n  Configure module\n  Logout"));

        StandInCable.detach();
        host.tap("Redetect");
        host.waitFor("No USB cable connected.", LONG);
        host.tap("OK");
        assertFalse(host.settle().contains("RS-100"));

        cable = StandInCable.attach("blade");
        host.drawer();
        host.tap("Redetect");
        menu = host.waitFor("Update starter", LONG);
        assertTrue(menu.contains("BL-5 blade bypass\n  Device info\n  Flash by firmware\n  Configure module\n"
                + "  Acme Start X\n  Update starter\n  Configure starter"));

        shadowOf((ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.drawer();
        host.tap("Redetect");
        host.waitFor("No internet connection.", LONG);
    }
}
