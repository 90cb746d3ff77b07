package com.zentelio.lite.cocovaults5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.lite.cocovaults5.text.Messages;
import com.zentelio.lite.cocovaults5.text.Placeholders;
import com.zentelio.lite.cocovaults5.text.Text;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help, command answers, tab completion, placeholders, and the text rules. */
class TextJobsTest {

    private static final String PAPI = "papi Steve %cocovaults_max_vaults% %cocovaults_used_vaults%"
            + " %cocovaults_name_1% %cocovaults_items_1% %cocovaults_size_1% %cocovaults_free_1%";

    @TempDir
    Path folder;
    private StandIn server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the server with Steve, a plain player holding three vaults, and Alex, an op. */
    private String start(String... lines) {
        server = StandIn.start(folder);
        server.run("join Steve", "perm Steve cocovaults.open", "perm Steve cocovaults.quantity.3",
                "perm Steve cocovaults.rename", "join Alex", "op Alex");
        return server.run(lines);
    }

    private static List<String> lines(String out, String prefix) {
        return out.lines().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    void helpShowsTheAdminSectionToAdminsOnly() {
        List<String> plain = lines(start("Steve: cv"), "[Steve]");
        assertEquals("[Steve] §6CocoVaults §7commands:", plain.get(0));
        assertEquals(6, plain.size(), String.join("\n", plain));
        assertEquals(plain, lines(server.run("Steve: cv help"), "[Steve]"));

        List<String> op = lines(server.run("Alex: cv help"), "[Alex]");
        assertEquals("[Alex] §6Admin commands:", op.get(6));
        assertEquals("[Alex] §e/cv admin info §7- show the state of the plugin", op.get(op.size() - 1));
        assertEquals(op.size(), lines(server.run("console: cv admin"), "[console]").size());
        assertEquals(List.of("[Steve] §cYou do not have permission to do that."),
                lines(server.run("Steve: cv admin"), "[Steve]"));
    }

    @Test
    void unknownWordsAndConsoleGetTheirMessages() {
        String out = start("Steve: cv foo", "Alex: cv admin foo", "Steve: cv admin foo", "console: cv 1",
                "console: cv admin list <red>&cX%cocovaults_used_vaults%");
        assertEquals(List.of(
                "[Steve] §cUnknown command. Use §e/cv help§c.",
                "[Alex] §cUnknown admin command. Use §e/cv admin§c.",
                "[Steve] §cYou do not have permission to do that.",
                "[console] §cOnly players can use this command.",
                // A plain value shows as typed: no tag, & code or placeholder in it is interpreted.
                "[console] §c<red>&cX%cocovaults_used_vaults% has never played on this server."),
                lines(out, "["));
    }

    @Test
    void tabListsWhatTheCommandOffers() {
        String out = start("tab Steve: cv ", "tab Steve: cv icon 1 DIA", "tab console: cv admin ",
                "tab console: cv admin purge inactive ");
        List<String> tabs = lines(out, "[tab]");
        assertEquals("[tab] 1 2 3 gui rename help", tabs.get(0));
        List<String> materials = Arrays.asList(tabs.get(1).substring(6).split(" "));
        assertTrue(materials.contains("DIAMOND") && materials.stream().allMatch(m -> m.startsWith("DIAMOND")),
                tabs.get(1));
        assertEquals("[tab] reload view inspect forceopen list delete clear backup restore purge migrate"
                + " import info", tabs.get(2));
        assertEquals("[tab] 30 60 90 180", tabs.get(3));
    }

    @Test
    void placeholdersGiveThePlayersVaults() {
        // The first read caches the empty index for 30 s; the quit that follows the changes drops it.
        String before = start(PAPI, "wait 1");
        assertEquals(List.of("[papi] 3 0  0 27 27"), lines(before, "[papi]"));
        server.run("Steve: cv 1", "wait 1", "put Steve 0 DIAMOND 5", "put Steve 1 STONE 3", "close Steve",
                "Steve: cv rename 1 <gold>Loot %x%", "wait 1", "quit Steve", "join Steve");
        // The read after the quit starts the refresh; the one after it sees the stored vault.
        String out = server.run(PAPI, "wait 1", PAPI);
        assertEquals("[papi] 3 1 §6Loot x 2 27 25", lines(out, "[papi]").get(1));
    }

    @Test
    void textRules() {
        Messages messages = new Messages();
        // Raw values take part in the colouring, plain ones lose their § and keep their tags;
        // unknown keys stay as they are.
        assertEquals("§a<b>§6G §c&cP §r{other}", messages.format(null,
                "<green><b>{raw} <red>{plain} <reset>{other}",
                Placeholders.of("raw", "nothing", "plain", "&c§P").raw("raw", "<gold>G")));
        assertEquals("§aabc§lX§4<nope>", Text.colorize("&Aabc&lX&4<nope>"));
        assertEquals(3, Text.visibleLength("<gold>a&Lb§cc"));
        assertEquals(7, Text.visibleLength("<nope>x"));
        assertEquals("<gold>Ab c", Text.safeName("<gold>%A\n{b}\u2028 c\u0007"));
    }
}
