// Stand-in for the Bukkit API: a snapshot of a block (callers only use it as the type of a shulker box).
package org.bukkit.block;

public interface BlockState {
}
