/*
 * Tests how the plugin handles Settings.yml by booting a StandIn server over a JUnit temp folder
 * and checking both what it prints and what it leaves on disk. Each call to start() first stops
 * any server the field still holds, so one test can restart over the same folder, and stop() runs
 * after every test. template() rebuilds the expected Settings.yml from the built jar named by the
 * plugin.jar system property, so the comparisons follow the jar's own contents. The last test
 * calls YamlUpdater.merge directly, with no server.
 */
package com.zentelio.lite.cocovaults5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.lite.cocovaults5.config.YamlUpdater;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings file on start, update, v3 hand-over, refusal, reload and info. */
class SettingsJobsTest {

    @TempDir
    Path dir;
    /**
     * Holds at most one running server. start() replaces it, and stop() clears it to null, so a
     * second stop() does nothing.
     */
    private StandIn server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Starts a fresh stand-in server over the folder; returns what the start printed. */
    private String start(String... lines) {
        // Stopping first matters because the v3 test calls start() three times over the same
        // folder, and each call must begin a fresh server.
        stop();
        server = StandIn.start(dir);
        // StandIn returns everything printed since the last drain, so the first run() also carries
        // the start-up messages the assertions look for.
        return server.run(lines);
    }

    private Path file(String name) {
        return dir.resolve("plugins/CocoVaults/" + name);
    }

    private String read(String name) throws IOException {
        return Files.readString(file(name));
    }

    /** Settings.yml as the jar carries it, with both versions filled in. */
    private static String template() throws IOException {
        try (JarFile jar = new JarFile(System.getProperty("plugin.jar"))) {
            String yml = new String(jar.getInputStream(jar.getEntry("plugin.yml")).readAllBytes(), StandardCharsets.UTF_8);
            // With (?s), the capture is the non-space token after a "version: " key that starts a
            // line. The key must follow a newline, so it cannot be the very first line of
            // plugin.yml.
            String version = yml.replaceAll("(?s).*\nversion: (\\S+).*", "$1");
            // Config-Version is fixed at 5.0.0, the value the update test expects the file to be
            // raised to.
            return new String(jar.getInputStream(jar.getEntry("Settings.yml")).readAllBytes(), StandardCharsets.UTF_8)
                    .replace("@config_version@", "5.0.0").replace("@plugin_version@", version);
        }
    }

    @Test
    void firstStartWritesTheTemplate() throws IOException {
        String out = start();
        assertTrue(out.contains("Settings.yml created."), out);
        assertTrue(out.contains("Enabled: JSON storage, NBT items."), out);
        assertEquals(template(), read("Settings.yml"));
    }

    @Test
    void olderConfigIsBackedUpAndMerged() throws IOException {
        start();
        stop();
        // Three pairs are applied: the version goes back to 4.2.0, the title becomes a user value,
        // and the Open-Cooldown line is deleted. edit returns the rewritten text, which must match
        // the backup exactly.
        String old = StandIn.edit(dir, "Config-Version: 5.0.0", "Config-Version: 4.2.0",
                "Vault-Title: 'Vault #{vault}'", "Vault-Title: 'Box #{vault}'", "    Open-Cooldown: 500\n", "");

        String out = start();
        assertTrue(out.contains("Settings.yml updated to config 5.0.0"), out);
        // The old-configs folder must hold exactly one copy. Only the Settings-4.2.0- prefix of
        // its name is checked; the rest of the name is left open.
        try (Stream<Path> backups = Files.list(file("old-configs"))) {
            List<Path> copies = backups.toList();
            assertEquals(1, copies.size());
            assertTrue(copies.get(0).getFileName().toString().startsWith("Settings-4.2.0-"));
            assertEquals(old, Files.readString(copies.get(0)));
        }
        // Comments, order and the missing key come from the template; only the user's value differs.
        assertEquals(template().replace("Vault-Title: 'Vault #{vault}'", "Vault-Title: 'Box #{vault}'"),
                read("Settings.yml"));
    }

    @Test
    void v3ConfigIsKeptAndBrokenOrUnknownSettingsRefuseToStart() throws IOException {
        // The v3 file is written before any server starts, so the first start sees config 3.1.0.
        // It must set that file aside unchanged and write a fresh template.
        String v3 = "Config-Version: 3.1.0\nStorage: FLAT\n";
        Files.createDirectories(file("Settings.yml").getParent());
        Files.writeString(file("Settings.yml"), v3);
        String out = start();
        assertTrue(out.contains("kept as Settings-v3.yml"), out);
        assertEquals(v3, read("Settings-v3.yml"));
        assertEquals(template(), read("Settings.yml"));

        // The flow sequence "[JSON" is never closed, so YAML parsing fails. Even with the info
        // command queued, no Enabled line or vault count may appear, and the file must stay as
        // written.
        String broken = "Config-Version: 5.0.0\nPlugin-Settings:\n  Storage-Mode: [JSON\n";
        Files.writeString(file("Settings.yml"), broken);
        out = start("console: cv admin info");
        assertTrue(out.contains("Settings.yml has a syntax error"), out);
        assertFalse(out.contains("Enabled:"), out);
        assertFalse(out.contains("Loaded vaults"), out);
        assertEquals(broken, read("Settings.yml"));

        // This file is valid YAML with an unknown value, so it is refused by the value check and
        // not by the parser.
        Files.writeString(file("Settings.yml"), template().replace("Storage-Mode: JSON", "Storage-Mode: FLATFILE"));
        out = start("console: cv admin info");
        assertTrue(out.contains("Unknown Storage-Mode 'FLATFILE' in Settings.yml. Use one of: YAML, JSON, H2."), out);
        assertFalse(out.contains("Enabled:"), out);
        assertFalse(out.contains("Loaded vaults"), out);
    }

    @Test
    void reloadPutsAnEditedValueInForce() throws IOException {
        // Steve is made op and Alex stays plain. The edit happens while the server runs, so only a
        // reload can bring the new title into force.
        start("join Steve", "op Steve", "join Alex");
        StandIn.edit(dir, "Vault-Title: 'Vault #{vault}'", "Vault-Title: '<gold>Box {vault}'");

        // "wait 0.5" gives the vault open time to print before the output is drained. In the new
        // title, <gold> shows as §6 and {vault} becomes 1.
        String out = server.run("Alex: cv admin reload", "console: cv admin reload", "Steve: cv 1", "wait 0.5");
        assertTrue(out.contains("[Alex] §cYou do not have permission to do that."), out);
        assertTrue(out.contains("[console] §aSettings.yml reloaded."), out);
        assertTrue(out.contains("[Steve] opens \"§6Box 1\""), out);
    }

    /** The update's merge for user values the job above does not write. */
    @Test
    void mergeWritesUserValuesIntoTheTemplate() throws Exception {
        // In the user file: V differs, T holds a newline, Q is a quoted 'yes', L has an apostrophe
        // and a '#', and N is a mapping where the template has a scalar.
        String template = "V: 1\nA:\n  # kept\n  T: t\n  Q: q\n  L: []\n  N: 1\n";
        YamlConfiguration user = new YamlConfiguration();
        user.loadFromString("V: 0\nA:\n  T: \"a\\nb\"\n  Q: 'yes'\n  L: [x, \"it's\", '#1']\n  N:\n    deep: 2\n");

        // Traced result: V keeps the template's 1 because it is in the kept-key set. The "# kept"
        // comment stays. T becomes a |- block. Q keeps its quotes. In L, it's goes unquoted while
        // '#1' stays quoted. N keeps the template's 1.
        String merged = YamlUpdater.merge(template, user, Set.of("V"));
        assertEquals("V: 1\nA:\n  # kept\n  T: |-\n    a\n    b\n  Q: 'yes'\n  L: [x, it's, '#1']\n  N: 1\n", merged);
    }
}
