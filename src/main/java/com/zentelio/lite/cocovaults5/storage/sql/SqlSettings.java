/*
 * Immutable record of server address, credentials, pool limits, table prefix and extra connection
 * properties.
 */
package com.zentelio.lite.cocovaults5.storage.sql;

public record SqlSettings(
	String host,
	int port,
	String database,
	String user,
	String password,
	int poolSize,
	long maxLifetime,
	long connectionTimeout,
	String tablePrefix,
	String properties
) {
}
