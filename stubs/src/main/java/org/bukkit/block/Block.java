// Stand-in for the Bukkit API: a block in a world.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {

    Material getType();
}
