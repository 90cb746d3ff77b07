// Stand-in for the Bukkit API: a position in a world.
package org.bukkit;

public final class Location {

    private final World world;

    /** The coordinates are not kept: nothing here reads them. */
    public Location(World world, double x, double y, double z) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
