// Stand-in for the Bukkit API: a configuration read from and written to YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends MemorySection {

    public YamlConfiguration() {
    }

    /** Replaces the contents; broken YAML or a root that is not a map leaves them unchanged. */
    public void loadFromString(String text) throws InvalidConfigurationException {
        LoaderOptions options = new LoaderOptions();
        // Vault files carry long Base64 payloads; the default 3 MB limit could refuse a full one.
        options.setCodePointLimit(Integer.MAX_VALUE);
        Object root;
        try {
            root = new Yaml(options).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("The top level is not a map");
        }
        map.clear();
        if (root != null) fill(this, (Map<?, ?>) root);
    }

    /** Keys such as "0:" load as numbers; sections are keyed by their text, as paths are. */
    private static void fill(MemorySection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) fill((MemorySection) section.createSection(key), child);
            else section.set(key, entry.getValue());
        }
    }

    /** Block style, long strings on one line; "" for an empty configuration. */
    public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        return new Yaml(options).dump(plain(this));
    }

    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            values.put(key, value instanceof MemorySection child ? plain(child) : value);
        }
        return values;
    }

    /** An empty configuration when the file cannot be read or parsed. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            // Callers treat an unreadable file like an empty one, so the error is not raised.
        }
        return config;
    }
}
