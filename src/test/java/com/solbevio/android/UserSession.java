package com.solbevio.android;

import android.content.Context;

import com.solbevio.android.mainpackage.MainActivity;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.stubs.cable.AccessoryUsbManager;
import com.solbevio.stubs.cable.StandInCable;
import com.solbevio.stubs.server.StubServer;
import com.solbevio.stubs.start.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Base of the job tests: the app started as the start starts it (stub server, stand-in cable,
 * MainActivity from the manifest), used through its screens by AppHost as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessoryUsbManager.class)
public abstract class UserSession {
    protected static final String EMAIL = "user@weblink.example";
    protected static final String PASSWORD = "secret123";
    protected static final long LONG = 120000;

    protected final AppHost host = new AppHost(System.out);
    protected StubServer server;
    protected StandInCable cable;

    /** Starts the app with the cable in the given setup ("none" for no cable). */
    protected AppHost start(String cableSetup, boolean showInstructions) throws Exception {
        server = StubServer.start(0);
        if (!"none".equals(cableSetup)) {
            cable = StandInCable.attach(cableSetup);
        }
        NetworkManager.getShared().setServerUrl(server.url());
        if (!showInstructions) {
            host.app().getSharedPreferences("WebLinkMobilePrefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("shouldShowConnectInstructionsSharedPreference", false).commit();
        }
        host.launch(MainActivity.class);
        return host;
    }

    /** Starts the app and logs in with the ordinary account; returns once detection has ended. */
    protected AppHost startLoggedIn(String cableSetup) throws Exception {
        start(cableSetup, false);
        logIn();
        // the first module's first item: the drawer opens once detection has ended
        host.waitFor("Device info", LONG);
        host.settle();
        return host;
    }

    /** Logs in on the login screen with the ordinary account. */
    protected void logIn() {
        host.waitFor("Log in", LONG);
        host.type("Email", EMAIL);
        host.type("Password", PASSWORD);
        host.tap("Log in");
    }

    /** Leaves the screen for Device info, then opens the drawer item {@code item} again. */
    protected void reopen(String item) {
        host.drawer();
        host.waitFor("Device info", LONG);
        host.tap("Device info");
        host.waitFor("Serial", LONG);
        host.drawer();
        host.waitFor(item, LONG);
        host.tap(item);
    }

    /** The stub server's data file, to change before {@link #serve}. */
    protected static JSONObject stubData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
    }

    /** Has the next stub server started read {@code data} in place of its data file. */
    protected static void serve(JSONObject data) throws Exception {
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.data", file.getPath());
    }

    /** Taps {@code text} while the stub server answers downloads without their body; returns the error that shows. */
    protected String tapWithDownloadWithoutBody(String text) {
        System.setProperty("stub.downloadWithoutBody", "true");
        try {
            host.tap(text);
            return host.waitFor("The server reply could not be read.", LONG);
        } finally {
            System.clearProperty("stub.downloadWithoutBody");
        }
    }

    @After
    public void stopStandIns() {
        StandInCable.detach();
        if (server != null) {
            server.stop();
        }
    }
}
