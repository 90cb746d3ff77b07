// Stand-in for the Bukkit API: static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Server;
import standin.StandInInventory;

public final class Bukkit {

    private Bukkit() {
    }

    /** The online player, or null. */
    public static Player getPlayer(UUID id) {
        return Server.current().player(id);
    }

    /** The online player of that name, in any case, or null. */
    public static Player getPlayerExact(String name) {
        return Server.current().player(name);
    }

    /** The online player, a known one, or one with no name that never played. */
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return Server.current().offlinePlayer(id);
    }

    /** Every player who ever joined. */
    public static OfflinePlayer[] getOfflinePlayers() {
        return Server.current().offlinePlayers();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Server.current().onlinePlayers();
    }

    public static PluginManager getPluginManager() {
        return Server.current().plugins();
    }

    public static BukkitScheduler getScheduler() {
        return Server.current().scheduler();
    }

    public static boolean isPrimaryThread() {
        return Server.current().isPrimaryThread();
    }

    /** A chest inventory: 9 to 54 slots, a multiple of 9. */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots");
        }
        return new StandInInventory(holder, size, title);
    }

    public static String getBukkitVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    /** 3955 is the data version of Minecraft 1.21.1. */
    public static UnsafeValues getUnsafe() {
        return () -> 3955;
    }
}
