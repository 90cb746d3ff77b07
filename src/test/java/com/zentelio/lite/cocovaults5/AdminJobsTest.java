/*
 * Drives the admin console jobs end to end against a StandIn server rooted in a per-test temporary
 * directory, and checks both the console replies and the files left under plugins/CocoVaults. The
 * helpers build on each other: join grants the open and five-vault permissions, fill and show open
 * a vault with a cv command, wait, act and close, and console prefixes each command for the
 * console and adds one trailing wait so asynchronous jobs report before the text is returned.
 * Several tests stop the server, edit settings or files on disk and start again, so start stops
 * any running instance first and stop runs after every test.
 */
package com.zentelio.lite.cocovaults5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.lite.cocovaults5.codec.Codecs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Backup, restore, delete, clear, purge, migrate and import, through the console. */
class AdminJobsTest {

    /**
     * JUnit injects a new directory for each test method, so no vault, backup or setting carries
     * over between tests.
     */
    @TempDir
    Path dir;
    /**
     * Stays null until start runs, which is why stop checks it before a test that failed early.
     */
    StandIn server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private void start() {
        // Restarting on the same directory keeps stored vaults, backups and edited settings, which
        // is how tests make a settings edit take effect.
        if (server != null) server.stop();
        server = StandIn.start(dir);
    }

    private Path data() {
        return dir.resolve("plugins/CocoVaults");
    }

    /** The players join and may open five vaults. */
    private void join(String... names) {
        for (String name : names) {
            server.run("join " + name, "perm " + name + " cocovaults.open", "perm " + name + " cocovaults.quantity.5");
        }
    }

    /** Puts the stack into slot 0 of the player's vault. */
    private void fill(String name, int vault, String material, int amount) {
        // The waits after opening and after closing give the open and the close time to finish
        // before the next step; the run output is discarded.
        server.run(name + ": cv " + vault, "wait 0.6", "put " + name + " 0 " + material + " " + amount,
                "close " + name, "wait 0.6");
    }

    /** The player's vault as `show` prints it. */
    private String show(String name, int vault) {
        return server.run(name + ": cv " + vault, "wait 0.6", "show " + name, "close " + name, "wait 0.6");
    }

    /** Runs the admin commands, with time for their async work. */
    private String console(String... commands) {
        StringBuilder out = new StringBuilder();
        // The outputs are joined in command order, and the single trailing one-second wait covers
        // all of them, so replies from async work land in the returned text.
        for (String command : commands) out.append(server.run("console: cv admin " + command));
        return out.append(server.run("wait 1")).toString();
    }

    private Path vaultFile(String name, int vault) {
        // For example, Steve's vault 2 resolves to storage/<Steve's uuid>/vault_2.json under the
        // data folder.
        return data().resolve("storage/" + StandIn.uuid(name) + "/vault_" + vault + ".json");
    }

    private List<String> backups() throws Exception {
        // Sorted by file name, so the assertions that treat the last entry as the newest backup
        // depend on backup names sorting in the order they were written.
        try (Stream<Path> files = Files.list(data().resolve("backups"))) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void backupsAreListedKeptAndScheduled() throws Exception {
        start();
        join("Steve");
        fill("Steve", 1, "DIAMOND", 3);
        // Only one vault holds items at this point, hence the count of 1.
        assertTrue(console("backup").contains("written with 1 vaults."));
        String first = backups().get(0);
        assertTrue(console("info").contains("Backups: §f1 (latest " + first + ")"));
        // Retention drops from 7 to 2 and the interval from 720 to 10 minutes; both take effect on
        // the next start.
        StandIn.edit(dir, "Keep: 7", "Keep: 2");
        StandIn.edit(dir, "Interval-Minutes: 720", "Interval-Minutes: 10");
        start();
        // Backups faster than the clock: the last one written must be the latest one kept.
        Matcher written = Pattern.compile("Backup §e(\\S+)§a written").matcher(console("backup", "backup", "backup", "backup"));
        String last = null;
        while (written.find()) last = written.group(1);
        List<String> kept = backups();
        // The first backup plus four new ones make five, and keeping two must drop the first and
        // leave the last one written as the second, newest, name.
        assertEquals(2, kept.size());
        assertFalse(kept.contains(first));
        assertEquals(last, kept.get(1));
        assertTrue(console("info").contains("(latest " + last + ")"));
        // Ten minutes of ticks bring the timer the main class started.
        String log = server.skip(10 * 60 * 20) + server.run("wait 1");
        assertTrue(log.contains("Backup written: "), log);
        List<String> after = backups();
        // Retention still holds at two after the timed backup: the previous newest moves to first
        // place.
        assertEquals(2, after.size());
        assertEquals(kept.get(1), after.get(0));
    }

    @Test
    void restoreBringsBackEveryoneOrOnePlayer() throws Exception {
        start();
        join("Steve", "Alex");
        fill("Steve", 1, "DIAMOND", 3);
        fill("Alex", 1, "STONE", 4);
        console("backup");
        // The listed file name carries the .cvbackup.gz suffix, which is stripped because restore
        // takes the bare backup name.
        String backup = backups().get(0).replace(".cvbackup.gz", "");
        // Overwriting slot 0 with dirt makes any restored contents easy to tell apart.
        fill("Steve", 1, "DIRT", 9);
        fill("Alex", 1, "DIRT", 9);
        // The refusal is checked with a plain run, without the helper's extra wait.
        assertTrue(server.run("console: cv admin restore nope").contains("There is no backup named §enope"));
        // Naming a player restores only that player's vault: Steve gets his diamonds back while
        // Alex keeps the dirt until the full restore below.
        assertTrue(console("restore " + backup + " Steve").contains("Restored 1 vaults"));
        assertTrue(show("Steve", 1).contains("0: 3 DIAMOND"));
        assertTrue(show("Alex", 1).contains("0: 9 DIRT"));
        assertTrue(console("restore " + backup).contains("Restored 2 vaults"));
        assertTrue(show("Alex", 1).contains("0: 4 STONE"));
    }

    @Test
    void deleteAndClearForOnlineAndOfflineOwners() throws Exception {
        start();
        join("Steve", "Alex");
        fill("Steve", 2, "DIAMOND", 2);
        fill("Steve", 3, "DIAMOND", 3);
        fill("Alex", 1, "STONE", 1);
        fill("Alex", 2, "STONE", 2);
        // Steve is online with the vault open, Alex offline.
        server.run("quit Alex", "Steve: cv 2", "wait 0.6");
        assertTrue(console("delete Steve 2").contains("Deleted vault #2 of Steve."));
        server.run("Steve: cv 3", "wait 0.6");
        assertTrue(console("clear Steve 3").contains("Emptied vault #3 of Steve."));
        // Steve's vault 9 was never filled, so clear reports it missing.
        String offline = console("delete Alex 2", "clear Alex 1", "clear Steve 9");
        assertTrue(offline.contains("Deleted vault #2 of Alex.") && offline.contains("Emptied vault #1 of Alex.")
                && offline.contains("Steve has no vault #9."), offline);
        assertFalse(Files.exists(vaultFile("Steve", 2)));
        assertFalse(Files.exists(vaultFile("Alex", 2)));
        for (Path cleared : List.of(vaultFile("Steve", 3), vaultFile("Alex", 1))) {
            String json = Files.readString(cleared);
            // Cleared vaults keep their file with empty data and a zero item count, unlike deleted
            // vaults, whose files are gone.
            assertTrue(json.contains("\"data\": \"\"") && json.contains("\"item_count\": 0"), json);
        }
    }

    @Test
    void purgeEmptyAndInactive() throws Exception {
        start();
        join("Steve");
        // Vault n holds n diamonds, so vaults 1, 2 and 3 hold 1, 2 and 3.
        for (int vault = 1; vault <= 3; vault++) fill("Steve", vault, "DIAMOND", vault);
        console("clear Steve 3");
        // A day count of 0 is refused with the usage line.
        assertTrue(server.run("console: cv admin purge inactive 0").contains("Usage: §e/cv admin purge empty|inactive [days]"));
        // Only vault 3, emptied just above, counts as empty.
        assertTrue(console("purge empty").contains("Purged 1 vaults."));
        assertFalse(Files.exists(vaultFile("Steve", 3)));
        // The server is stopped before the file is rewritten so the new start reads the edited
        // timestamp from disk.
        server.stop();
        Path file = vaultFile("Steve", 1);
        // 31 days back is past the 30-day threshold used below, while vault 2 keeps its real
        // timestamp and must survive.
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31);
        Files.writeString(file, Files.readString(file).replaceAll("\"last_modified\": \\d+", "\"last_modified\": " + old));
        start();
        assertTrue(console("purge inactive 30").contains("Purged 1 vaults."));
        assertFalse(Files.exists(file));
        assertTrue(Files.exists(vaultFile("Steve", 2)));
    }

    @Test
    void migrateJsonToH2() throws Exception {
        start();
        join("Steve", "Alex");
        fill("Steve", 1, "DIAMOND", 3);
        fill("Steve", 2, "STONE", 5);
        fill("Alex", 1, "DIRT", 4);
        assertTrue(server.run("console: cv admin migrate JSON JSON").contains("The source and the target storage are the same."));
        assertTrue(server.run("console: cv admin migrate JSON NOPE").contains("Unknown storage type §eNOPE"));
        // Three vaults: Steve's two and Alex's one.
        assertTrue(console("migrate JSON H2").contains("Copied 3 vaults from JSON to H2."));
        server.stop();
        StandIn.edit(dir, "Storage-Mode: JSON", "Storage-Mode: H2");
        // Without the JSON files, what shows can only come from H2.
        for (String name : List.of("Steve", "Alex")) {
            try (Stream<Path> files = Files.walk(data().resolve("storage/" + StandIn.uuid(name)))) {
                // Reverse path order visits children before their directories, so each directory
                // is already empty when its own delete runs.
                files.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
            }
        }
        start();
        join("Steve", "Alex");
        // With the JSON files gone, these counts can only come from H2.
        String lists = console("list Steve", "list Alex");
        assertTrue(lists.contains("Vaults of Steve §7(2)") && lists.contains("Vaults of Alex §7(1)"), lists);
        assertTrue(show("Alex", 1).contains("0: 4 DIRT"));
    }

    @Test
    void importersBringVaultsIn() throws Exception {
        start();
        join("Steve");
        // The listing is taken before any vaults folder has been written.
        String list = server.run("console: cv admin import");
        assertTrue(list.contains("CocoVaults3§7: §cnot available") && list.contains("AxVaults§7: §aavailable")
                && list.contains("EnderVaults§7: §aavailable"), list);
        // Stored vault strings in both of Codecs' formats: NBT in the JSON file, Bukkit in the YAML one.
        Codecs codecs = new Codecs(true);
        String nbt = codecs.encode(new ItemStack[]{new ItemStack(Material.DIAMOND, 2)});
        codecs.use("BUKKIT");
        // The null first slot puts the stone in slot 1, giving the imported vault an item count of
        // 1.
        String bukkit = codecs.encode(new ItemStack[]{null, new ItemStack(Material.STONE, 6)});
        Path vaults = Files.createDirectories(data().resolve("vaults"));
        // Key "0" lands in Steve's vault 1 and Alex's key '1' in vault 2, as the assertions below
        // show, while the "damaged" inventory under key 3 cannot be decoded.
        Files.writeString(vaults.resolve(StandIn.uuid("Steve") + ".json"), "{\"vaults\": {\"0\": {\"inventory\": \"" + nbt
                + "\"}, \"3\": {\"inventory\": \"damaged\"}}}");
        Files.writeString(vaults.resolve(StandIn.uuid("Alex") + ".yml"), "vaults:\n  '1':\n    inventory: '" + bukkit + "'\n");
        // Two good entries import and the damaged one is counted as failed.
        assertTrue(console("import CocoVaults3").contains("Imported 2 vaults from CocoVaults3; 1 failed."));
        assertTrue(show("Steve", 1).contains("0: 2 DIAMOND"));
        assertTrue(Files.readString(vaultFile("Alex", 2)).contains("\"item_count\": 1"));
        // The seeded AxVaults entry keeps its number: vault 3 in, vault 3 out.
        server.run("seed axvaults Steve 3 DIAMOND 5");
        assertTrue(console("import AxVaults").contains("Imported 1 vaults from AxVaults; 0 failed."));
        assertTrue(show("Steve", 3).contains("0: 5 DIAMOND"));
        server.run("seed endervaults Steve 2 STONE 7");
        assertTrue(console("import EnderVaults").contains("Imported 1 vaults from EnderVaults; 0 failed."));
        assertTrue(show("Steve", 2).contains("0: 7 STONE"));
        assertTrue(server.run("console: cv admin import Nope").contains("No importer for §eNope"));
    }
}
