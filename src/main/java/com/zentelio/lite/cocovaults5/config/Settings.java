/*
 * Turns a loaded configuration into an immutable tree of records, one per area of Settings.yml,
 * through the single entry point from. Most keys live under Plugin-Settings, permission nodes
 * under a top-level Permissions section, and GUI text under GUI-Strings. Missing keys fall back to
 * defaults written inline. Numbers are clamped here, so code that reads these records can rely on
 * the floors and ranges without checking again.
 */
package com.zentelio.lite.cocovaults5.config;

import com.zentelio.lite.cocovaults5.storage.StorageType;
import com.zentelio.lite.cocovaults5.storage.redis.RedisSettings;
import com.zentelio.lite.cocovaults5.storage.sql.SqlSettings;
import com.zentelio.lite.cocovaults5.util.Items;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Typed, validated view of Settings.yml.
 */
public record Settings(
    boolean debug,
    StorageType storage,
    boolean crossServer,
    String serialization,
    boolean reopenSelector,
    long cacheTtlSeconds,
    long autoSaveTicks,
    CrossServer cross,
    String sqliteFile,
    String h2File,
    String fileRoute,
    SqlSettings mysql,
    SqlSettings mariadb,
    RedisSettings redis,
    int ioThreads,
    Vaults vaults,
    Sounds sounds,
    Backups backups,
    Audit audit,
    Permissions permissions,
    Gui gui,
    boolean updateChecker
) {

    /**
     * The floors come from from: heartbeatTicks is at least 100, timeoutMillis at least 30000, and
     * lockWaitSeconds never negative.
     */
    public record CrossServer(String serverName, long heartbeatTicks, long timeoutMillis, int lockWaitSeconds) {
    }

    /**
     * defaultSize comes through clampSize. Disabled worlds are stored lowercase and blocked
     * gamemodes uppercase, so lookups must normalize their input the same way.
     */
    public record Vaults(
        int defaultSize,
        int defaultVaults,
        int opVaults,
        int maxNameLength,
        long openCooldownMillis,
        Set<String> disabledWorlds,
        Set<String> blockedGamemodes,
        boolean enderChestSelector
    ) {
    }

    /**
     * Sound names are passed through as written; nothing here checks that they exist.
     */
    public record Sounds(boolean enabled, String open, String close, String denied, String page) {
    }

    /**
     * intervalMinutes is at least 10 and keep is at least 1, so at least one backup is always
     * retained.
     */
    public record Backups(boolean enabled, long intervalMinutes, int keep) {
    }

    /**
     * keepDays is at least 1.
     */
    public record Audit(boolean enabled, boolean ownerChanges, int keepDays) {
    }

    /**
     * Read from the top-level Permissions section rather than Plugin-Settings, each with its own
     * default node.
     */
    public record Permissions(
        String open,
        String admin,
        String rename,
        String icon,
        String sort,
        String bypassBlacklist,
        String bypassRestrictions
    ) {
    }

    /**
     * perPage is held between 1 and 45. The lore lists are empty when their keys are absent.
     */
    public record Gui(
        String vaultTitle,
        String adminTitle,
        String selectorTitle,
        int perPage,
        String defaultIcon,
        String defaultName,
        List<String> lore,
        String dateFormat,
        Button previous,
        Button next,
        Button close,
        Button filler,
        boolean showLocked,
        Button locked,
        List<String> lockedLore
    ) {
    }

    /**
     * The filler and locked entries use slot -1 because they have no Slot key of their own.
     */
    public record Button(boolean enabled, String material, String name, int slot) {
    }

    /**
     * Nothing here throws for bad values: out-of-range numbers are clamped, and an unknown storage
     * mode becomes null.
     */
    public static Settings from(ConfigurationSection c) {
        String p = "Plugin-Settings.";
        // An unrecognized Storage-Mode becomes null rather than an error, so callers must check
        // storage before using it.
        StorageType storage = StorageType.parse(c.getString(p + "Storage-Mode", "JSON")).orElse(null);

        // Clamping examples: a TTL-Seconds of 30 becomes 60, an IO-Threads of 32 becomes 16 and 0
        // becomes 1. Serialization-Type " nbt " becomes "NBT".
        return new Settings(
            c.getBoolean(p + "Debug-Mode", false),
            storage,
            c.getBoolean(p + "Cross-Server", false),
            c.getString(p + "Serialization-Type", "NBT").trim().toUpperCase(Locale.ROOT),
            c.getBoolean(p + "GUI-Behavior.Reopen-Selector-After-Close", true),
            Math.max(60, c.getLong(p + "Cache-Settings.TTL-Seconds", 1800)),
            Math.max(200, c.getLong(p + "Cache-Settings.Auto-Save-Interval", 2400)),
            new CrossServer(
                c.getString(p + "Cross-Server-Settings.Server-Name", "auto"),
                Math.max(100, c.getLong(p + "Cross-Server-Settings.Heartbeat-Interval", 400)),
                Math.max(30_000, c.getLong(p + "Cross-Server-Settings.Heartbeat-Timeout", 60_000)),
                Math.max(0, c.getInt(p + "Cross-Server-Settings.Lock-Wait-Seconds", 5))
            ),
            c.getString(p + "SQLite-Name", "storage/data.db"),
            c.getString(p + "H2-Name", "storage/data"),
            c.getString(p + "JSONYAML-Route", "storage/"),
            sql(c, p + "MySQL-Driver.", "useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true"),
            sql(c, p + "MariaDB-Driver.", "useUnicode=true&characterEncoding=utf8"),
            new RedisSettings(
                c.getString(p + "Redis-Driver.Host", "127.0.0.1"),
                c.getInt(p + "Redis-Driver.Port", 6379),
                c.getString(p + "Redis-Driver.User", ""),
                c.getString(p + "Redis-Driver.Password", ""),
                c.getInt(p + "Redis-Driver.Database", 0),
                c.getInt(p + "Redis-Driver.Pool-Size", 10),
                c.getInt(p + "Redis-Driver.Timeout", 2000),
                c.getBoolean(p + "Redis-Driver.SSL", false),
                c.getString(p + "Redis-Driver.Key-Prefix", "")
            ),
            Math.max(1, Math.min(16, c.getInt(p + "IO-Threads", 4))),
            new Vaults(
                clampSize(c.getInt(p + "Vault-Settings.Default-Size", 27)),
                Math.max(0, c.getInt(p + "Vault-Settings.Default-Vaults", 0)),
                Math.max(1, c.getInt(p + "Vault-Settings.Op-Vaults", 999)),
                Math.max(1, c.getInt(p + "Vault-Settings.Max-Name-Length", 100)),
                Math.max(0, c.getLong(p + "Vault-Settings.Open-Cooldown", 500)),
                lower(c.getStringList(p + "Vault-Settings.Disabled-Worlds")),
                upper(c.getStringList(p + "Vault-Settings.Blocked-Gamemodes")),
                c.getBoolean(p + "Vault-Settings.Ender-Chest-Opens-Selector", false)
            ),
            new Sounds(
                c.getBoolean(p + "Sounds.Enabled", true),
                c.getString(p + "Sounds.Open", "block.chest.open"),
                c.getString(p + "Sounds.Close", "block.chest.close"),
                c.getString(p + "Sounds.Denied", "entity.villager.no"),
                c.getString(p + "Sounds.Page", "ui.button.click")
            ),
            new Backups(
                c.getBoolean(p + "Backups.Enabled", true),
                Math.max(10, c.getLong(p + "Backups.Interval-Minutes", 720)),
                Math.max(1, c.getInt(p + "Backups.Keep", 7))
            ),
            new Audit(
                c.getBoolean(p + "Audit-Log.Enabled", true),
                c.getBoolean(p + "Audit-Log.Log-Owner-Changes", false),
                Math.max(1, c.getInt(p + "Audit-Log.Keep-Days", 30))
            ),
            new Permissions(
                c.getString("Permissions.Open-Vault", "cocovaults.open"),
                c.getString("Permissions.Admin-Commands", "cocovaults.admin"),
                c.getString("Permissions.Rename-Vault", "cocovaults.rename"),
                c.getString("Permissions.Change-Icon", "cocovaults.icon"),
                c.getString("Permissions.Sort-Vault", "cocovaults.sort"),
                c.getString("Permissions.Bypass-Blacklist", "cocovaults.bypass.blacklist"),
                c.getString("Permissions.Bypass-Restrictions", "cocovaults.bypass.restrictions")
            ),
            gui(c),
            c.getBoolean(p + "Update-Checker", true)
        );
    }

    /**
     * Shared by MySQL and MariaDB, which differ only in their default Properties, so both default
     * to port 3306 and database CocoVaults.
     */
    private static SqlSettings sql(ConfigurationSection c, String p, String defaultProperties) {
        return new SqlSettings(
            c.getString(p + "Host", "127.0.0.1"),
            c.getInt(p + "Port", 3306),
            c.getString(p + "Database", "CocoVaults"),
            c.getString(p + "User", "root"),
            c.getString(p + "Password", ""),
            c.getInt(p + "Pool-Size", 10),
            c.getLong(p + "Max-Lifetime", 1_800_000),
            c.getLong(p + "Connection-Timeout", 30_000),
            c.getString(p + "Table-Prefix", ""),
            c.getString(p + "Properties", defaultProperties)
        );
    }

    /**
     * g is the GUI-Strings prefix and s its Selector-Settings subsection. Navigation buttons sit
     * under GUI-Strings.Navigation with default slots 48, 50 and 49, while filler and locked
     * entries sit under the selector.
     */
    private static Gui gui(ConfigurationSection c) {
        String g = "GUI-Strings.";
        String s = g + "Selector-Settings.";
        return new Gui(
            c.getString(g + "Vault-Title", "Vault #{vault}"),
            c.getString(g + "Admin-Vault-Title", "<dark_red>[ADMIN] <yellow>{player} <gray>- Vault #{vault}"),
            c.getString(g + "Selector-Title", "<black>CocoVaults <yellow>- <black>Page {page}"),
            Math.max(1, Math.min(45, c.getInt(s + "Vaults-Per-Page", 45))),
            c.getString(s + "Default-Vault-Icon", "CHEST"),
            c.getString(s + "Default-Vault-Name", "<yellow>Vault #{vault}"),
            c.getStringList(g + "Vault-Item-Lore"),
            c.getString(s + "Date-Format", "dd/MM/yyyy HH:mm"),
            button(c, g + "Navigation.Previous-Page", "ARROW", "<red>« Previous Page", 48),
            button(c, g + "Navigation.Next-Page", "ARROW", "<green>Next Page »", 50),
            button(c, g + "Navigation.Close", "BARRIER", "<red>Close", 49),
            new Button(c.getBoolean(s + "Filler.Enabled", false), c.getString(s + "Filler.Material", "BLACK_STAINED_GLASS_PANE"), c.getString(s + "Filler.Name", " "), -1),
            c.getBoolean(s + "Show-Locked-Vaults", false),
            new Button(true, c.getString(s + "Locked-Vault.Material", "GRAY_STAINED_GLASS_PANE"), c.getString(s + "Locked-Vault.Name", "<red>Vault #{vault} <gray>(locked)"), -1),
            c.getStringList(s + "Locked-Vault.Lore")
        );
    }

    /**
     * The result is always enabled; only buttons built here read a configurable Slot.
     */
    private static Button button(ConfigurationSection c, String path, String material, String name, int slot) {
        return new Button(
            true,
            c.getString(path + ".Material", material),
            c.getString(path + ".Name", name),
            c.getInt(path + ".Slot", slot)
        );
    }

    /**
     * The size is rounded down to a multiple of 9, then capped by Items.MAX_SIZE and floored at 9.
     * For example, 30 becomes 27, 5 becomes 9, and -5 also becomes 9 because -5 - (-5) is 0.
     */
    private static int clampSize(int size) {
        return Math.max(9, Math.min(Items.MAX_SIZE, size - (size % 9)));
    }

    /**
     * Values are trimmed and lowercased, so entries that differ only in case or spacing collapse
     * into one. The set is unmodifiable and empty for an empty list.
     */
    private static Set<String> lower(List<String> values) {
        return values.stream().map(v -> v.trim().toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Values are trimmed and uppercased, for example " creative" becomes "CREATIVE"; the set is
     * unmodifiable.
     */
    private static Set<String> upper(List<String> values) {
        return values.stream().map(v -> v.trim().toUpperCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
    }
}
