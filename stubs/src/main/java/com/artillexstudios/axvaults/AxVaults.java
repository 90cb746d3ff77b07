// Stand-in for AxVaults: only what CocoVaults' AxVaults importer reaches by reflection.
package com.artillexstudios.axvaults;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.io.BukkitObjectOutputStream;

import standin.Seedable;

public final class AxVaults extends JavaPlugin implements Seedable {

    /** The importer reads the table through this field. */
    public static final class Database {
        public final Connection conn;

        Database(Connection conn) {
            this.conn = conn;
        }
    }

    /** Static, as the importer asks the class; each new server's instance replaces it. */
    private static Database database;

    public AxVaults() throws SQLException {
        // An unnamed in-memory database belongs to its one connection, so servers in one JVM share nothing.
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
        try (Statement statement = conn.createStatement()) {
            // One row per vault: id is the vault number, storage the serialized item array.
            statement.executeUpdate("CREATE TABLE axvaults_data (id INT NOT NULL, uuid VARCHAR(36) NOT NULL,"
                    + " storage BLOB, PRIMARY KEY (id, uuid))");
        }
        database = new Database(conn);
    }

    public static Database getDatabase() {
        return database;
    }

    @Override
    public void seed(UUID owner, int number, ItemStack item) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(new ItemStack[]{item});
        }
        try (PreparedStatement statement = database.conn.prepareStatement(
                "MERGE INTO axvaults_data KEY (id, uuid) VALUES (?, ?, ?)")) {
            statement.setInt(1, number);
            statement.setString(2, owner.toString());
            statement.setBytes(3, bytes.toByteArray());
            statement.executeUpdate();
        }
    }
}
