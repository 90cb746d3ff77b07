/*
 * Stores a vault as a pretty-printed JSON object with fixed keys, and decode reads the same keys
 * back, with defaults for absent or null ones. player_uuid and vault_id are written, but decode
 * takes the owner and number from the file path instead.
 */
package com.zentelio.lite.cocovaults5.storage.file;

import com.zentelio.lite.cocovaults5.storage.StorageType;
import com.zentelio.lite.cocovaults5.storage.VaultRecord;
import com.zentelio.lite.cocovaults5.util.Items;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.UUID;

public final class JsonStorage extends FileStorage {
    private static final Gson GSON =
        new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public JsonStorage(Path root) {
        super(root, "json");
    }

    @Override
    public StorageType type() {
        return StorageType.JSON;
    }

    @Override
    protected VaultRecord decode(UUID owner, int number, String text, long fileTime) {
        // A top-level value that is not an object throws here, and FileStorage.read wraps that in
        // an IOException.
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        // Absent keys fall back to MAX_SIZE, empty data, item count -1, version 0 and the file
        // time, so a file holding only {"data":"x"} decodes as version 0.
        return new VaultRecord(owner, number,
            intOf(root, "size", Items.MAX_SIZE),
            string(root, "data", ""),
            string(root, "custom_name", null),
            string(root, "custom_icon", null),
            root.has("last_modified") ? root.get("last_modified").getAsLong() : fileTime,
            intOf(root, "item_count", -1),
            root.has("version") ? root.get("version").getAsLong() : 0L);
    }

    @Override
    protected String encode(VaultRecord record) {
        JsonObject root = new JsonObject();
        root.addProperty("player_uuid", record.owner().toString());
        root.addProperty("vault_id", record.number());
        root.addProperty("size", record.size());
        // Null data is stored as "", so it decodes as an empty string, not null.
        root.addProperty("data", record.data() == null ? "" : record.data());
        root.addProperty("last_modified", record.lastModified());
        // A null name or icon is left out, and string() turns the absent key back into null.
        if (record.name() != null) {
            root.addProperty("custom_name", record.name());
        }
        if (record.icon() != null) {
            root.addProperty("custom_icon", record.icon());
        }
        root.addProperty("item_count", record.itemCount());
        root.addProperty("version", record.version());
        return GSON.toJson(root);
    }

    private static String string(JsonObject root, String key, String absent) {
        JsonElement element = root.get(key);
        // An explicit JSON null counts the same as a missing key.
        return element == null || element.isJsonNull() ? absent : element.getAsString();
    }

    private static int intOf(JsonObject root, String key, int absent) {
        JsonElement element = root.get(key);
        return element == null || element.isJsonNull() ? absent : element.getAsInt();
    }
}
