// Stand-in for the Bukkit API: the server's plug-ins and their event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    /** Registers every @EventHandler method of the listener; the plug-in must be enabled. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the handlers by priority, skipping ignoreCancelled ones once cancelled. */
    void callEvent(Event event);

    /** Calls onDisable, cancels the plug-in's tasks and drops its listeners. */
    void disablePlugin(Plugin plugin);
}
