package com.solbevio.stubs.start;

import android.content.pm.PackageManager;

import com.solbevio.android.mainpackage.MainActivity;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.stubs.cable.AccessoryUsbManager;
import com.solbevio.stubs.cable.StandInCable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

/**
 * The app's run under Robolectric, as Start asks for it: the stand-in cable attached (unless
 * "none"), the server URL pointed at the stub server, MainActivity launched from the manifest, then
 * the user's commands, one at a time, each followed by the screens it led to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessoryUsbManager.class)
public class Session {

    @Test
    public void run() throws Exception {
        String cable = System.getProperty("start.cable");
        if (!"none".equals(cable)) {
            StandInCable.attach(cable);
        }
        NetworkManager.getShared().setServerUrl(System.getProperty("start.server"));
        if (System.getProperty("scanner.image") != null) {
            // A scanner picture stands for the phone's camera: the device then has one, with autofocus.
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            Shadows.shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            Shadows.shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        }
        AppHost host = new AppHost(System.out);
        host.launch(MainActivity.class);
        host.settle();
        String given = System.getProperty("start.commands");
        BufferedReader in = new BufferedReader(given != null
                ? new StringReader(given) : new InputStreamReader(System.in));
        for (String command; (command = in.readLine()) != null; ) {
            if (command.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + command);
            run(host, command.trim());
            host.settle(4000, 180000);
        }
    }

    private static void run(AppHost host, String command) throws IOException {
        String verb = command.split(" ", 2)[0];
        String rest = command.length() > verb.length() ? command.substring(verb.length() + 1).trim() : "";
        try {
            switch (verb) {
                case "tap": host.tap(rest); break;
                case "toggle": host.toggle(rest); break;
                case "type": host.type(rest.split("=", 2)[0].trim(), rest.split("=", 2)[1]); break;
                case "select": host.select(rest); break;
                case "drawer": host.drawer(); break;
                case "menu": host.menu(rest); break;
                case "back": host.back(); break;
                case "wait": host.settle(Long.parseLong(rest) * 1000, Long.parseLong(rest) * 1000); break;
                case "unplug": StandInCable.detach(); break;
                case "plug": StandInCable.attach(System.getProperty("start.cable")); break;
                default: System.out.println("   ? commands: tap TEXT | toggle TITLE | type FIELD=VALUE | select OPTION | drawer | menu TITLE | back | wait SECONDS | unplug | plug");
            }
        } catch (AssertionError e) {
            System.out.println("   ! " + e.getMessage().split("\n")[0]);
        }
    }
}
