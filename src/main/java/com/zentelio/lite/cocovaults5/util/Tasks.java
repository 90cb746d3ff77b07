/*
 * Wraps the Bukkit scheduler for this plugin. sync runs inline on the main thread and otherwise
 * queues the task for the next tick. sync, later and async skip scheduling once the plugin is
 * disabled, so their tasks are dropped and later returns null.
 */
package com.zentelio.lite.cocovaults5.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Small Bukkit scheduler wrapper. */
public final class Tasks {
    private final Plugin plugin;

    public Tasks(Plugin plugin) {
        this.plugin = plugin;
    }

    public void sync(Runnable task) {
        // Running inline keeps the task on the current tick instead of a tick later.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public BukkitTask later(long ticks, Runnable task) {
        return plugin.isEnabled() ? Bukkit.getScheduler().runTaskLater(plugin, task, ticks) : null;
    }

    public BukkitTask timer(long delay, long period, Runnable task) {
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
    }

    public BukkitTask asyncTimer(long delay, long period, Runnable task) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period);
    }

    public void async(Runnable task) {
        if (plugin.isEnabled()) Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }
}
