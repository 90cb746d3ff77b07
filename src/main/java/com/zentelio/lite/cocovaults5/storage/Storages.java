/*
 * Maps a configured StorageType to an unopened backend, resolving its location against the data
 * directory: both file formats share the configured file route, while H2 gets its own file plus
 * the library loader and a warning callback.
 */
package com.zentelio.lite.cocovaults5.storage;

import com.zentelio.lite.cocovaults5.config.Settings;
import com.zentelio.lite.cocovaults5.storage.file.JsonStorage;
import com.zentelio.lite.cocovaults5.storage.file.YamlStorage;
import com.zentelio.lite.cocovaults5.storage.sql.SqlStorage;
import com.zentelio.lite.cocovaults5.util.Libraries;
import com.zentelio.lite.cocovaults5.util.Logs;

import java.nio.file.Path;

public final class Storages {
    private Storages() {
    }

    /** Builds an unopened Storage; the caller owns {@link Storage#open()} and {@link Storage#close()}. */
    public static Storage create(StorageType type, Settings settings, Path dataDir, Libraries libraries, Logs logs) {
        // The switch expression has no default, so a new StorageType constant fails to compile
        // here until it is mapped.
        return switch (type) {
            case YAML -> new YamlStorage(dataDir.resolve(settings.fileRoute()));
            case JSON -> new JsonStorage(dataDir.resolve(settings.fileRoute()));
            case H2 -> SqlStorage.h2(dataDir.resolve(settings.h2File()), libraries, logs::warn);
        };
    }
}
