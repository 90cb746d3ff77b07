// Stand-in for the Bukkit API: a click on a slot of the top inventory of a view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class InventoryClickEvent extends InventoryInteractEvent {

    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack cursor;

    /** The console clicks only top slots, so the raw slot is the slot of the top inventory. */
    public InventoryClickEvent(InventoryView view, int slot, ClickType click, InventoryAction action,
                               ItemStack cursor) {
        super(view);
        this.slot = slot;
        this.click = click;
        this.action = action;
        this.cursor = cursor;
    }

    public int getRawSlot() {
        return slot;
    }

    /** The stack in the slot, or null. */
    public ItemStack getCurrentItem() {
        return getInventory().getItem(slot);
    }

    /** The stack on the cursor (AIR when empty). */
    public ItemStack getCursor() {
        return cursor;
    }

    public InventoryAction getAction() {
        return action;
    }

    public boolean isShiftClick() {
        return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
    }

    /** The number key of a NUMBER_KEY click, else -1. */
    public int getHotbarButton() {
        return -1;
    }
}
