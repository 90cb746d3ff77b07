/*
 * Holds the connection, pool, timeout, TLS flag and key prefix values as one immutable record.
 */
package com.zentelio.lite.cocovaults5.storage.redis;

public record RedisSettings(
	String host,
	int port,
	String user,
	String password,
	int database,
	int poolSize,
	int timeout,
	boolean ssl,
	String keyPrefix
) {
}
