// Stand-in for the Bukkit API: what a player sees: an inventory on top of the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public final class InventoryView {

    private final Inventory top;
    private final HumanEntity player;
    private final String title;

    public InventoryView(Inventory top, HumanEntity player, String title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }
}
