package com.zentelio.lite.cocovaults5.storage.sql;

/**
 * close() declares no checked exception, so pools can be closed without a catch.
 */
public interface SqlPool extends AutoCloseable {
	java.sql.Connection connection() throws java.sql.SQLException;

	@Override
	void close();
}
