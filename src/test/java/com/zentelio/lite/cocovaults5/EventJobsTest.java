/*
 * Exercises the player-facing handling: the paged vault picker, blacklist and whitelist checks,
 * admin inspect and edit views with their audit log, open restrictions, the ender-chest hook, and
 * saving on close and quit. Most tests script player actions through a StandIn server in a fresh
 * temporary directory and match the text it returns, such as opens, closes, shows and click
 * cancelled lines. The last test calls Blacklist directly without a server. The start helper runs
 * the server once so the settings file exists, rewrites text pairs in it, then starts the server
 * the test uses.
 */
package com.zentelio.lite.cocovaults5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.lite.cocovaults5.util.Logs;
import com.zentelio.lite.cocovaults5.vault.Blacklist;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The selector, the blacklist, admin views, open restrictions, the ender chest, closes and quits. */
class EventJobsTest {

    @TempDir
    Path dir;
    private StandIn server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Starts once so Settings.yml is written, applies the edits (pairs: text, replacement), starts again. */
    private void start(String... edits) throws Exception {
        // The first start writes the default settings, so the text each edit replaces is present
        // on disk.
        StandIn.start(dir).stop();
        StandIn.edit(dir, edits);
        server = StandIn.start(dir);
    }

    /** A player who may open that many vaults. */
    private String join(String name, int vaults) {
        return server.run("join " + name, "perm " + name + " cocovaults.open",
                "perm " + name + " cocovaults.quantity." + vaults);
    }

    @Test
    void selectorPagesButtonsAndVaultClicks() throws Exception {
        // Three edits: 28 vaults per page, locked vaults shown, and a lore line filled from
        // {items} and {size}.
        start("Vaults-Per-Page: 45", "Vaults-Per-Page: 28", "Show-Locked-Vaults: false", "Show-Locked-Vaults: true",
                "Vault-Item-Lore: []", "Vault-Item-Lore: ['{items}/{size} used']");
        join("Steve", 30);
        String page1 = server.run("Steve: cv gui", "wait 0.5", "show Steve");
        // 0/27 is an empty 27-slot vault, and with 28 per page vaults #1 to #28 fill slots 0 to
        // 27.
        assertTrue(page1.contains("0: 1 CHEST \"§eVault #1\" lore \"0/27 used\""), page1);
        assertTrue(page1.contains("27: 1 CHEST \"§eVault #28\" lore \"0/27 used\""), page1);
        assertTrue(page1.contains("50: 1 ARROW \"§aNext Page »\""), page1);
        // Page 1 has no slot 48 entry, the back button seen on page 2, and vault #29 must wait for
        // page 2.
        assertFalse(page1.contains("#29") || page1.contains("48: "), page1);

        String page2 = server.run("click Steve 50", "wait 0.5", "show Steve");
        assertTrue(page2.contains("Page 2") && page2.contains("0: 1 CHEST \"§eVault #29\"")
                && page2.contains("1: 1 CHEST \"§eVault #30\""), page2);
        // Quantity 30 makes vault #31 locked; after #29 in slot 0 and #30 in slot 1 it shows as a
        // glass pane in slot 2.
        assertTrue(page2.contains("2: 1 GRAY_STAINED_GLASS_PANE \"§cVault #31 §7(locked)\""), page2);
        // The last page has the back arrow in slot 48 and no next button in slot 50.
        assertTrue(page2.contains("48: 1 ARROW") && !page2.contains("50: "), page2);

        // Clicking a locked pane neither opens a vault nor closes the picker.
        String locked = server.run("click Steve 2", "wait 0.5");
        assertFalse(locked.contains("opens") || locked.contains("closes"), locked);

        String back = server.run("click Steve 48", "wait 0.5", "show Steve");
        assertTrue(back.contains("Page 1") && back.contains("27: 1 CHEST \"§eVault #28\""), back);

        // Slot 49 closes the picker.
        String closed = server.run("click Steve 49", "wait 0.5");
        assertTrue(closed.contains("closes \"§0CocoVaults §e- §0Page 1\""), closed);

        // On page 1, slot 2 holds vault #3, which opens with 27 slots.
        String vault = server.run("Steve: cv gui", "wait 0.5", "click Steve 2", "wait 0.5", "show Steve");
        assertTrue(vault.contains("opens \"Vault #3\" (27 slots)") && vault.contains("shows \"Vault #3\""), vault);

        // The appended q breaks the date pattern once reloaded, and opening the picker then logs
        // the SEVERE failure asserted below.
        StandIn.edit(dir, "Date-Format: dd/MM/yyyy HH:mm", "Date-Format: dd/MM/yyyy HH:mm q");
        String broken = server.run("console: cv admin reload", "Steve: cv gui", "wait 0.5");
        assertTrue(broken.contains("[log SEVERE] Could not open the vault picker of Steve"), broken);
    }

    @Test
    void blacklistAndWhitelistRefuseStacks() throws Exception {
        // The list mixes a plain material, a regex: rule and a name: rule; the cooldown is set to
        // 0.
        start("Blacklist: []", "Blacklist: [BEDROCK, 'regex:.*_SWORD', 'name:Cursed.*']", "Open-Cooldown: 500", "Open-Cooldown: 0");
        join("Steve", 1);
        // Stone is put into slot 0 after bedrock was refused there, so the slot was left free.
        String out = server.run("Steve: cv 1", "wait 0.5", "put Steve 0 BEDROCK", "put Steve 1 DIAMOND_SWORD",
                "put Steve 2 DIAMOND 1 Cursed Blade", "put Steve 0 STONE", "show Steve");
        assertTrue(out.contains("[Steve] §cYou cannot store §e1x BEDROCK§c in a vault."), out);
        assertTrue(out.contains("You cannot store §e1x DIAMOND_SWORD") && out.contains("You cannot store §e1x DIAMOND§c"), out);
        // Splitting with limit -1 keeps trailing empty parts, so length - 1 counts every
        // occurrence: three refused puts.
        assertEquals(3, out.split("click cancelled", -1).length - 1, out);
        assertTrue(out.contains("sound entity.villager.no") && out.contains("0: 1 STONE"), out);
        // The refused slots 1 and 2 stay empty.
        assertFalse(out.contains("1: ") || out.contains("2: "), out);

        // The bypass permission lets bedrock in without a cancelled click.
        out = server.run("perm Steve cocovaults.bypass.blacklist", "put Steve 5 BEDROCK", "show Steve", "close Steve");
        assertTrue(out.contains("5: 1 BEDROCK") && !out.contains("cancelled"), out);

        // Whitelist mode with only STONE listed, and the leading minus removes the bypass, so dirt
        // is refused and stone allowed.
        StandIn.edit(dir, "Mode: BLACKLIST", "Mode: WHITELIST", "Blacklist: [BEDROCK, 'regex:.*_SWORD', 'name:Cursed.*']", "Blacklist: [STONE]");
        out = server.run("perm Steve -cocovaults.bypass.blacklist", "console: cv admin reload", "Steve: cv 1", "wait 0.5",
                "put Steve 1 DIRT", "put Steve 2 STONE", "show Steve");
        assertTrue(out.contains("You cannot store §e1x DIRT") && out.contains("2: 1 STONE") && !out.contains("1: 1 DIRT"), out);
    }

    @Test
    void adminInspectChangesNothingAndAdminEditIsAudited() throws Exception {
        server = StandIn.start(dir);
        join("Steve", 1);
        server.run("Steve: cv 1", "wait 0.5", "put Steve 0 DIAMOND 5", "put Steve 1 STONE 3", "close Steve", "wait 0.5",
                "quit Steve", "join Admin", "perm Admin cocovaults.admin.view");
        // Without edit permission, both the put and the take are cancelled, giving two cancelled
        // clicks.
        String out = server.run("Admin: cv admin inspect Steve 1", "wait 0.5", "put Admin 2 DIRT", "take Admin 0",
                "show Admin", "close Admin", "wait 0.5");
        assertEquals(2, out.split("click cancelled", -1).length - 1, out);
        assertTrue(out.contains("0: 5 DIAMOND") && out.contains("1: 3 STONE") && !out.contains("DIRT"), out);

        // With edit permission, the take goes through and the audit log records Steve's vault 1
        // losing 5 diamonds.
        out = server.run("perm Admin cocovaults.admin.edit", "Admin: cv admin view Steve 1", "wait 0.5", "take Admin 0",
                "close Admin", "wait 1");
        assertFalse(out.contains("cancelled"), out);
        try (var logs = Files.list(dir.resolve("plugins/CocoVaults/audit"))) {
            // Takes the first file in the audit folder whose name matches audit-*.log.
            String audit = Files.readString(logs.filter(f -> f.getFileName().toString().matches("audit-.*\\.log"))
                    .findFirst().orElseThrow());
            assertTrue(audit.contains("Admin ADMIN_EDIT Steve:1 -5 DIAMOND"), audit);
        }
        server.stop();
        server = StandIn.start(dir);
        // After a restart only the stone remains, so the admin's take was saved.
        out = server.run("perm Admin cocovaults.admin.view", "join Admin", "Admin: cv admin inspect Steve 1", "wait 0.5",
                "show Admin");
        assertTrue(out.contains("1: 3 STONE") && !out.contains("DIAMOND"), out);
    }

    @Test
    void restrictionsRefuseOwnersUnlessBypassed() throws Exception {
        // Nether_world is disabled, creative is blocked, and the cooldown is raised to 5000 ms.
        start("Disabled-Worlds: []", "Disabled-Worlds: [nether_world]", "Blocked-Gamemodes: []", "Blocked-Gamemodes: [CREATIVE]",
                "Open-Cooldown: 500", "Open-Cooldown: 5000");
        join("Steve", 1);
        // Four tries: the disabled world, creative mode, survival in the normal world, which
        // opens, then a reopen inside the cooldown.
        String out = server.run("world Steve nether_world", "Steve: cv 1", "wait 0.3",
                "world Steve world", "gamemode Steve CREATIVE", "Steve: cv 1", "wait 0.3",
                "gamemode Steve SURVIVAL", "Steve: cv 1", "wait 0.3", "close Steve", "Steve: cv 1", "wait 0.3");
        assertTrue(out.contains("cannot be opened in this world") && out.contains("cannot be opened in creative mode")
                && out.contains("Please wait a moment"), out);
        // The three refusals each play the refusal sound, and only the survival try opens.
        assertEquals(3, out.split("sound entity.villager.no", -1).length - 1, out);
        assertEquals(1, out.split("opens", -1).length - 1, out);
        // In the disabled world, in creative mode and within the cooldown, the bypass opens the vault.
        out = server.run("perm Steve cocovaults.bypass.restrictions", "world Steve nether_world",
                "gamemode Steve CREATIVE", "Steve: cv 1", "wait 0.3");
        assertTrue(out.contains("opens \"Vault #1\""), out);
    }

    @Test
    void enderChestOpensSelectorOnlyWhenSet() throws Exception {
        server = StandIn.start(dir);
        join("Steve", 2);
        // By default the ender chest opens normally and the picker stays shut.
        String out = server.run("enderchest Steve", "wait 0.5", "close Steve");
        assertTrue(out.contains("opens \"Ender Chest\"") && !out.contains("CocoVaults"), out);
        StandIn.edit(dir, "Ender-Chest-Opens-Selector: false", "Ender-Chest-Opens-Selector: true");
        // The reload picks up the edit, so the ender chest now opens page 1 of the picker.
        out = server.run("console: cv admin reload", "enderchest Steve", "wait 0.5");
        assertTrue(out.contains("opens \"§0CocoVaults §e- §0Page 1\"") && !out.contains("Ender Chest"), out);
    }

    @Test
    void closeReopensSelectorAndQuitSaves() throws Exception {
        server = StandIn.start(dir);
        join("Steve", 2);
        Path storage = dir.resolve("plugins/CocoVaults/storage/" + StandIn.uuid("Steve"));
        // Slot 1 opens vault #2, and closing it reopens the picker at page 1.
        String out = server.run("Steve: cv gui", "wait 0.5", "click Steve 1", "wait 0.5", "put Steve 2 STONE 3",
                "close Steve", "wait 0.5");
        assertTrue(out.matches("(?s).*closes \"Vault #2\".*opens \"§0CocoVaults §e- §0Page 1\".*"), out);
        // Read while the server runs: its stop would save every loaded vault anyway.
        assertTrue(Files.readString(storage.resolve("vault_2.json")).contains("\"item_count\": 1"));
        // Slot 0 of the reopened picker opens vault #1, and quitting without a close must still
        // save it.
        server.run("click Steve 0", "wait 0.5", "put Steve 4 GOLD_INGOT 7", "quit Steve", "wait 0.5");
        assertTrue(Files.readString(storage.resolve("vault_1.json")).contains("\"item_count\": 1"));
    }

    @Test
    void blacklistRuleLooksInsideContainers() {
        // Builds the Blacklist directly with an anonymous logger; no server is involved.
        Blacklist list = new Blacklist(new Logs(Logger.getAnonymousLogger()));
        YamlConfiguration config = new YamlConfiguration();
        // The lower-case pattern still matches DIAMOND_SWORD, as the first assertion shows.
        config.set("Blacklist", List.of("BEDROCK", "regex:\\w+_sword"));
        list.load(config);
        ItemStack bedrock = new ItemStack(Material.BEDROCK);
        ItemStack box = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta state = (BlockStateMeta) box.getItemMeta();
        ShulkerBox inside = (ShulkerBox) state.getBlockState();
        inside.getInventory().setItem(3, new ItemStack(Material.DIAMOND_SWORD));
        state.setBlockState(inside);
        box.setItemMeta(state);
        // blocked returns the offending stack found inside the shulker box, not the box.
        assertEquals(Material.DIAMOND_SWORD, list.blocked(box).getType());

        ItemStack bundle = new ItemStack(Material.BUNDLE);
        BundleMeta items = (BundleMeta) bundle.getItemMeta();
        items.addItem(new ItemStack(Material.STONE));
        items.addItem(bedrock);
        bundle.setItemMeta(items);
        // The stone in the bundle passes, so bedrock, the blocked stack inside, is returned.
        assertEquals(bedrock, list.blocked(bundle));
        assertNull(list.blocked(new ItemStack(Material.STONE)));

        config.set("Blacklist-Settings.Check-Containers", false);
        list.load(config);
        // With container checks off only the bundle itself is tested, and BUNDLE is not listed, so
        // nothing is blocked.
        assertNull(list.blocked(bundle));

        config.set("Blacklist-Settings.Mode", "whitelist");
        config.set("Blacklist-Settings.Check-Containers", true);
        config.set("Blacklist", List.of("BUNDLE", "STONE"));
        list.load(config);
        // In whitelist mode the bundle is allowed but the bedrock inside is not, and the unlisted
        // shulker box is refused as itself.
        assertEquals(bedrock, list.blocked(bundle));
        assertEquals(box, list.blocked(box));
    }
}
