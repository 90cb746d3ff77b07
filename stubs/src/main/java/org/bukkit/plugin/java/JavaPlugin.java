// Stand-in for the Bukkit API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.Server;

public abstract class JavaPlugin implements Plugin {

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private volatile boolean enabled;

    protected JavaPlugin() {
        // As with the real loader, the plug-in learns who it is from the server creating it.
        server = Server.current();
        Server.Setup setup = Server.setup();
        description = setup.description();
        dataFolder = setup.dataFolder();
        logger = server.logger();
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** The flag changes before onEnable/onDisable runs, as on a real server. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** A file of the plug-in's jar, or null. */
    public final InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** A command of this plug-in's plugin.yml, or null. */
    public final PluginCommand getCommand(String name) {
        return server.command(name, this);
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
