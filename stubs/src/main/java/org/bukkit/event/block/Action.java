// Stand-in for the Bukkit API: the kind of an interact click.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
