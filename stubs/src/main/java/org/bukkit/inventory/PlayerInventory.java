// Stand-in for the Bukkit API: a player's own inventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    /** An AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
