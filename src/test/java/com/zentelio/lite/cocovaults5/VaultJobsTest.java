/*
 * Runs vault scenarios as scripts of console lines on StandIn servers. session() starts a server
 * on a folder, runs the lines and always stops it, so two sessions on one folder test what
 * survives a restart. steve() puts the join and base permissions ahead of a script. Assertions
 * read printed lines such as "[Name] opens" and the "slot: count MATERIAL" listings from show, and
 * some also read files under plugins/CocoVaults. The last test calls Codecs directly while a
 * server runs.
 */
package com.zentelio.lite.cocovaults5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.lite.cocovaults5.codec.Codecs;
import com.zentelio.lite.cocovaults5.codec.DamagedDataException;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vaults open, keep their items, names and icons, and show to admins, in every storage and format. */
class VaultJobsTest {

    /**
     * Steve may open vaults and holds three of them. The numbers 4 and up are refused unless some
     * other grant allows them.
     */
    private static final String[] STEVE = {"join Steve", "perm Steve cocovaults.open", "perm Steve cocovaults.quantity.3"};

    @TempDir
    Path folder;

    /**
     * The finally block stops the server even when a line throws, so the next session on the same
     * folder starts clean.
     */
    private String session(Path dir, String... lines) {
        StandIn server = StandIn.start(dir);
        try {
            return server.run(lines);
        } finally {
            server.stop();
        }
    }

    private static String[] steve(String... lines) {
        return Stream.concat(Stream.of(STEVE), Stream.of(lines)).toArray(String[]::new);
    }

    private static int count(String text, String part) {
        // With limit -1, split keeps trailing empty parts, so a match at the very end still
        // counts. For example, "a[x]b[x]" split on "[x]" gives a, b and an empty string, so 3 - 1
        // = 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * GZIP-compresses the payload, then Base64-encodes it, giving the envelope form the
     * damaged-vault test and the codec test feed to the decoder.
     */
    private static String envelope(byte[] payload) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(payload);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void sizesFollowTheMostSpecificGrant() throws Exception {
        // The first session only creates Settings.yml, because edit throws if the text it replaces
        // is missing.
        session(folder);
        StandIn.edit(folder, "Default-Size: 27", "Default-Size: 9");
        // Steve has size.27 and size.1.54. Vault 1 must open with 54 slots and vault 2 with 27, so
        // the edited Default-Size of 9 applies to neither. Alex, an op, also gets 54 slots for
        // vault 1.
        String out = session(folder, steve("perm Steve cocovaults.size.27", "perm Steve cocovaults.size.1.54",
                "join Alex", "op Alex", "Alex: cv 1", "wait 0.5", "close Alex",
                "Steve: cv 2", "wait 0.5", "close Steve", "wait 0.6", "Steve: cv 1", "wait 0.5"));
        assertTrue(out.contains("[Alex] opens \"Vault #1\" (54 slots)"), out);
        assertTrue(out.contains("[Steve] opens \"Vault #2\" (27 slots)"), out);
        assertTrue(out.contains("[Steve] opens \"Vault #1\" (54 slots)"), out);
    }

    @Test
    void itemsSurviveRestartsInEveryStorageAndFormat() throws Exception {
        // Each mode gets its own subfolder. The first session writes the default JSON settings,
        // and the edit then switches the mode before any item is stored.
        for (String mode : List.of("YAML", "JSON", "H2")) {
            Path dir = folder.resolve(mode);
            session(dir);
            StandIn.edit(dir, "Storage-Mode: JSON", "Storage-Mode: " + mode);
            // Slot 53 needs the 54-slot grant. The name "Shiny" checks that item names survive the
            // round trip as well as counts.
            String out = session(dir, steve("perm Steve cocovaults.size.1.54",
                    "Steve: cv 1", "wait 0.5", "put Steve 0 DIAMOND 5 Shiny", "put Steve 53 STONE 64", "close Steve", "wait 0.5"));
            assertTrue(out.contains("Enabled: " + mode + " storage, NBT items."), out);
            // NBT stored, Base64 written; then Base64 stored, NBT written: both still open.
            String stored = "NBT";
            for (String format : List.of("Base64", "NBT")) {
                StandIn.edit(dir, "Serialization-Type: " + stored, "Serialization-Type: " + format);
                stored = format;
                out = session(dir, steve("perm Steve cocovaults.size.1.54", "Steve: cv 1", "wait 0.5", "show Steve",
                        "put Steve " + format.length() + " GOLD_INGOT 1", "close Steve", "wait 0.5"));
                assertTrue(out.contains(format + " items.") && out.contains("0: 5 DIAMOND \"Shiny\"")
                        && out.contains("53: 64 STONE"), out);
            }
            // This out comes from the last pass, so slot 6 shows the gold ingot written in the
            // Base64 pass and then read back under NBT.
            assertTrue(out.contains("6: 1 GOLD_INGOT"), out);
        }
        // An h2-*.jar must sit in the H2 run's libraries folder.
        try (Stream<Path> jars = Files.list(folder.resolve("H2/plugins/CocoVaults/libraries"))) {
            assertTrue(jars.anyMatch(jar -> jar.getFileName().toString().matches("h2-.*\\.jar")));
        }
    }

    @Test
    void refusalsAndDamagedVault() throws Exception {
        // One server serves both runs, so the damaged file is written while it is running, between
        // the two scripts.
        StandIn server = StandIn.start(folder);
        Path damaged = folder.resolve("plugins/CocoVaults/storage/" + StandIn.uuid("Steve") + "/vault_3.json");
        String out;
        try {
            // Trace: "cv 1" before any permission is refused. Then "cv 0" and "sort x" give the
            // two invalid-number lines, "cv 4" is beyond the three vaults, and "cv 7" opens
            // through unlocked.7.
            out = server.run("join Steve", "Steve: cv 1", "perm Steve cocovaults.open", "perm Steve cocovaults.quantity.3",
                    "perm Steve cocovaults.sort", "perm Steve cocovaults.unlocked.7",
                    "Steve: cv 0", "Steve: cv sort x", "Steve: cv 4", "Steve: cv 7", "wait 0.5", "close Steve");
            Files.createDirectories(damaged.getParent());
            // The size field is valid but the data is a GZIP envelope of junk. Opening vault 3
            // must report a load error, not open, and leave the file as it was.
            Files.writeString(damaged, "{\"size\":27,\"data\":\"" + envelope("junk".getBytes()) + "\"}");
            out += server.run("wait 0.6", "Steve: cv 3", "wait 0.5");
        } finally {
            server.stop();
        }
        assertTrue(Files.readString(damaged).startsWith("{\"size\":27,"), "a damaged vault is not overwritten");
        assertTrue(out.contains("[Steve] §cYou do not have permission to do that."), out);
        assertEquals(2, count(out, "[Steve] §cThat is not a valid vault number."), out);
        assertTrue(out.contains("[Steve] §cYou do not have access to that vault."), out);
        assertTrue(out.contains("[Steve] opens \"Vault #7\""), out);
        assertTrue(out.contains("[Steve] §cThe vault data could not be loaded"), out);
        assertFalse(out.contains("opens \"Vault #3\""), out);
    }

    @Test
    void renameIconAndSortSurviveARestart() {
        // The name of 101 characters exceeds the limit of 100. HAND fails with an empty hand and
        // succeeds once a gold ingot is held, so with DIAMOND there are two successes. The three
        // puts give 10 + 60 = 70 stone and 5 dirt before sorting.
        String out = session(folder, steve("perm Steve cocovaults.rename", "perm Steve cocovaults.icon",
                "perm Steve cocovaults.sort", "Steve: cv rename 2 My Tools", "wait 0.5",
                "Steve: cv rename 2 " + "a".repeat(101),
                "Steve: cv icon 2 DIAMOND", "wait 0.5", "Steve: cv icon 2 HAND",
                "hand Steve GOLD_INGOT 5", "Steve: cv icon 2 HAND", "wait 0.5", "Steve: cv icon 2 NOPE",
                "Steve: cv 2", "wait 0.5", "put Steve 0 STONE 10", "put Steve 3 DIRT 5", "put Steve 5 STONE 60",
                "close Steve", "wait 0.5", "Steve: cv sort 2", "wait 0.5"));
        assertTrue(out.contains("[Steve] §aVault #2 is now called §rMy Tools§a."), out);
        assertTrue(out.contains("That name is too long (at most 100 characters)."), out);
        assertEquals(2, count(out, "The icon of vault #2 was changed."), out);
        assertTrue(out.contains("You are not holding an item."), out);
        assertTrue(out.contains("Unknown item: §eNOPE"), out);
        assertTrue(out.contains("Vault #2 was sorted."), out);
        // After the restart, the GUI shows vault 2 in slot 1 with the last icon set, the gold
        // ingot, under its new name. The sorted vault holds dirt first, then the stone merged into
        // 64 and 6.
        out = session(folder, steve("Steve: cv gui", "wait 0.5", "show Steve", "Steve: cv 2", "wait 0.5", "show Steve"));
        assertTrue(out.contains("1: 1 GOLD_INGOT \"My Tools\""), out);
        assertTrue(out.contains("0: 5 DIRT") && out.contains("1: 64 STONE") && out.contains("2: 6 STONE"), out);
    }

    @Test
    void adminListShowsStoredVaults() throws Exception {
        // Vault 1 gets two stacks and vault 3 one, so the list must show 2 vaults. The item counts
        // of 2 and 1 count stacks, not units.
        session(folder, steve("Steve: cv 1", "wait 0.5", "put Steve 0 DIAMOND 2", "put Steve 1 STONE 1", "close Steve",
                "wait 0.6", "Steve: cv 3", "wait 0.5", "put Steve 0 DIRT 1", "close Steve", "wait 0.5"));
        String out = session(folder, "console: cv admin list Steve", "wait 0.5");
        assertTrue(out.contains("[console] §6Vaults of Steve §7(2):"), out);
        assertTrue(Pattern.compile("#1 §f- §7- 2 items, 27 slots, changed \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d").matcher(out).find(), out);
        assertTrue(out.contains("#3 §f- §7- 1 items, 27 slots, changed"), out);

        // With " q" added to the date pattern, listing must fail and log SEVERE instead of
        // printing the vaults.
        StandIn.edit(folder, "Date-Format: dd/MM/yyyy HH:mm", "Date-Format: dd/MM/yyyy HH:mm q");
        out = session(folder, "console: cv admin list Steve", "wait 0.5");
        assertTrue(out.contains("[log SEVERE] Could not list the vaults of Steve"), out);
    }

    @Test
    void adminViewShortcutAndForceOpen() throws Exception {
        // Alex has only admin.view, so both his puts are cancelled and slot 1 stays empty. Bob has
        // cocovaults.admin, and his dirt put into offline Steve's vault is kept. The first
        // forceopen is refused because Steve is offline; the second one opens the vault.
        String out = session(folder, steve("Steve: cv 1", "wait 0.5", "put Steve 0 DIAMOND 2", "close Steve", "wait 0.5",
                "join Alex", "perm Alex cocovaults.admin.view",
                "Alex: cv admin view Steve 1", "wait 0.5", "put Alex 1 STONE 3", "close Alex",
                "Alex: cv Steve 1", "wait 0.5", "put Alex 1 STONE 3", "close Alex",
                "quit Steve", "wait 0.5", "join Bob", "perm Bob cocovaults.admin",
                "Bob: cv Steve 1", "wait 0.5", "put Bob 2 DIRT 1", "close Bob", "wait 0.5",
                "console: cv admin forceopen 1 Steve", "join Steve", "console: cv admin forceopen 1 Steve",
                "wait 0.5", "show Steve"));
        assertEquals(2, count(out, "[Alex] opens \"§4[ADMIN] §eSteve §7- Vault #1\" (27 slots)"), out);
        assertEquals(2, count(out, "[Alex] click cancelled"), out);
        assertTrue(out.contains("[Bob] opens \"§4[ADMIN] §eSteve §7- Vault #1\"") && !out.contains("[Bob] click cancelled"), out);
        assertTrue(out.contains("[console] §cSteve is not online."), out);
        assertTrue(out.contains("[Steve] opens \"Vault #1\"") && out.contains("Opened vault #1 for Steve."), out);
        assertTrue(out.contains("0: 2 DIAMOND") && !out.contains("1: 3 STONE") && out.contains("2: 1 DIRT"), out);
        try (Stream<Path> logs = Files.list(folder.resolve("plugins/CocoVaults/audit"))) {
            // Files.readString throws a checked IOException that cannot leave the lambda, so it is
            // wrapped and rethrown.
            String audit = String.join("\n", logs.map(p -> {
                try {
                    return Files.readString(p);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).toList());
            assertTrue(audit.contains("CONSOLE FORCEOPEN Steve:1"), audit);
        }
    }

    @Test
    void infoShowsThePluginsStateAndCountsOpenVaults() {
        // Each info call records loaded/open: 0/0 before any open, 1/1 after Steve's vault 1, 2/2
        // after Alex opens Steve's vault 2, then 2/1 and 2/0 as they close. Closing does not
        // unload a vault here.
        String out = session(folder, steve("join Alex", "op Alex", "console: cv admin info",
                "Steve: cv 1", "wait 0.5", "console: cv admin info",
                "Alex: cv Steve 2", "wait 0.5", "console: cv admin info",
                "close Steve", "console: cv admin info", "close Alex", "console: cv admin info"));
        Matcher m = Pattern.compile("Loaded vaults: §f(\\d+) §7\\(open: §f(\\d+)").matcher(out);
        List<String> counts = new ArrayList<>();
        while (m.find()) counts.add(m.group(1) + "/" + m.group(2));
        assertEquals(List.of("0/0", "1/1", "2/2", "2/1", "2/0"), counts, out);
        // Removes each § together with the code character after it, so the plain-text checks
        // ignore colours.
        String plain = out.replaceAll("§.", "");
        assertTrue(plain.contains("[console] CocoVaults 5.0.0 on 1.21"), out);
        assertTrue(plain.contains("Storage: JSON | Serialization: NBT (NBT-API available)"), out);
    }

    /** Codecs tells the formats apart by their bytes, and refuses what it cannot read. */
    @Test
    void codecsSniffTheFormatAndRefuseDamage() throws Exception {
        StandIn server = StandIn.start(folder); // NbtCodec reads the data version from the server
        try {
            // Encodes one stack of five diamonds, then checks that decoding "" gives an empty
            // array and not an error.
            Codecs codecs = new Codecs(true);
            String nbt = codecs.encode(new ItemStack[]{new ItemStack(Material.DIAMOND, 5)});
            assertEquals(0, codecs.decode("").length);
            // A payload with the GZIP magic is read as binary NBT; a short one is damaged.
            for (String bad : List.of("@@not data@@", envelope("junk".getBytes()),
                    envelope("{length:1,slot_0:{id:\"minecraft:nope\",Count:1b}}".getBytes()),
                    envelope(new byte[]{0x1F, (byte) 0x8B, 8, 0}),
                    envelope(new byte[]{(byte) 0xAC, (byte) 0xED, 0, 5, 1}))) {
                // The inputs are text that is not Base64, envelopes around junk and around an item
                // with an unknown id, and two short byte payloads. Each one must throw
                // DamagedDataException.
                assertThrows(DamagedDataException.class, () -> codecs.decode(bad), bad);
            }
            // NBT data on a server without NBT-API is damaged to it, not opened empty.
            assertThrows(DamagedDataException.class, () -> new Codecs(false).decode(nbt));
        } finally {
            server.stop();
        }
    }
}
