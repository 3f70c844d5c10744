package com.solbevio.stubs.start;

import com.solbevio.stubs.server.StubServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app as Android would, under Robolectric, with the stub server and the
 * stand-in cable. Arguments: -Dname=value settings (e.g. -Dstart.cable=blade, -Dfacebook.token=…,
 * -Dscanner.image=…), then the user's commands; with none given they are read from standard input,
 * one a line. See README.md.
 */
public final class Start {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("start.cable", "single");
        StringBuilder commands = null;
        for (String arg : args) {
            if (arg.startsWith("-D") && arg.contains("=")) {
                System.setProperty(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                commands = commands == null ? new StringBuilder(arg) : commands.append('\n').append(arg);
            }
        }
        if (commands != null) {
            System.setProperty("start.commands", commands.toString());
        }
        StubServer server = StubServer.start(0);
        System.setProperty("start.server", server.url());
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
