// Stand-in for the Bukkit API: slots holding item stacks (implemented by standin.StandInInventory).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    InventoryHolder getHolder();

    /** A new array of getSize() slots; empty slots are null. */
    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    void clear();

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
