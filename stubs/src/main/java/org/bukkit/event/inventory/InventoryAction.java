// Stand-in for the Bukkit API: what a click does to the slot and the cursor.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, PLACE_SOME, SWAP_WITH_CURSOR, COLLECT_TO_CURSOR
}
