/*
 * Starts the vault plugin on enable: it loads the config, opens the chosen storage, builds the
 * services that share it, wires up the command, the listener and the optional PlaceholderAPI hook,
 * then starts the repeating timers. Settings live in one volatile field and are handed to services
 * as this::settings, so a reload swaps a single object and each holder sees it on its next read. A
 * reload re-reads the config and restarts the timers, but keeps the storage, lanes and importers
 * built on enable. onDisable null-checks each part, because an enable that stopped early leaves
 * the later fields null.
 */
package com.zentelio.lite.cocovaults5;

import com.zentelio.lite.cocovaults5.codec.Codecs;
import com.zentelio.lite.cocovaults5.command.CvCommand;
import com.zentelio.lite.cocovaults5.config.ConfigFile;
import com.zentelio.lite.cocovaults5.config.Settings;
import com.zentelio.lite.cocovaults5.gui.Selector;
import com.zentelio.lite.cocovaults5.hook.PlaceholderHook;
import com.zentelio.lite.cocovaults5.importer.AxVaultsImporter;
import com.zentelio.lite.cocovaults5.importer.CocoVaults3Importer;
import com.zentelio.lite.cocovaults5.importer.EnderVaultsImporter;
import com.zentelio.lite.cocovaults5.importer.Importer;
import com.zentelio.lite.cocovaults5.libs.nbtapi.NBT;
import com.zentelio.lite.cocovaults5.maintenance.Maintenance;
import com.zentelio.lite.cocovaults5.storage.Storage;
import com.zentelio.lite.cocovaults5.storage.StorageType;
import com.zentelio.lite.cocovaults5.storage.Storages;
import com.zentelio.lite.cocovaults5.text.Messages;
import com.zentelio.lite.cocovaults5.text.Msg;
import com.zentelio.lite.cocovaults5.text.Placeholders;
import com.zentelio.lite.cocovaults5.util.AuditLog;
import com.zentelio.lite.cocovaults5.util.Lanes;
import com.zentelio.lite.cocovaults5.util.Libraries;
import com.zentelio.lite.cocovaults5.util.Logs;
import com.zentelio.lite.cocovaults5.util.Sounds;
import com.zentelio.lite.cocovaults5.util.Tasks;
import com.zentelio.lite.cocovaults5.vault.Blacklist;
import com.zentelio.lite.cocovaults5.vault.Locks;
import com.zentelio.lite.cocovaults5.vault.Perms;
import com.zentelio.lite.cocovaults5.vault.VaultListener;
import com.zentelio.lite.cocovaults5.vault.VaultService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** The plugin: creates every part on enable, joins them, and takes them down on disable. */
public final class CocoVaults extends JavaPlugin {

    private Logs logs;
    private Libraries libraries;
    /**
     * Volatile so that a reload's new object is seen by readers going through this::settings on
     * the IO lanes and async timers.
     */
    private volatile Settings settings;
    private Tasks tasks;
    private Lanes lanes;
    private Storage storage;
    private Locks locks;
    private Messages messages;
    private Perms perms;
    private Sounds sounds;
    private Blacklist blacklist;
    private AuditLog audit;
    private VaultService vaults;
    private Selector selector;
    private Maintenance maintenance;
    /**
     * LinkedHashMap keeps the importers in the order they are registered on enable.
     */
    private final Map<String, Importer> importers = new LinkedHashMap<>();
    /**
     * Kept so startTimers and onDisable can cancel them; without this, each reload would stack
     * another autosave timer.
     */
    private final List<BukkitTask> timers = new ArrayList<>();

    @Override
    public void onEnable() {
        // Created before the config is loaded, because both the config loader and its error path
        // log through it.
        logs = new Logs(getLogger());
        libraries = new Libraries(getDataFolder().toPath().resolve("libraries"));
        YamlConfiguration config;
        try {
            config = new ConfigFile(this, logs).load();
        } catch (Exception e) {
            logs.error("Could not load " + ConfigFile.NAME + ": " + e.getMessage(), e);
            Bukkit.getPluginManager().disablePlugin(this);
            // Returning here leaves every later field null, which is why onDisable checks each
            // one.
            return;
        }
        settings = Settings.from(config);
        // Settings.from yields a null storage type for a mode name it does not know, so this check
        // runs before anything uses the storage.
        if (settings.storage() == null) {
            logs.warn("Unknown Storage-Mode '" + config.getString("Plugin-Settings.Storage-Mode")
                    + "' in " + ConfigFile.NAME + ". Use one of: " + StorageType.names() + ". The plugin is disabled.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        tasks = new Tasks(this);
        lanes = new Lanes(settings.ioThreads());
        Codecs codecs = new Codecs(nbtAvailable());
        // use returns the name of the active item format, which the enable message prints.
        String format = codecs.use(settings.serialization());
        storage = Storages.create(settings.storage(), settings, getDataFolder().toPath(), libraries, logs);
        try {
            storage.open();
        } catch (Exception e) {
            logs.error("Could not open the " + settings.storage().display() + " storage. The plugin is disabled.", e);
            // Cleared so onDisable does not close a storage that never opened.
            storage = null;
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        locks = new Locks(lanes, logs);
        // Cross-server locking is set up only when the backend offers leases; otherwise
        // startTimers adds a heartbeat only if locks.enabled() says so.
        if (storage.leases() != null) {
            String server = settings.cross().serverName();
            // "auto" gives every start its own id, so a crashed start's locks are not mistaken for ours.
            locks.configure(storage.leases(), server.equalsIgnoreCase("auto") ? UUID.randomUUID().toString() : server,
                    settings.cross().timeoutMillis(), settings.cross().lockWaitSeconds());
            // Runs after configure, since it needs the lease store and this server's id.
            locks.clearStale();
        }

        messages = new Messages();
        perms = new Perms();
        sounds = new Sounds();
        blacklist = new Blacklist(logs);
        audit = new AuditLog(getDataFolder().toPath().resolve("audit"), logs);
        // Runs before the services are built, so perms, sounds, blacklist and audit already hold
        // their settings when the first command or event reaches them.
        configure(config);
        vaults = new VaultService(tasks, lanes, storage, codecs, locks, perms, messages, sounds, audit, logs,
                this::settings);
        selector = new Selector(vaults, perms, messages, sounds, logs, this::settings);
        maintenance = new Maintenance(this, vaults, lanes, tasks, messages, audit, logs, libraries, this::settings);
        for (Importer importer : List.of(new CocoVaults3Importer(getDataFolder().toPath()),
                new AxVaultsImporter(), new EnderVaultsImporter())) {
            // CvCommand looks importers up by the lower-case name.
            importers.put(importer.name().toLowerCase(Locale.ROOT), importer);
        }

        CvCommand command = new CvCommand(this);
        PluginCommand cv = getCommand("cv");
        cv.setExecutor(command);
        cv.setTabCompleter(command);

        // A no-op default, so the listener always receives a consumer even when PlaceholderAPI is
        // absent.
        Consumer<UUID> forget = player -> { };
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            PlaceholderHook hook = new PlaceholderHook(this);
            hook.register();
            forget = hook::forget;
        }
        Bukkit.getPluginManager().registerEvents(new VaultListener(vaults, selector, perms, blacklist, messages,
                sounds, tasks, this::settings, forget), this);
        // Started last, since the timers call into vaults, maintenance and locks.
        startTimers();
        logs.success("Enabled: " + storage.type().display() + " storage, " + format + " items.");
    }

    /** Hands the settings to the parts that take them; on enable and on every reload. */
    private void configure(YamlConfiguration config) {
        perms.configure(settings);
        sounds.configure(settings.sounds(), logs);
        blacklist.load(config);
        audit.configure(settings.audit().enabled(), settings.audit().ownerChanges(), settings.audit().keepDays());
    }

    private void startTimers() {
        // Cancelling first lets reload call this again without doubling any timer.
        timers.forEach(BukkitTask::cancel);
        timers.clear();
        // The same value serves as both the first delay and the period.
        long save = settings.autoSaveTicks();
        timers.add(tasks.timer(save, save, vaults::autoSave));
        if (settings.backups().enabled()) {
            // Minutes to ticks: 20 ticks a second.
            long backup = settings.backups().intervalMinutes() * 60 * 20;
            timers.add(tasks.timer(backup, backup, maintenance::scheduledBackup));
        }
        if (locks.enabled()) {
            long beat = settings.cross().heartbeatTicks();
            timers.add(tasks.asyncTimer(beat, beat, locks::heartbeat));
        }
    }

    /** NBT-API is bundled, but may not run on every server version. */
    private static boolean nbtAvailable() {
        try {
            // Creating one object exercises the bundled library; a RuntimeException or
            // LinkageError such as NoClassDefFoundError means it cannot run here, and Codecs is
            // then built with false.
            NBT.createNBTObject();
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Reads Settings.yml again; the storage type and IO threads take a restart. */
    public void reload(CommandSender sender) {
        try {
            YamlConfiguration config = new ConfigFile(this, logs).load();
            Settings fresh = Settings.from(config);
            if (fresh.storage() == null) {
                // Thrown into the catch below, so an unknown mode keeps the old settings in place
                // and the sender gets RELOAD_FAILED.
                throw new InvalidConfigurationException("unknown Storage-Mode '"
                        + config.getString("Plugin-Settings.Storage-Mode") + "' (use " + StorageType.names() + ")");
            }
            // Assigned only after every check has passed, so a failed reload changes nothing.
            settings = fresh;
            configure(config);
            // The serialization format is the one storage-related setting that takes effect
            // without a restart.
            vaults.codecs().use(fresh.serialization());
            startTimers();
            messages.send(sender, Msg.RELOADED);
        } catch (Exception e) {
            logs.warn("Reload failed: " + e.getMessage());
            messages.send(sender, Msg.RELOAD_FAILED, Placeholders.of("error", e.getMessage()));
        }
    }

    @Override
    public void onDisable() {
        // Timers stop first so no autosave or backup starts during shutdown. vaults.shutdown runs
        // before locks are released and before lanes stop.
        timers.forEach(BukkitTask::cancel);
        timers.clear();
        if (vaults != null) vaults.shutdown();
        if (locks != null) locks.releaseAllNow();
        if (lanes != null) {
            try {
                // Queued IO gets up to 10 seconds to finish before the storage it writes to is
                // closed.
                lanes.shutdown(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it; shutdown then
                // carries on and closes the rest.
                Thread.currentThread().interrupt();
            }
        }
        if (storage != null) storage.close();
        if (audit != null) audit.close();
        if (libraries != null) libraries.close();
    }

    public Messages messages() {
        return messages;
    }

    public Perms perms() {
        return perms;
    }

    public VaultService vaults() {
        return vaults;
    }

    public Selector selector() {
        return selector;
    }

    public Settings settings() {
        return settings;
    }

    public Maintenance maintenance() {
        return maintenance;
    }

    public AuditLog audit() {
        return audit;
    }

    public Logs logs() {
        return logs;
    }

    public Map<String, Importer> importers() {
        // Returns the live map, keyed by lower-case importer name, which is the form CvCommand
        // looks up.
        return importers;
    }
}
