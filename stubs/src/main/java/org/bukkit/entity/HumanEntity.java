// Stand-in for the Bukkit API: a player's body, with its inventories and place in the world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends InventoryHolder, CommandSender {

    UUID getUniqueId();

    @Override
    PlayerInventory getInventory();

    /** Closes the open inventory first (with its close event); main thread only. */
    InventoryView openInventory(Inventory inventory);

    /** With nothing open, a view whose top inventory is the player's crafting grid. */
    InventoryView getOpenInventory();

    /** Closes the open inventory with its close event; main thread only. */
    void closeInventory();

    GameMode getGameMode();

    World getWorld();

    Location getLocation();
}
