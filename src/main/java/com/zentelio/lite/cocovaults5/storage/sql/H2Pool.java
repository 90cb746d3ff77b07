/*
 * Opens an H2 file database through a JDBC connection pool and exposes it as an SqlPool. open
 * checks the path, creates its parent directories, turns the path into a file URL without the
 * .mv.db suffix, and calls the pool class's static create method by reflection. The dispose method
 * is looked up once at that point and kept for close. Connections are handed out directly by the
 * pool, used as a DataSource, and close must run to dispose it.
 */
package com.zentelio.lite.cocovaults5.storage.sql;

import com.zentelio.lite.cocovaults5.util.Libraries;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.DataSource;

final class H2Pool implements SqlPool {

	static final String EXTENSION = ".mv.db";
	private static final String OPTIONS =
		";DB_CLOSE_ON_EXIT=FALSE;LOCK_TIMEOUT=10000;WRITE_DELAY=0;OPTIMIZE_REUSE_RESULTS=FALSE";

	private final DataSource pool;
	private final Method dispose;

	private H2Pool(DataSource pool, Method dispose) {
		this.pool = pool;
		this.dispose = dispose;
	}

	static SqlPool open(Path file, Libraries libraries)
		throws IOException, ReflectiveOperationException {

		Path absolute = file.toAbsolutePath();
		// ';' separates options in an H2 URL, so a path containing it would be read as extra
		// settings; such paths are rejected, not escaped.
		if (absolute.toString().indexOf(';') >= 0)
			throw new IllegalArgumentException("The H2 file name cannot contain ';': " + absolute);
		Files.createDirectories(absolute.getParent());

		// H2 is loaded from its own class loader, so the pool is created reflectively
		Class<?> type = Class.forName("org.h2.jdbcx.JdbcConnectionPool", true, libraries.loader("h2"));
		Object pool;
		try {
			pool = type.getMethod("create", String.class, String.class, String.class).invoke(
				null,
				"jdbc:h2:file:" + name(absolute) + OPTIONS,
				"",
				""
			);
		} catch (InvocationTargetException e) {
			// A runtime failure inside create is rethrown unwrapped so callers see H2's own
			// exception; checked causes stay wrapped in the reflection exception.
			if (e.getCause() instanceof RuntimeException runtime) throw runtime;
			throw e;
		}
		return new H2Pool((DataSource) pool, type.getMethod("dispose"));
	}

	static String name(Path file) {
		String name = file.toString();
		// H2 adds the extension itself, so "data/vaults.mv.db" becomes "data/vaults"; a path
		// without the suffix is used as is.
		return name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
	}

	@Override
	public Connection connection() throws SQLException {
		return pool.getConnection();
	}

	@Override
	public void close() {
		try {
			dispose.invoke(pool);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException runtime) throw runtime;
			throw new IllegalStateException(cause);
		}
	}
}
