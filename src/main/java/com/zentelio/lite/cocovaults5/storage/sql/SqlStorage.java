/*
 * Keeps vault records in an SQL table named from a prefix, with SQLite, H2 and MySQL variants. A
 * lease table of player rows, each with a server name and heartbeat time, is also created for
 * MySQL. open gets the pool from the supplied opener and creates or upgrades the schema. Every
 * other data method borrows a connection from that pool field, so open must succeed first, and
 * close releases the pool. save uses optimistic versioning: it updates only when the stored
 * version matches, inserts when no row exists, and otherwise reports a VersionConflictException. A
 * lease counts as expired once its heartbeat is older than the expiration window the caller
 * passes.
 */
package com.zentelio.lite.cocovaults5.storage.sql;

import com.zentelio.lite.cocovaults5.storage.Leases;
import com.zentelio.lite.cocovaults5.storage.Storage;
import com.zentelio.lite.cocovaults5.storage.StorageType;
import com.zentelio.lite.cocovaults5.storage.VaultRecord;
import com.zentelio.lite.cocovaults5.storage.VersionConflictException;
import com.zentelio.lite.cocovaults5.util.Libraries;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public final class SqlStorage implements Storage, Leases {

	/**
	 * Picks the DDL and the table-rename syntax; every query and update is the same text in all
	 * three dialects.
	 */
	public enum Dialect {
		SQLITE,
		H2,
		MYSQL
	}

	/**
	 * Rows fetched per query in forEach; a page shorter than this ends the scan.
	 */
	private static final int PAGE = 500;
	/**
	 * Shared by read, load and insert; insert binds its parameters 3 to 9 in exactly this order,
	 * after player_uuid and vault_id.
	 */
	private static final String COLUMNS = "size, data, custom_name, custom_icon, last_modified, item_count, version";
	private final StorageType type;
	private final Dialect dialect;
	private final Callable<SqlPool> opener;
	private final Consumer<String> warn;
	private final String vaults;
	private final String locks;
	/**
	 * Null until open succeeds and reset to null when schema creation fails; data methods use it
	 * without a check.
	 */
	private SqlPool pool;

	public SqlStorage(StorageType type, Dialect dialect, String tablePrefix, Callable<SqlPool> opener, Consumer<String> warn) {
		// The prefix is pasted unquoted into SQL text, so only letters, digits and _ are accepted;
		// an empty prefix gives tables "vaults" and "online_players".
		if (tablePrefix == null || !tablePrefix.matches("[A-Za-z0-9_]*"))
			throw new IllegalArgumentException("Table-Prefix may only contain letters, numbers and _");
		this.type = type;
		this.dialect = dialect;
		this.opener = opener;
		this.warn = warn;
		this.vaults = tablePrefix + "vaults";
		this.locks = tablePrefix + "online_players";
	}

	/**
	 * The lambda defers opening, so the H2 file and its directories are only touched when open
	 * calls it.
	 */
	public static SqlStorage h2(Path file, Libraries libraries, Consumer<String> warn) {
		return new SqlStorage(StorageType.H2, Dialect.H2, "", () -> H2Pool.open(file, libraries), warn);
	}

	@Override
	public StorageType type() {
		return type;
	}

	@Override
	public Leases leases() {
		// Non-shared storage types report no lease support by returning null.
		return type.shared() ? this : null;
	}

	@Override
	public void open() throws Exception {
		pool = opener.call();
		// If schema creation fails, the pool is closed and cleared before rethrowing, so a failed
		// open leaves no half-open pool; a failure inside the opener itself propagates without
		// that cleanup.
		try (Connection connection = pool.connection()) {
			createSchema(connection);
		} catch (Exception e) {
			pool.close();
			pool = null;
			throw e;
		}
	}

	@Override
	public void close() {
		if (pool != null) pool.close();
	}

	private void createSchema(Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			Set<String> columns = columns(connection, vaults);
			// A table with vault_number but no vault_id is the older layout; it is renamed aside
			// with a millisecond timestamp suffix, and an empty column set then makes the steps
			// below treat the table as absent.
			if (!columns.isEmpty() && !columns.contains("vault_id") && columns.contains("vault_number")) {
				String backup = vaults + "_legacy_backup_" + System.currentTimeMillis();
				statement.executeUpdate(dialect == Dialect.MYSQL
					? "RENAME TABLE " + vaults + " TO " + backup
					: "ALTER TABLE " + vaults + " RENAME TO " + backup);
				warn.accept("Found a CocoVaults 3 table; it was renamed to " + backup + " so it can be imported.");
				columns = Set.of();
			}

			// CREATE TABLE IF NOT EXISTS leaves an existing table untouched, which is why missing
			// columns are added separately below.
			statement.executeUpdate(createVaults());
			// Only a table that already existed can lack item_count or version; the defaults -1
			// and 0 fill its existing rows, and the types follow the dialect.
			if (!columns.isEmpty()) {
				boolean sqlite = dialect == Dialect.SQLITE;
				if (!columns.contains("item_count"))
					statement.executeUpdate("ALTER TABLE " + vaults + " ADD COLUMN item_count " + (sqlite ? "INTEGER" : "INT") + " NOT NULL DEFAULT -1");
				if (!columns.contains("version"))
					statement.executeUpdate("ALTER TABLE " + vaults + " ADD COLUMN version " + (sqlite ? "INTEGER" : "BIGINT") + " NOT NULL DEFAULT 0");
			}
			// The lease table exists only for MySQL, so the lease methods need that dialect's
			// schema.
			if (dialect == Dialect.MYSQL)
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + locks + " (player_uuid VARCHAR(36) NOT NULL PRIMARY KEY, server_name VARCHAR(255) NOT NULL, last_heartbeat BIGINT NOT NULL, INDEX idx_last_heartbeat (last_heartbeat)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
		}
	}

	/**
	 * Each dialect gets the same columns and composite key (player_uuid, vault_id); only the
	 * column types differ, and MySQL also sets InnoDB and utf8mb4.
	 */
	private String createVaults() {
		String create = "CREATE TABLE IF NOT EXISTS " + vaults;
		return switch (dialect) {
			case SQLITE -> create + " (player_uuid TEXT NOT NULL, vault_id INTEGER NOT NULL, size INTEGER NOT NULL, data TEXT NOT NULL, custom_name TEXT, custom_icon TEXT, last_modified INTEGER NOT NULL, item_count INTEGER NOT NULL DEFAULT -1, version INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (player_uuid, vault_id))";
			case H2 -> create + " (player_uuid VARCHAR(36) NOT NULL, vault_id INT NOT NULL, size INT NOT NULL, data CLOB NOT NULL, custom_name VARCHAR, custom_icon CLOB, last_modified BIGINT NOT NULL, item_count INT NOT NULL DEFAULT -1, version BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (player_uuid, vault_id))";
			case MYSQL -> create + " (player_uuid VARCHAR(36) NOT NULL, vault_id INT NOT NULL, size INT NOT NULL, data MEDIUMTEXT NOT NULL, custom_name VARCHAR(255), custom_icon MEDIUMTEXT, last_modified BIGINT NOT NULL, item_count INT NOT NULL DEFAULT -1, version BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (player_uuid, vault_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
		};
	}

	/**
	 * The table name is tried as given, then upper-cased, because H2 reports unquoted identifiers
	 * in upper case. Names are lower-cased so callers can test plain names, and an empty set means
	 * the table was not found.
	 */
	private static Set<String> columns(Connection connection, String table) throws SQLException {
		Set<String> columns = new HashSet<>();
		DatabaseMetaData meta = connection.getMetaData();
		for (String name : new String[]{table, table.toUpperCase(Locale.ROOT)}) {
			try (ResultSet rs = meta.getColumns(connection.getCatalog(), null, name, "%")) {
				while (rs.next()) columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
			}
			// Once the first spelling finds columns, the upper-case lookup is skipped.
			if (!columns.isEmpty()) break;
		}
		return columns;
	}

	@Override
	public VaultRecord load(UUID owner, int number) throws SQLException {
		try (Connection connection = pool.connection();
		     PreparedStatement statement = connection.prepareStatement("SELECT " + COLUMNS + " FROM " + vaults + " WHERE player_uuid = ? AND vault_id = ?")) {
			statement.setString(1, owner.toString());
			statement.setInt(2, number);
			try (ResultSet rs = statement.executeQuery()) {
				// Null means no row for that owner and number.
				return rs.next() ? read(owner, number, rs, true) : null;
			}
		}
	}

	/**
	 * withData must be false when the query omits the data column, as list's does, because reading
	 * an absent column label throws.
	 */
	private static VaultRecord read(UUID owner, int number, ResultSet rs, boolean withData) throws SQLException {
		return new VaultRecord(
			owner,
			number,
			rs.getInt("size"),
			withData ? rs.getString("data") : null,
			rs.getString("custom_name"),
			rs.getString("custom_icon"),
			rs.getLong("last_modified"),
			rs.getInt("item_count"),
			rs.getLong("version")
		);
	}

	// A negative expected version overwrites whatever is stored
	@Override
	public void save(VaultRecord record, long version) throws Exception {
		// A guarded update succeeds when the stored version equals the expected one; with a
		// negative expectation it succeeds whenever the row exists.
		try (Connection connection = pool.connection()) {
			if (update(connection, record, version) == 1) return;
			long current = currentVersion(connection, record.owner(), record.number());
			// A conflict arises when a row exists or the caller expected one. For example,
			// expected 3 with stored 5 gives conflict(3, 5), while expected 0 with no row (current
			// -1) falls through to insert. An overwrite retries unguarded, since a row may have
			// appeared after the first update.
			if (current >= 0 || version > 0) {
				if (version < 0 && update(connection, record, -1) == 1) return;
				throw new VersionConflictException(record.owner() + ":" + record.number(), version, current);
			}
			try {
				insert(connection, record);
			} catch (SQLException e) {
				// A duplicate key here means another writer inserted the same vault concurrently;
				// overwrite wins over it, otherwise the freshly read version goes into the
				// conflict.
				if (!isDuplicate(e)) throw e;
				if (version < 0 && update(connection, record, -1) == 1) return;
				current = currentVersion(connection, record.owner(), record.number());
				throw new VersionConflictException(record.owner() + ":" + record.number(), version, current);
			}
		}
	}

	private int update(Connection connection, VaultRecord record, long version) throws SQLException {
		// The version guard is appended only for a non-negative expectation. The row's new version
		// comes from record.version(), so the caller supplies the next value, not the expected
		// one.
		String sql = "UPDATE " + vaults + " SET size = ?, data = ?, custom_name = ?, custom_icon = ?, last_modified = ?, item_count = ?, version = ? WHERE player_uuid = ? AND vault_id = ?" +
			(version >= 0 ? " AND version = ?" : "");
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setInt(1, record.size());
			// data is NOT NULL in every dialect, so a null payload is stored as an empty string;
			// insert does the same.
			statement.setString(2, record.data() == null ? "" : record.data());
			statement.setString(3, record.name());
			statement.setString(4, record.icon());
			statement.setLong(5, record.lastModified());
			statement.setInt(6, record.itemCount());
			statement.setLong(7, record.version());
			statement.setString(8, record.owner().toString());
			statement.setInt(9, record.number());
			// Parameter 10 exists only when the guard clause was appended.
			if (version >= 0) statement.setLong(10, version);
			return statement.executeUpdate();
		}
	}

	private void insert(Connection connection, VaultRecord record) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
			"INSERT INTO " + vaults + " (player_uuid, vault_id, " + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			statement.setString(1, record.owner().toString());
			statement.setInt(2, record.number());
			statement.setInt(3, record.size());
			statement.setString(4, record.data() == null ? "" : record.data());
			statement.setString(5, record.name());
			statement.setString(6, record.icon());
			statement.setLong(7, record.lastModified());
			statement.setInt(8, record.itemCount());
			statement.setLong(9, record.version());
			statement.executeUpdate();
		}
	}

	private long currentVersion(Connection connection, UUID owner, int number) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement("SELECT version FROM " + vaults + " WHERE player_uuid = ? AND vault_id = ?")) {
			statement.setString(1, owner.toString());
			statement.setInt(2, number);
			try (ResultSet rs = statement.executeQuery()) {
				// -1 stands for no row, which save tests with current >= 0.
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	@Override
	public boolean delete(UUID owner, int number) throws SQLException {
		try (Connection connection = pool.connection();
		     PreparedStatement statement = connection.prepareStatement("DELETE FROM " + vaults + " WHERE player_uuid = ? AND vault_id = ?")) {
			statement.setString(1, owner.toString());
			statement.setInt(2, number);
			// True only when a row was actually removed.
			return statement.executeUpdate() > 0;
		}
	}

	@Override
	public List<VaultRecord> list(UUID owner) throws SQLException {
		List<VaultRecord> records = new ArrayList<>();
		try (Connection connection = pool.connection();
		     PreparedStatement statement = connection.prepareStatement(
			     "SELECT vault_id, size, custom_name, custom_icon, last_modified, item_count, version FROM " + vaults + " WHERE player_uuid = ? ORDER BY vault_id")) {
			statement.setString(1, owner.toString());
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) records.add(read(owner, rs.getInt("vault_id"), rs, false));
			}
		}
		return records;
	}

	// Pages through the table by (player_uuid, vault_id); the visitor runs outside the connection
	@Override
	public void forEach(RecordVisitor visitor) throws Exception {
		// "" and Integer.MIN_VALUE sort before every real key, so the first query starts at the
		// table's beginning.
		String lastOwner = "";
		int lastNumber = Integer.MIN_VALUE;
		while (true) {
			List<VaultRecord> page = new ArrayList<>(PAGE);
			int rows = 0;
			try (Connection connection = pool.connection();
			     PreparedStatement statement = connection.prepareStatement(
				     "SELECT player_uuid, vault_id, " + COLUMNS + " FROM " + vaults +
					     " WHERE player_uuid > ? OR (player_uuid = ? AND vault_id > ?) ORDER BY player_uuid, vault_id LIMIT " + PAGE)) {
				statement.setString(1, lastOwner);
				statement.setString(2, lastOwner);
				statement.setInt(3, lastNumber);
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						// Every row is counted and advances the cursor, including rows skipped
						// below, so an unparsable owner neither ends the scan early nor stalls it.
						rows++;
						lastOwner = rs.getString("player_uuid");
						lastNumber = rs.getInt("vault_id");
						UUID owner = parseUuid(lastOwner);
						// Rows whose player_uuid is not a valid UUID are silently left out.
						if (owner != null) page.add(read(owner, lastNumber, rs, true));
					}
				}
			}
			for (VaultRecord record : page) visitor.visit(record);
			// For example, 1200 rows come as pages of 500, 500 and 200, and the short last page
			// stops the loop; with exactly 1000 rows, a third query returns 0 rows and stops it.
			if (rows < PAGE) return;
		}
	}

	private static UUID parseUuid(String value) {
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	@Override
	public long count() throws SQLException {
		try (Connection connection = pool.connection();
		     Statement statement = connection.createStatement();
		     ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + vaults)) {
			// An empty result counts as 0.
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	@Override
	public void clear() throws SQLException {
		try (Connection connection = pool.connection(); Statement statement = connection.createStatement()) {
			statement.executeUpdate("DELETE FROM " + vaults);
		}
	}

	@Override
	public boolean tryAcquire(UUID owner, String server, long now, long expirationMillis) throws SQLException {
		// First takes over a row this server already holds or whose heartbeat is older than now -
		// expirationMillis; for example, with now 100000 and expiration 30000, heartbeats below
		// 70000 are stale. If nothing was updated, a new row is inserted, and a duplicate key
		// there means another server holds a live lease.
		try (Connection connection = pool.connection()) {
			try (PreparedStatement statement = connection.prepareStatement(
				"UPDATE " + locks + " SET server_name = ?, last_heartbeat = ? WHERE player_uuid = ? AND (server_name = ? OR last_heartbeat < ?)")) {
				statement.setString(1, server);
				statement.setLong(2, now);
				statement.setString(3, owner.toString());
				statement.setString(4, server);
				statement.setLong(5, now - expirationMillis);
				if (statement.executeUpdate() > 0) return true;
			}
			try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO " + locks + " (player_uuid, server_name, last_heartbeat) VALUES (?, ?, ?)")) {
				statement.setString(1, owner.toString());
				statement.setString(2, server);
				statement.setLong(3, now);
				statement.executeUpdate();
				return true;
			} catch (SQLException e) {
				if (isDuplicate(e)) return false;
				throw e;
			}
		}
	}

	@Override
	public void release(UUID owner, String server) throws SQLException {
		// The server_name condition stops one server from removing a lease held by another.
		try (Connection connection = pool.connection();
		     PreparedStatement statement = connection.prepareStatement(
			     "DELETE FROM " + locks + " WHERE player_uuid = ? AND server_name = ?")) {
			statement.setString(1, owner.toString());
			statement.setString(2, server);
			statement.executeUpdate();
		}
	}

	@Override
	public void renew(String server, long now) throws SQLException {
		// Refreshes the heartbeat of every lease this server holds in one statement.
		try (Connection connection = pool.connection();
		     PreparedStatement statement = connection.prepareStatement(
			     "UPDATE " + locks + " SET last_heartbeat = ? WHERE server_name = ?")) {
			statement.setLong(1, now);
			statement.setString(2, server);
			statement.executeUpdate();
		}
	}

	@Override
	public void releaseAll(String server) throws SQLException {
		try (Connection connection = pool.connection();
		     PreparedStatement statement = connection.prepareStatement("DELETE FROM " + locks + " WHERE server_name = ?")) {
			statement.setString(1, server);
			statement.executeUpdate();
		}
	}

	@Override
	public String holder(UUID owner, long now, long expirationMillis) throws SQLException {
		try (Connection connection = pool.connection();
		     PreparedStatement statement = connection.prepareStatement(
			     "SELECT server_name, last_heartbeat FROM " + locks + " WHERE player_uuid = ?")) {
			statement.setString(1, owner.toString());
			try (ResultSet rs = statement.executeQuery()) {
				// A heartbeat exactly at now - expirationMillis still counts as live, matching the
				// strict < in tryAcquire.
				if (!rs.next() || rs.getLong(2) < now - expirationMillis) return null;
				return rs.getString(1);
			}
		}
	}

	/**
	 * Detects a unique-key violation across drivers through the JDBC integrity-constraint
	 * subclass, SQLState class 23, two vendor error codes, or the drivers' message text. A null
	 * message is treated as empty so the text checks cannot throw.
	 */
	static boolean isDuplicate(SQLException e) {
		String state = e.getSQLState();
		String message = e.getMessage() == null ? "" : e.getMessage();
		return e instanceof SQLIntegrityConstraintViolationException
			|| (state != null && state.startsWith("23"))
			|| e.getErrorCode() == 1062
			|| e.getErrorCode() == 19
			|| message.contains("UNIQUE constraint failed")
			|| message.contains("PRIMARY KEY")
			|| message.contains("Duplicate entry");
	}
}
