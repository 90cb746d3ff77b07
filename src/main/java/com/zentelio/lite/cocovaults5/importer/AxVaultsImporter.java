/*
 * Copies vaults out of another plugin's SQL table by reaching its live database object through
 * reflection. run gets a JDBC connection and selects every row of axvaults_data ordered by uuid.
 * It decodes each row's storage bytes into an item array and writes it under the row's id as the
 * vault number. Decoding uses a reflected deserializer when one of the known classes is found,
 * otherwise a Bukkit object stream. A row that fails is reported through context.fail, and the
 * remaining rows continue.
 */
package com.zentelio.lite.cocovaults5.importer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

/** Imports AxVaults by walking the SQL table directly. */
public final class AxVaultsImporter implements Importer {

    @Override
    public String name() {
        return "AxVaults";
    }

    @Override
    public boolean available() {
        // Requires both that the plugin is loaded and that its main class can be loaded from here.
        return Bukkit.getPluginManager().getPlugin("AxVaults") != null
                && present("com.artillexstudios.axvaults.AxVaults");
    }

    @Override
    public void run(ImportContext context, String option) throws Exception {
        Class<?> plugin = Class.forName("com.artillexstudios.axvaults.AxVaults");
        // getDatabase is called as a static method, hence the null target.
        Object database = plugin.getMethod("getDatabase").invoke(null);
        Object holder = connection(database);

        // The field holds either a Connection itself or an object that exposes getConnection.
        Connection connection = holder instanceof Connection real
                ? real
                : (Connection) holder.getClass().getMethod("getConnection").invoke(holder);

        Method deserialize = serializer();
        // The deserializer's class is instantiated once, through its public no-argument
        // constructor, and reused for every row.
        Object instance = deserialize == null ? null : deserialize.getDeclaringClass().getConstructor().newInstance();

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM axvaults_data ORDER BY uuid ASC");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                int order = rs.getInt("id");
                String uuid = rs.getString("uuid");
                try {
                    ItemStack[] items;
                    if (deserialize != null) {
                        items = (ItemStack[]) deserialize.invoke(instance, rs.getBytes("storage"));
                    } else {
                        try (BukkitObjectInputStream in =
                                     new BukkitObjectInputStream(rs.getBinaryStream("storage"))) {
                            items = (ItemStack[]) in.readObject();
                        }
                    }
                    context.write(UUID.fromString(uuid), order, items, null);
                } catch (Exception e) {
                    context.fail(uuid + " vault " + order, e);
                }
            }
        } finally {
            // Only a connection obtained through getConnection is closed. A Connection read
            // directly from the field stays open for the plugin that owns it.
            if (!(holder instanceof Connection)) {
                connection.close();
            }
        }
    }

    /**
     * Tries the listed field names in order on the database object's own class; getDeclaredField
     * does not search superclasses. The first field that exists is returned, even when its value
     * is null.
     */
    private static Object connection(Object database) throws Exception {
        for (String name : new String[]{"conn", "connection", "dataSource"}) {
            try {
                Field field = database.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.get(database);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalStateException("Could not reach the AxVaults database connection");
    }

    private static Method serializer() {
        // Tries a relocated and an unrelocated class name for the same serializer. A null result
        // makes run fall back to the object stream.
        for (String name : new String[]{
                "com.artillexstudios.axvaults.libs.axapi.serializers.impl.ItemArraySerializer",
                "com.artillexstudios.axapi.serializers.impl.ItemArraySerializer"}) {
            try {
                return Class.forName(name).getMethod("deserialize", byte[].class);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    private static boolean present(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
