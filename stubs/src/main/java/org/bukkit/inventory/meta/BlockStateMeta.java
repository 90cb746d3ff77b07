// Stand-in for the Bukkit API: meta of an item that carries a block state (shulker boxes).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {

    boolean hasBlockState();

    /** A copy; a fresh empty state when none was set. */
    BlockState getBlockState();

    void setBlockState(BlockState state);
}
