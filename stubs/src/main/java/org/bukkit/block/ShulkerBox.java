// Stand-in for the Bukkit API: a shulker box's block state with its 27 slots.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface ShulkerBox extends BlockState {

    Inventory getInventory();
}
