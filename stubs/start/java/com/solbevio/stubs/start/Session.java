package com.solbevio.stubs.start;

import com.solbevio.android.mainpackage.MainActivity;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.stubs.cable.AccessoryUsbManager;
import com.solbevio.stubs.cable.StandInCable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        AppHost host = new AppHost(System.out);
        host.launch(MainActivity.class);
        host.settle();
        for (String command : commands()) {
            System.out.println("> " + command);
            run(host, command.trim());
            host.settle();
        }
    }

    private static List<String> commands() throws Exception {
        String given = System.getProperty("start.commands");
        if (given != null) {
            return Arrays.asList(given.split("\n"));
        }
        List<String> lines = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static void run(AppHost host, String command) {
        String verb = command.split(" ", 2)[0];
        String rest = command.length() > verb.length() ? command.substring(verb.length() + 1).trim() : "";
        try {
            switch (verb) {
                case "tap": host.tap(rest); break;
                case "type": host.type(rest.split("=", 2)[0].trim(), rest.split("=", 2)[1]); break;
                case "select": host.select(rest); break;
                case "drawer": host.drawer(); break;
                case "menu": host.menu(rest); break;
                case "back": host.back(); break;
                case "wait": host.settle(Long.parseLong(rest) * 1000, Long.parseLong(rest) * 1000); break;
                default: System.out.println("   ? commands: tap TEXT | type FIELD=VALUE | select OPTION | drawer | menu TITLE | back | wait SECONDS");
            }
        } catch (AssertionError e) {
            System.out.println("   ! " + e.getMessage().split("\n")[0]);
        }
    }
}
