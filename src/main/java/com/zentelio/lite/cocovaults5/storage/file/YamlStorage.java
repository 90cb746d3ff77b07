/*
 * Stores a vault as YAML through Bukkit's YamlConfiguration, using the same keys and defaults as
 * the JSON format. Malformed text makes loadFromString throw, and FileStorage.read wraps that
 * failure.
 */
package com.zentelio.lite.cocovaults5.storage.file;

import com.zentelio.lite.cocovaults5.storage.StorageType;
import com.zentelio.lite.cocovaults5.storage.VaultRecord;
import com.zentelio.lite.cocovaults5.util.Items;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlStorage extends FileStorage {
    public YamlStorage(Path root) {
        super(root, "yml");
    }

    @Override
    public StorageType type() {
        return StorageType.YAML;
    }

    @Override
    protected VaultRecord decode(UUID owner, int number, String text, long fileTime) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        // The isString checks take only string values for the name and icon; a missing key or a
        // value of any other type gives null.
        return new VaultRecord(owner, number,
            yaml.getInt("size", Items.MAX_SIZE),
            yaml.getString("data", ""),
            yaml.isString("custom_name") ? yaml.getString("custom_name") : null,
            yaml.isString("custom_icon") ? yaml.getString("custom_icon") : null,
            yaml.getLong("last_modified", fileTime),
            yaml.getInt("item_count", -1),
            yaml.getLong("version", 0L));
    }

    @Override
    protected String encode(VaultRecord record) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("player_uuid", record.owner().toString());
        yaml.set("vault_id", record.number());
        yaml.set("size", record.size());
        yaml.set("data", record.data() == null ? "" : record.data());
        yaml.set("last_modified", record.lastModified());
        // Setting null removes the key in YamlConfiguration, so a record with no name or icon
        // writes no such entry.
        yaml.set("custom_name", record.name());
        yaml.set("custom_icon", record.icon());
        yaml.set("item_count", record.itemCount());
        yaml.set("version", record.version());
        return yaml.saveToString();
    }
}
