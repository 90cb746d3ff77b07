package com.zentelio.lite.cocovaults5;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.Server;

/** The stand-in server with the built plug-in jar (system property plugin.jar), inside the test's JVM. */
public final class StandIn {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Server server;

    private StandIn(Path serverFolder) {
        server = Server.start(Path.of(System.getProperty("plugin.jar")), serverFolder,
                new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** The start's output comes with the first run(). */
    public static StandIn start(Path serverFolder) {
        return new StandIn(serverFolder);
    }

    /** Runs the console lines; returns all printed since the last call, the start included. */
    public String run(String... lines) {
        for (String line : lines) {
            server.line(line);
        }
        return drain();
    }

    /** Lets that many ticks pass at once (timers come due without waiting); returns as run does. */
    public String skip(long ticks) {
        server.skip(ticks);
        return drain();
    }

    public void stop() {
        server.stop();
    }

    private String drain() {
        synchronized (printed) {
            String text = printed.toString(StandardCharsets.UTF_8);
            printed.reset();
            return text;
        }
    }
}
