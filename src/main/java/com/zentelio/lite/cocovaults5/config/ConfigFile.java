/*
 * Decides at each load whether Settings.yml is created from the jar template, replaced, used
 * untouched or merged, and returns the parsed YamlConfiguration. The load method drives the whole
 * flow. The template method supplies the default text with the current versions filled in, and
 * parse turns any text into YAML. The backup and unique methods choose file names that never
 * overwrite an earlier copy. Every path that writes the file parses the same text it writes, so
 * the returned configuration matches what is on disk.
 */
package com.zentelio.lite.cocovaults5.config;

import com.zentelio.lite.cocovaults5.util.AtomicFiles;
import com.zentelio.lite.cocovaults5.util.Logs;
import com.zentelio.lite.cocovaults5.util.Versions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads {@code Settings.yml}, updating it in place when the config version or
 * plugin version changed or default keys are missing: the old file is copied to
 * {@code old-configs/} in the plugin's data folder and the new defaults are
 * merged with the user's values.
 *
 * Recognized CocoVaults 3 configurations are never merged: they are moved whole
 * to {@code Settings-v3.yml} and a fresh defaults file takes their place, with a
 * pointer to {@code /cv admin import}.
 */
public final class ConfigFile {

    public static final String NAME = "Settings.yml";
    /**
     * Schema version stamped into the template and compared against the file's Config-Version; any
     * other value counts as outdated and triggers a backup and merge.
     */
    public static final String CONFIG_VERSION = "5.0.0";

    private final JavaPlugin plugin;
    private final Logs logs;

    public ConfigFile(JavaPlugin plugin, Logs logs) {
        this.plugin = plugin;
        this.logs = logs;
    }

    /**
     * The order of checks matters: missing file, syntax error, 3.x file, newer file, up to date,
     * then merge. For example, with Config-Version 4.2.0 that Versions.compare ranks below 5.0.0,
     * outdated is true and a copy named Settings-4.2.0-<stamp>.yml goes to old-configs before the
     * merge.
     */
    public YamlConfiguration load() throws IOException, InvalidConfigurationException {
        Path file = plugin.getDataFolder().toPath().resolve(NAME);
        String jarVersion = plugin.getDescription().getVersion();
        String template = template(jarVersion);

        if (!Files.exists(file)) {
            AtomicFiles.write(file, template);
            logs.success(NAME + " created.");
            return parse(template);
        }

        String text = Files.readString(file, StandardCharsets.UTF_8);
        YamlConfiguration user;
        try {
            user = parse(text);
        } catch (InvalidConfigurationException e) {
            throw new InvalidConfigurationException(NAME + " has a syntax error. Fix it (or delete it to get a fresh one) and restart."
                + " CocoVaults will not start with a broken configuration. Details: " + e.getMessage(), e);
        }

        // A missing key yields an empty string, so the startsWith and isEmpty checks below need no
        // null handling.
        String configVersion = user.getString("Config-Version", "");

        // This test runs before the newer-version test, so a 3.x file is never merged. Because
        // unique picks a free name, earlier Settings-v3 copies are kept.
        if (configVersion.startsWith("3.")) {
            Path old = unique(file.resolveSibling("Settings-v3.yml"));
            Files.move(file, old, StandardCopyOption.REPLACE_EXISTING);
            AtomicFiles.write(file, template);
            logs.warn("CocoVaults 3 configuration detected. It was kept as " + old.getFileName()
                + " and a new " + NAME + " was created. Run /cv admin import CocoVaults3 to bring the old vaults over.");
            return parse(template);
        }

        // An empty version skips this test and reaches the merge, with a backup named after
        // "unknown".
        if (!configVersion.isEmpty() && Versions.compare(configVersion, CONFIG_VERSION) > 0) {
            logs.warn(NAME + " was written by a newer CocoVaults (" + configVersion + "); it is used as is.");
            return user;
        }

        YamlConfiguration defaults = parse(template);
        // A missing Plugin-Version gives null, and equals(null) is false, so that file also counts
        // as outdated.
        boolean outdated = !CONFIG_VERSION.equals(configVersion) || !jarVersion.equals(user.getString("Plugin-Version"));
        // Only leaf keys are checked; a missing section already shows up as its missing leaves.
        boolean missing = defaults.getKeys(true).stream()
            .anyMatch(key -> !defaults.isConfigurationSection(key) && !user.contains(key));

        if (!outdated && !missing) {
            return user;
        }

        // The copy is taken before the write below, so the user's original text survives the
        // overwrite.
        Path backup = backup(file, configVersion.isEmpty() ? "unknown" : configVersion);
        String merged = YamlUpdater.merge(template, user, Set.of("Config-Version", "Plugin-Version"));
        // Parsing happens before writing: if the merged text is invalid, the exception leaves the
        // file on disk as it was.
        YamlConfiguration result = parse(merged);
        AtomicFiles.write(file, merged);
        logs.success(NAME + " updated to config " + CONFIG_VERSION
            + " keeping your values (backup: old-configs/" + backup.getFileName() + ").");
        return result;
    }

    /**
     * Placeholders are replaced in the raw text before parsing, so created, replaced and merged
     * files all carry the current plugin and config versions.
     */
    private String template(String jarVersion) throws IOException {
        try (InputStream in = plugin.getResource(NAME)) {
            if (in == null) {
                throw new IOException(NAME + " is missing from the plugin jar");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .replace("@plugin_version@", jarVersion)
                .replace("@config_version@", CONFIG_VERSION);
        }
    }

    private static YamlConfiguration parse(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return yaml;
    }

    private Path backup(Path file, String version) throws IOException {
        Path dir = plugin.getDataFolder().toPath().resolve("old-configs");
        Files.createDirectories(dir);
        // The stamp has second precision; two updates in the same second are separated by unique's
        // numeric suffix.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        Path target = unique(dir.resolve("Settings-" + version + "-" + stamp + ".yml"));
        Files.copy(file, target);
        return target;
    }

    /**
     * If Settings-v3.yml exists, this tries Settings-v3-2.yml, then -3, and so on. Every caller
     * passes a name ending in .yml, so dot is never -1.
     */
    private static Path unique(Path path) {
        if (!Files.exists(path)) {
            return path;
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        for (int i = 2; ; i++) {
            Path candidate = path.resolveSibling(name.substring(0, dot) + "-" + i + name.substring(dot));
            if (!Files.exists(candidate)) {
                return candidate;
            }
        }
    }
}
