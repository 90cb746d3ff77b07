package com.zentelio.lite.cocovaults5.storage.sql;

final class H2Pool implements SqlPool {

	static final String EXTENSION = ".mv.db";
	private static final String OPTIONS =
		";DB_CLOSE_ON_EXIT=FALSE;LOCK_TIMEOUT=10000;WRITE_DELAY=0;OPTIMIZE_REUSE_RESULTS=FALSE";

	private final javax.sql.DataSource pool;
	private final java.lang.reflect.Method dispose;

	private H2Pool(javax.sql.DataSource pool, java.lang.reflect.Method dispose) {
		this.pool = pool;
		this.dispose = dispose;
	}

	static SqlPool open(java.nio.file.Path file, com.zentelio.lite.cocovaults5.util.Libraries libraries)
		throws java.io.IOException, ReflectiveOperationException {

		java.nio.file.Path absolute = file.toAbsolutePath();
		// A ';' would start a new option inside the JDBC URL, so such paths are rejected before
		// the URL is built.
		if (absolute.toString().indexOf(';') >= 0)
			throw new IllegalArgumentException("The H2 file name cannot contain ';': " + absolute);
		java.nio.file.Files.createDirectories(absolute.getParent());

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
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Runtime failures from H2 reach the caller unwrapped; checked causes stay wrapped.
			if (e.getCause() instanceof RuntimeException runtime) throw runtime;
			throw e;
		}
		return new H2Pool((javax.sql.DataSource) pool, type.getMethod("dispose"));
	}

	/**
	 * H2 adds the .mv.db suffix itself, so it is stripped: data/v.mv.db becomes data/v, while
	 * data/v stays as is.
	 */
	static String name(java.nio.file.Path file) {
		String name = file.toString();
		return name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
	}

	@Override
	public java.sql.Connection connection() throws java.sql.SQLException {
		return pool.getConnection();
	}

	@Override
	public void close() {
		try {
			dispose.invoke(pool);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException runtime) throw runtime;
			throw new IllegalStateException(cause);
		}
	}
}
