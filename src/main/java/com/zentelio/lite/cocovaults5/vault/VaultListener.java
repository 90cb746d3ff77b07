package com.zentelio.lite.cocovaults5.vault;

import com.zentelio.lite.cocovaults5.config.Settings;
import com.zentelio.lite.cocovaults5.gui.Selector;
import com.zentelio.lite.cocovaults5.text.Messages;
import com.zentelio.lite.cocovaults5.text.Msg;
import com.zentelio.lite.cocovaults5.text.Placeholders;
import com.zentelio.lite.cocovaults5.util.Items;
import com.zentelio.lite.cocovaults5.util.Sounds;
import com.zentelio.lite.cocovaults5.util.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Guards open vault and selector inventories and hands closes and quits to the service. */
public final class VaultListener implements Listener {

    private final VaultService vaults;
    private final Selector selector;
    private final Perms perms;
    private final Blacklist blacklist;
    private final Messages messages;
    private final Sounds sounds;
    private final Tasks tasks;
    private final Supplier<Settings> settings;
    private final Consumer<UUID> onQuit;

    public VaultListener(VaultService vaults, Selector selector, Perms perms, Blacklist blacklist,
                         Messages messages, Sounds sounds, Tasks tasks, Supplier<Settings> settings,
                         Consumer<UUID> onQuit) {
        this.vaults = vaults;
        this.selector = selector;
        this.perms = perms;
        this.blacklist = blacklist;
        this.messages = messages;
        this.sounds = sounds;
        this.tasks = tasks;
        this.settings = settings;
        this.onQuit = onQuit;
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        // Raw slots below the top inventory's size belong to it; the rest are the player's own.
        boolean inTop = event.getRawSlot() >= 0 && event.getRawSlot() < top.getSize();
        if (top.getHolder() instanceof Selector.Holder holder) {
            // The selector is a menu: nothing may be taken from or put into it.
            event.setCancelled(true);
            // A click handler must not open or close inventories itself, hence the tick.
            int slot = event.getRawSlot();
            if (inTop) tasks.later(1, () -> selector.click(player, holder, slot));
            return;
        }
        if (!(top.getHolder() instanceof VaultHolder holder)) return;
        boolean shift = event.isShiftClick();
        // From the player's own inventory only a shift-move into the vault or a double click
        // gathering stacks out of it reaches the vault.
        if (!inTop && !shift && event.getAction() != InventoryAction.COLLECT_TO_CURSOR) return;
        ItemStack entering = null;
        if (inTop && event.getHotbarButton() >= 0) {
            // A number key (or the off-hand key, button 40) swaps that slot's stack into the vault.
            entering = player.getInventory().getItem(event.getHotbarButton());
        } else if (inTop != shift) {
            // A plain click in the vault puts down the cursor; a shift-click below moves the
            // clicked stack up. A shift-click in the vault only moves a stack out.
            entering = inTop ? event.getCursor() : event.getCurrentItem();
        }
        guard(event, player, holder.vault(), entering);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (top.getHolder() instanceof Selector.Holder) {
            event.setCancelled(true);
            return;
        }
        if (!(top.getHolder() instanceof VaultHolder holder)
                || !(event.getWhoClicked() instanceof Player player)) return;
        for (Map.Entry<Integer, ItemStack> slot : event.getNewItems().entrySet()) {
            // Every slot of a drag gets the same kind of stack, so the first vault slot stands
            // for all of them; a drag over the player's own slots alone leaves the vault as it is.
            if (slot.getKey() < top.getSize()) {
                guard(event, player, holder.vault(), slot.getValue());
                return;
            }
        }
    }

    /**
     * Cancels a change the viewer may not make, else marks the vault changed so it is saved, and
     * audited as an admin edit when an admin made it. A viewer the vault no longer lists is
     * treated as read-only, since its changes would reach neither the save nor the audit.
     */
    private void guard(Cancellable event, Player player, Vault vault, ItemStack entering) {
        ViewMode mode = vault.viewers().get(player.getUniqueId());
        if (mode == null || mode.readOnly() || refused(player, entering)) {
            event.setCancelled(true);
        } else if (mode == ViewMode.ADMIN_EDIT) {
            vault.touchByAdmin();
        } else {
            vault.touch();
        }
    }

    private boolean refused(Player player, ItemStack entering) {
        ItemStack blocked = blacklist.blocked(entering);
        if (blocked == null || perms.bypassesBlacklist(player)) return false;
        // Names the stack that matched, which for a shulker box or bundle is the one inside it.
        messages.send(player, Msg.ITEM_BLACKLISTED, Placeholders.of("item", Items.describe(blocked)));
        sounds.play(player, Sounds.Kind.DENIED);
        return true;
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof VaultHolder holder)
                || !(event.getPlayer() instanceof Player player)) return;
        ViewMode mode = vaults.closed(player, holder.vault());
        if (mode != ViewMode.OWNER_FROM_SELECTOR || !settings.get().reopenSelector()) return;
        // Opening an inventory inside its own close event is not allowed, hence the tick. A quit
        // closes the vault first, so the player may be gone by then; a close caused by opening
        // another vault or the selector itself must not be covered by a second selector.
        tasks.later(1, () -> {
            if (!player.isOnline()) return;
            InventoryHolder open = player.getOpenInventory().getTopInventory().getHolder();
            if (!(open instanceof VaultHolder) && !(open instanceof Selector.Holder)) selector.open(player);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        vaults.quit(player);
        onQuit.accept(player.getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null
                || block.getType() != Material.ENDER_CHEST
                || !settings.get().vaults().enderChestSelector()) return;
        Player player = event.getPlayer();
        // Without the open node the ender chest simply opens as usual.
        if (!perms.canOpen(player)) return;
        event.setCancelled(true);
        selector.open(player);
    }
}
