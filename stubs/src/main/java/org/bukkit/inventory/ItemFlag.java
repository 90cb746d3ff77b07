// Stand-in for the Bukkit API: tooltip parts an item can hide.
package org.bukkit.inventory;

/** Declared in the order of the game's HideFlags bits (1, 2, 4, ...); the NBT stand-in relies on it. */
public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON, HIDE_ADDITIONAL_TOOLTIP
}
