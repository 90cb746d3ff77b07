package com.zentelio.lite.cocovaults5.storage;

import java.util.UUID;

/**
 * Shared, time-bounded locks that let several servers using the same backend know about each
 * other's open vaults.
 */
public interface Leases {
    /**
     * Tries to acquire the lease for {@code owner} on behalf of {@code holder}, returning true if it
     * is now held by {@code holder}.
     */
    boolean tryAcquire(UUID owner, String holder, long now, long ttlMillis) throws Exception;

    /** Releases the lease of {@code owner} held by {@code holder}. */
    void release(UUID owner, String holder) throws Exception;

    /** Refreshes the timestamp on every lease held by {@code holder}. */
    void renew(String holder, long now) throws Exception;

    /** Releases every lease held by {@code holder}. */
    void releaseAll(String holder) throws Exception;

    /** The current holder of the lease for {@code owner} at {@code now} with window {@code ttlMillis}. */
    String holder(UUID owner, long now, long ttlMillis) throws Exception;
}
