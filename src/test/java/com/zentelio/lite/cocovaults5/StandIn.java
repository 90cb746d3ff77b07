package com.zentelio.lite.cocovaults5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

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

    /** Rewrites the plug-in's Settings.yml: each pair's first text, which must be there, becomes the second. */
    public static String edit(Path serverFolder, String... pairs) throws IOException {
        Path file = serverFolder.resolve("plugins/CocoVaults/Settings.yml");
        String text = Files.readString(file);
        for (int i = 0; i < pairs.length; i += 2) {
            if (!text.contains(pairs[i])) throw new IllegalArgumentException("Settings.yml lacks " + pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Files.writeString(file, text);
        return text;
    }

    /** The offline-mode UUID the stand-in server gives a player's name. */
    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private String drain() {
        synchronized (printed) {
            String text = printed.toString(StandardCharsets.UTF_8);
            printed.reset();
            return text;
        }
    }
}
