// Stand-in for the Bukkit API: the server's internal values that plug-ins read.
package org.bukkit;

public interface UnsafeValues {

    /** The Minecraft data version of the running server (items carry it in NBT). */
    int getDataVersion();
}
