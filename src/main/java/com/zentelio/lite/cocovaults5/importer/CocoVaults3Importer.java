/*
 * Reads per-player vault files from a data folder and passes their encoded inventory strings to
 * the import context. run first checks the storage mode in Settings-v3.yml. It then reads every
 * .json or .yml file in vaults/ whose base name is a UUID. Vault indexes in the files are
 * zero-based and are written as index + 1. Failures are reported per file or per vault, and the
 * import carries on.
 */
package com.zentelio.lite.cocovaults5.importer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Imports CocoVaults 3's per-player JSON/YAML inventory files. */
public final class CocoVaults3Importer implements Importer {

    private final Path folder;

    public CocoVaults3Importer(Path dataFolder) {
        this.folder = dataFolder;
    }

    @Override
    public String name() {
        return "CocoVaults3";
    }

    @Override
    public boolean available() {
        return Files.isDirectory(folder.resolve("vaults"));
    }

    @Override
    public void run(ImportContext context, String option) throws Exception {
        Path settings = folder.resolve("Settings-v3.yml");
        // Without the settings file, the mode check is skipped and the files are read anyway. When
        // the key is absent, the mode defaults to JSON.
        if (Files.exists(settings)) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(settings.toFile());
            String mode = config.getString("Storage-Mode.Mode", "JSON").toUpperCase(Locale.ROOT);
            if (!mode.equals("JSON") && !mode.equals("YAML")) {
                throw new IllegalStateException("CocoVaults 3 used " + mode
                        + "; CocoVaults Lite can only import JSON/YAML data");
            }
        }

        if (!Files.isDirectory(folder.resolve("vaults"))) {
            throw new IllegalStateException("No CocoVaults 3 vaults/ folder found");
        }

        // listFiles returns null when the folder cannot be read, which ends the import with
        // nothing written.
        File[] files = folder.resolve("vaults").toFile().listFiles((dir, name) ->
                name.endsWith(".json") || name.endsWith(".yml"));
        if (files == null) {
            return;
        }

        for (File file : files) {
            String fileName = file.getName();
            UUID owner;
            try {
                // The name before the last dot must parse as a UUID; any other file is skipped
                // without being reported.
                owner = UUID.fromString(fileName.substring(0, fileName.lastIndexOf('.')));
            } catch (IllegalArgumentException e) {
                continue;
            }

            try {
                if (fileName.endsWith(".json")) {
                    // Expects a top-level vaults object whose keys are indexes and whose values
                    // are objects holding an inventory string. A value that is not an object
                    // throws, and the rest of this file is then failed as a whole.
                    JsonObject root = JsonParser.parseString(
                            Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
                    if (!root.has("vaults")) {
                        continue;
                    }
                    for (Map.Entry<String, JsonElement> entry
                            : root.getAsJsonObject("vaults").entrySet()) {
                        JsonElement encoded = entry.getValue().getAsJsonObject().get("inventory");
                        // Missing or JSON-null inventories are skipped.
                        if (encoded != null && !encoded.isJsonNull()) {
                            write(context, owner, entry.getKey(), encoded.getAsString());
                        }
                    }
                } else {
                    YamlConfiguration root = YamlConfiguration.loadConfiguration(file);
                    // YAML files use the same layout, read as vaults.<index>.inventory. Blank
                    // strings are skipped.
                    ConfigurationSection vaults = root.getConfigurationSection("vaults");
                    if (vaults == null) {
                        continue;
                    }
                    for (String index : vaults.getKeys(false)) {
                        String encoded = vaults.getString(index + ".inventory");
                        if (encoded != null && !encoded.isBlank()) {
                            write(context, owner, index, encoded);
                        }
                    }
                }
            } catch (Exception e) {
                // Any read or parse error marks the whole file as failed, by file name.
                context.fail(fileName, e);
            }
        }
    }

    private void write(ImportContext context, UUID owner, String index, String encoded) {
        try {
            // The index is trimmed and shifted by one, so "0" becomes vault 1. A non-numeric index
            // fails only that vault.
            context.writeEncoded(owner, Integer.parseInt(index.trim()) + 1, encoded);
        } catch (Exception e) {
            context.fail(owner + " vault " + index, e);
        }
    }
}
