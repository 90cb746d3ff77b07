// Stand-in for EnderVaults: only what CocoVaults' EnderVaults importer reaches by reflection.
package com.github.dig.endervaults.bukkit;

import com.github.dig.endervaults.api.EnderVaultsPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Seedable;

public final class EVBukkitPlugin extends JavaPlugin implements EnderVaultsPlugin, Seedable {

    /** One vault; its metadata holds the vault number under "order". */
    public static final class Vault {
        private final Inventory inventory;
        private final Map<String, Object> metadata;

        Vault(Inventory inventory, Map<String, Object> metadata) {
            this.inventory = inventory;
            this.metadata = metadata;
        }

        public Inventory getInventory() {
            return inventory;
        }

        public Map<String, Object> getMetadata() {
            return metadata;
        }
    }

    /** Every owner's vaults by number; the console seeds while an import may read. */
    public static final class Storage {
        private final Map<UUID, Map<Integer, Vault>> vaults = new ConcurrentHashMap<>();

        public List<Vault> load(UUID owner) {
            return new ArrayList<>(vaults.getOrDefault(owner, Map.of()).values());
        }

        public Set<UUID> owners() {
            return vaults.keySet();
        }
    }

    private final Storage storage = new Storage();

    public Storage getDataStorage() {
        return storage;
    }

    @Override
    public void seed(UUID owner, int number, ItemStack item) {
        Inventory inventory = Bukkit.createInventory(null, 54, "Vault " + number);
        inventory.setItem(0, item);
        // Vaults live only in this in-memory map and are lost when the server stops, whereas
        // EnderVaults itself saves them to its configured storage.
        storage.vaults.computeIfAbsent(owner, key -> new ConcurrentHashMap<>())
                .put(number, new Vault(inventory, Map.of("order", number)));
    }
}
