/*
 * Copies vaults out of another loaded plugin by calling into its data storage through reflection.
 * run asks the storage to load each owner's list of vault objects. For each vault it reads the
 * inventory and the "order" metadata, then writes the contents under that number. owners discovers
 * the owners by trying several sources in turn. Errors are reported per owner or per vault without
 * stopping the import.
 */
package com.zentelio.lite.cocovaults5.importer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/** Imports EnderVaults by reflecting into its data storage. */
public final class EnderVaultsImporter implements Importer {

    @Override
    public String name() {
        return "EnderVaults";
    }

    @Override
    public boolean available() {
        // Available only when the plugin is loaded and its API class can be found.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("EnderVaults");
        try {
            Class.forName("com.github.dig.endervaults.api.EnderVaultsPlugin");
            return plugin != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void run(ImportContext context, String option) throws Exception {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("EnderVaults");
        if (plugin == null) {
            throw new IllegalStateException("EnderVaults is not installed");
        }

        Object storage = plugin.getClass().getMethod("getDataStorage").invoke(plugin);
        Method load = storage.getClass().getMethod("load", UUID.class);
        // setAccessible lets the reflected call go through even if the storage's class is not
        // accessible from this package.
        load.setAccessible(true);

        for (UUID owner : owners(storage, plugin)) {
            List<?> vaults;
            try {
                vaults = (List<?>) load.invoke(storage, owner);
            } catch (Exception e) {
                context.fail("vaults of " + owner, e);
                continue;
            }
            // A null list is treated as no vaults for that owner.
            if (vaults == null) {
                continue;
            }

            // A vault without a positive order is numbered one after the previous vault, so orders
            // missing, 5, missing give vaults 1, 5 and 6. The counter also advances for a vault
            // whose inventory is null, but not when reading the vault throws.
            int fallback = 1;
            for (Object vault : vaults) {
                try {
                    Inventory inventory =
                            (Inventory) vault.getClass().getMethod("getInventory").invoke(vault);
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> metadata =
                            (Map<Object, Object>) vault.getClass().getMethod("getMetadata").invoke(vault);
                    Object order = metadata == null ? null : metadata.get("order");
                    int number = order instanceof Number n && n.intValue() > 0 ? n.intValue() : fallback;
                    fallback = number + 1;
                    if (inventory != null) {
                        context.write(owner, number, inventory.getContents(), null);
                    }
                } catch (Exception e) {
                    context.fail("a vault of " + owner, e);
                }
            }
        }
    }

    /**
     * Tries three sources in turn and returns the first that yields any owner. First it calls each
     * public no-argument method of the storage that returns a Collection or Map. From the elements
     * or map keys it takes UUIDs and 36-character strings, and it stops after the first method
     * that produced any; getMethods has no defined order. A method that throws is skipped, but
     * values it added before the throw are kept. Next it parses file names in the plugin's data
     * folder, with .yml and .json removed. As a last resort it uses every offline player known to
     * the server.
     */
    private static Set<UUID> owners(Object storage, Plugin plugin) {
        // Keeps insertion order and drops duplicates, so each owner is loaded once.
        Set<UUID> owners = new LinkedHashSet<>();
        for (Method method : storage.getClass().getMethods()) {
            if (method.getParameterCount() != 0
                    || !(Collection.class.isAssignableFrom(method.getReturnType())
                    || Map.class.isAssignableFrom(method.getReturnType()))) {
                continue;
            }
            try {
                Object result = method.invoke(storage);
                Iterable<?> values = result instanceof Map<?, ?> map ? map.keySet() : (Iterable<?>) result;
                for (Object value : values) {
                    if (value instanceof UUID uuid) {
                        owners.add(uuid);
                    } else if (value instanceof String text && text.length() == 36) {
                        owners.add(UUID.fromString(text));
                    }
                }
            } catch (Exception ignored) {
            }
            if (!owners.isEmpty()) {
                return owners;
            }
        }

        File data = new File(plugin.getDataFolder(), "data");
        String[] names = data.list();
        if (names != null) {
            for (String name : names) {
                try {
                    owners.add(UUID.fromString(name.replace(".yml", "").replace(".json", "")));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        if (owners.isEmpty()) {
            for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
                owners.add(player.getUniqueId());
            }
        }
        return owners;
    }
}
