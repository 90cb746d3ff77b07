/*
 * Hands out JDBC connections, and its close declares no checked exception, unlike AutoCloseable's.
 */
package com.zentelio.lite.cocovaults5.storage.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface SqlPool extends AutoCloseable {
	Connection connection() throws SQLException;

	@Override
	void close();
}
