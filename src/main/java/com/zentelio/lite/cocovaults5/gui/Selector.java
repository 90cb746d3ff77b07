/*
 * Builds and opens a paged chest menu of a player's vaults, then turns clicks in it into page
 * changes, closing, or opening a vault. Opening first loads the player's vault summaries
 * asynchronously. show then lays out the available vaults, optional locked padding, navigation
 * buttons and filler, and records in a Holder which slot holds which vault or action. click reads
 * that Holder back, so each rendered inventory carries its own page and layout, and every page
 * change rebuilds the menu from fresh summaries.
 */
package com.zentelio.lite.cocovaults5.gui;

import com.zentelio.lite.cocovaults5.config.Settings;
import com.zentelio.lite.cocovaults5.text.Messages;
import com.zentelio.lite.cocovaults5.text.Msg;
import com.zentelio.lite.cocovaults5.text.Placeholders;
import com.zentelio.lite.cocovaults5.text.Text;
import com.zentelio.lite.cocovaults5.util.Items;
import com.zentelio.lite.cocovaults5.util.Logs;
import com.zentelio.lite.cocovaults5.util.Sounds;
import com.zentelio.lite.cocovaults5.vault.Perms;
import com.zentelio.lite.cocovaults5.vault.VaultKey;
import com.zentelio.lite.cocovaults5.vault.VaultService;
import com.zentelio.lite.cocovaults5.vault.ViewMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The vault picker. */
public final class Selector {

    /**
     * Settings are read through the supplier on every show and click, so a configuration reload
     * takes effect on the next render without rebuilding this object.
     */
    private final VaultService vaults;
    private final Perms perms;
    private final Messages messages;
    private final Sounds sounds;
    private final Logs logs;
    private final Supplier<Settings> settings;

    public Selector(VaultService vaults, Perms perms, Messages messages, Sounds sounds,
                    Logs logs, Supplier<Settings> settings) {
        this.vaults = vaults;
        this.perms = perms;
        this.messages = messages;
        this.sounds = sounds;
        this.logs = logs;
        this.settings = settings;
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * Page numbers are zero-based. show clamps a page that is out of range, so callers may pass
     * page - 1 or page + 1 without checking bounds.
     */
    public void open(Player player, int page) {
        vaults.summaries(player.getUniqueId()).whenComplete((summaries, error) -> {
            // The summaries arrive later, so nothing is opened for a player who went offline in
            // the meantime.
            if (!player.isOnline()) {
                return;
            }
            Map<Integer, VaultService.Summary> byNumber;
            // A failed lookup is logged and replaced by an empty map, so the picker still opens,
            // with default icons, names and permission sizes for every vault.
            if (error != null) {
                logs.error("Could not list the vaults of " + player.getName(), VaultService.unwrap(error));
                byNumber = Map.of();
            } else {
                byNumber = summaries;
            }
            // whenComplete keeps a thrown exception in a future nobody reads, so it is logged here.
            try {
                show(player, page, byNumber);
            } catch (RuntimeException e) {
                logs.error("Could not open the vault picker of " + player.getName(), e);
            }
        });
    }

    private void show(Player player, int requestedPage, Map<Integer, VaultService.Summary> summaries) {
        Settings.Gui gui = settings.get().gui();
        // Copied into a mutable list because locked numbers are appended to it. The first
        // available entries are vaults the player may open, and everything after them is padding.
        List<Integer> shown = new ArrayList<>(perms.available(player));
        int perPage = gui.perPage();
        // Counted before any padding is added; an index at or past this count is treated as
        // locked.
        int available = shown.size();

        if (gui.showLocked()) {
            // Padding continues numbering after the last available entry and fills the rest of the
            // last page. With perPage 9, five available vaults give 9 - 5 % 9 = 4 locked entries.
            // Nine available give 9, which is reset to 0 so no all-locked page is added. None
            // available gives 9 locked entries starting at 1. Padding never goes past
            // Perms.MAX_VAULTS.
            int nextNumber = shown.isEmpty() ? 1 : shown.get(shown.size() - 1) + 1;
            int remainder = perPage - shown.size() % perPage;
            if (remainder == perPage && !shown.isEmpty()) {
                remainder = 0;
            }
            for (int i = 0; i < remainder && nextNumber <= Perms.MAX_VAULTS; i++) {
                shown.add(nextNumber++);
            }
        }

        // Ceiling division with at least one page: 10 entries at 9 per page give 2 pages.
        // requestedPage is then clamped into 0..pages-1.
        int pages = Math.max(1, (shown.size() + perPage - 1) / perPage);
        int page = Math.max(0, Math.min(requestedPage, pages - 1));

        // The holder must exist before the inventory is created, and the inventory is attached to
        // it afterwards so that getInventory returns it.
        Holder holder = new Holder(player, page);
        String title = messages.format(player, gui.selectorTitle(), Placeholders.of("page", page + 1, "pages", pages));
        Inventory inventory = Bukkit.createInventory(holder, Items.MAX_SIZE, title);
        holder.inventory = inventory;

        // A new formatter is built on each render from the configured pattern. An invalid pattern
        // throws here, and open catches and logs it.
        SimpleDateFormat dates = new SimpleDateFormat(gui.dateFormat());
        int start = page * perPage;
        // This page's entries fill slots 0 to perPage - 1 in order. Only unlocked entries are
        // recorded in holder.vaults, so clicking a locked icon does nothing.
        for (int i = start; i < Math.min(start + perPage, shown.size()); i++) {
            int number = shown.get(i);
            int slot = i - start;
            boolean locked = i >= available;
            if (locked) {
                inventory.setItem(slot, lockedItem(player, gui, number));
                continue;
            }
            inventory.setItem(slot, vaultItem(player, gui, number, summaries.get(number), dates));
            holder.vaults.put(slot, number);
        }

        // Buttons are placed after the vault icons, so a button set on a slot inside the vault
        // area overwrites that icon. click checks actions first, so the button wins that slot.
        if (page > 0) {
            place(inventory, holder, gui.previous(), "previous", player);
        }
        if (page < pages - 1) {
            place(inventory, holder, gui.next(), "next", player);
        }
        place(inventory, holder, gui.close(), "close", player);

        // Filler only goes into slots still empty after icons and buttons. Filler slots have no
        // mapping, so clicks on them are ignored.
        if (gui.filler().enabled()) {
            ItemStack filler = button(player, gui.filler(), Placeholders.NONE);
            for (int slot = 0; slot < Items.MAX_SIZE; slot++) {
                if (inventory.getItem(slot) == null) {
                    inventory.setItem(slot, filler);
                }
            }
        }

        player.openInventory(inventory);
    }

    /**
     * The stored icon is cloned so that setting its amount and meta leaves the summary's item
     * unchanged. Without a summary or an icon, the configured default material is used, falling
     * back to a chest.
     */
    private ItemStack vaultItem(Player player, Settings.Gui gui, int number,
                                VaultService.Summary summary, SimpleDateFormat dates) {
        ItemStack icon;
        if (summary != null && summary.icon() != null) {
            icon = summary.icon().clone();
        } else {
            icon = new ItemStack(material(gui.defaultIcon(), Material.CHEST));
        }
        icon.setAmount(1);

        // Size takes the stored size when it is positive, otherwise the permission size. A
        // negative item count shows "?" for both items and free. Free never drops below zero, so
        // size 27 with 30 items shows 0. A last-modified time of zero or less shows "-".
        int size = summary != null && summary.size() > 0 ? summary.size() : perms.size(player, number);
        int items = summary == null ? 0 : summary.items();
        Placeholders ph = Placeholders.of("vault", number,
                "size", size,
                "items", items < 0 ? "?" : items,
                "free", items < 0 ? "?" : Math.max(0, size - items),
                "last_access", summary == null || summary.lastModified() <= 0L
                        ? "-" : dates.format(new Date(summary.lastModified())),
                "player", player.getName(),
                "page", "");

        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            // A custom name is colorized as stored. Without one, the configured default name is
            // formatted with the placeholders above.
            String name = summary != null && summary.name() != null
                    ? Text.colorize(Text.safeName(summary.name()))
                    : messages.format(player, gui.defaultName(), ph);
            meta.setDisplayName(name);

            // The name placeholder is added only after the display name is built, so just the lore
            // lines can use it. It is empty when the vault has no custom name.
            ph.raw("name", summary != null && summary.name() != null ? Text.safeName(summary.name()) : "");
            List<String> lore = new ArrayList<>();
            for (String line : gui.lore()) {
                lore.add(messages.format(player, line, ph));
            }
            meta.setLore(lore);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Locked icons reuse the button builder, with only the vault number available to placeholders.
     * The locked lore is applied only when it has at least one line.
     */
    private ItemStack lockedItem(Player player, Settings.Gui gui, int number) {
        Placeholders ph = Placeholders.of("vault", number);
        ItemStack item = button(player, gui.locked(), ph);
        ItemMeta meta = item.getItemMeta();
        if (meta != null && !gui.lockedLore().isEmpty()) {
            List<String> lore = new ArrayList<>();
            for (String line : gui.lockedLore()) {
                lore.add(messages.format(player, line, ph));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A slot outside the inventory, such as a negative one, hides the button entirely. Otherwise
     * the slot is mapped to the action name that click reads.
     */
    private void place(Inventory inventory, Holder holder, Settings.Button button, String action, Player player) {
        if (button.slot() < 0 || button.slot() >= Items.MAX_SIZE) {
            return;
        }
        inventory.setItem(button.slot(), button(player, button, Placeholders.NONE));
        holder.actions.put(button.slot(), action);
    }

    /**
     * Unknown material names fall back to an arrow.
     */
    private ItemStack button(Player player, Settings.Button button, Placeholders ph) {
        ItemStack item = new ItemStack(material(button.material(), Material.ARROW));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(messages.format(player, button.name(), ph));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A null from Items.material, for a name it cannot resolve, selects the fallback.
     */
    private static Material material(String name, Material fallback) {
        Material found = Items.material(name);
        return found != null ? found : fallback;
    }

    /**
     * Actions take precedence over vault slots. "previous" and "next" play the page sound and
     * reload the menu at the adjacent page. Any other action, including "close", closes the
     * inventory.
     */
    public void click(Player player, Holder holder, int slot) {
        String action = holder.actions.get(slot);
        if (action != null) {
            switch (action) {
                case "previous" -> {
                    sounds.play(player, Sounds.Kind.PAGE);
                    open(player, holder.page - 1);
                }
                case "next" -> {
                    sounds.play(player, Sounds.Kind.PAGE);
                    open(player, holder.page + 1);
                }
                default -> player.closeInventory();
            }
            return;
        }

        // Slots without a vault, such as locked icons or filler, are ignored.
        Integer vault = holder.vaults.get(slot);
        if (vault == null) {
            return;
        }
        // Access is checked again at click time, because permissions can change after the menu was
        // rendered.
        if (!perms.canAccess(player, vault)) {
            messages.send(player, Msg.NO_VAULT_PERMISSION);
            return;
        }
        // With reopening enabled, the vault is opened in OWNER_FROM_SELECTOR mode instead of
        // OWNER.
        boolean reopen = settings.get().reopenSelector();
        ViewMode mode = reopen ? ViewMode.OWNER_FROM_SELECTOR : ViewMode.OWNER;
        vaults.open(player, new VaultKey(player.getUniqueId(), vault), mode);
    }

    /** Marks the selector inventory and carries its layout. */
    public static final class Holder implements InventoryHolder {

        private final Player player;
        private final int page;
        /**
         * Maps a slot to a vault number, filled only for unlocked icons on this page.
         */
        private final Map<Integer, Integer> vaults = new HashMap<>();
        /**
         * Maps a slot to a button action: "previous", "next" or "close".
         */
        private final Map<Integer, String> actions = new HashMap<>();
        /**
         * Set right after Bukkit.createInventory, because creating the inventory needs this holder
         * to exist first.
         */
        private Inventory inventory;

        private Holder(Player player, int page) {
            this.player = player;
            this.page = page;
        }

        public Player player() {
            return player;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
