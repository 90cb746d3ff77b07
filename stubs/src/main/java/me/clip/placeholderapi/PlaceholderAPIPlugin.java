// Stand-in for PlaceholderAPI: the plug-in the stand-in server enables as "PlaceholderAPI".
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {

    public PlaceholderAPIPlugin() {
    }
}
