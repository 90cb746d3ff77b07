package com.zentelio.lite.cocovaults5.vault;

import com.zentelio.lite.cocovaults5.storage.Leases;
import com.zentelio.lite.cocovaults5.util.Lanes;
import com.zentelio.lite.cocovaults5.util.Logs;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Cross-server vault locks: one lease per owner, refreshed by heartbeat, treated as
 * expired once older than the timeout.
 */
public final class Locks {

    /** A cross-server lock is held by another server; carries the holder's server id. */
    public static final class LockedException extends Exception {
        private final String holder;
        public LockedException(String holder) {
            super("Vaults are locked by server " + (holder == null ? "?" : holder));
            this.holder = holder;
        }
        public String holder() { return holder == null ? "?" : holder; }
    }

    private final Lanes lanes;
    private final Logs logs;
    private final Set<UUID> held = ConcurrentHashMap.newKeySet();
    /**
     * Also read without synchronization by every method, which copies it into a local once so a
     * concurrent configure cannot change it mid-call.
     */
    private volatile Leases leases;            // null => single-server mode
    private volatile String server = "";
    private volatile long timeout;
    private volatile int waitSeconds;

    public Locks(Lanes lanes, Logs logs) { this.lanes = lanes; this.logs = logs; }

    /** Enable cross-server locking with the given server id, timeout, and poll wait time. */
    public void configure(Leases leases, String server, long timeoutMillis, int waitSeconds) {
        this.leases = leases;
        this.server = server;
        this.timeout = timeoutMillis;
        this.waitSeconds = waitSeconds;
    }

    public boolean enabled() { return leases != null; }
    public String server() { return server; }
    public int heldCount() { return held.size(); }

    /** Whether opening/locking must be allowed (true in single-server mode). */
    public boolean holds(UUID owner) { return leases == null || held.contains(owner); }

    /**
     * Take the lock, polling up to the wait budget. Completes immediately when cross-server
     * locking is off or the lock is already held; completes exceptionally with a
     * {@link LockedException} when another server still holds it at the deadline.
     */
    public CompletableFuture<Void> acquire(UUID owner, boolean wait) {
        Leases current = leases;
        // An owner already held locally completes at once, with no round trip to the lease store.
        if (current == null || held.contains(owner)) return CompletableFuture.completedFuture(null);
        CompletableFuture<Void> result = new CompletableFuture<>();
        // Without waiting the deadline is now, so exactly one attempt is made. With waitSeconds 5
        // the deadline is 5000 ms ahead.
        long deadline = System.currentTimeMillis() + (wait ? waitSeconds * 1000L : 0L);
        attempt(current, owner, deadline, result);
        return result;
    }

    private void attempt(Leases current, UUID owner, long deadline, CompletableFuture<Void> result) {
        lanes.run(owner, () -> {
            long now = System.currentTimeMillis();
            if (current.tryAcquire(owner, server, now, timeout)) {
                held.add(owner);
                result.complete(null);
            } else if (now >= deadline) {
                result.completeExceptionally(new LockedException(current.holder(owner, now, timeout)));
            } else {
                // Retries every 250 ms, so a 5 s wait allows about 20 attempts.
                lanes.schedule(() -> attempt(current, owner, deadline, result), 250L, TimeUnit.MILLISECONDS);
            }
        }).whenComplete((ignored, error) -> {
            // A failure inside the lane task completes the result exceptionally, so a caller is
            // not left waiting on a future that never completes.
            if (error != null) result.completeExceptionally(error);
        });
    }

    /** Release one owner's lock. */
    public CompletableFuture<Void> release(UUID owner) {
        Leases current = leases;
        // The local hold is dropped before the store release runs. If that release fails, it is
        // only logged and holds() already reports false.
        if (current == null || !held.remove(owner)) return CompletableFuture.completedFuture(null);
        return lanes.run(owner, () -> current.release(owner, server))
                .whenComplete((ignored, error) -> {
                    if (error != null) logs.warn("Could not release the lock of " + owner
                            + ": " + error.getMessage());
                });
    }

    /**
     * The server currently holding the lock for an owner, or {@code null} when cross-server
     * locking is off.
     */
    public CompletableFuture<String> holder(UUID owner) {
        Leases current = leases;
        if (current == null) return CompletableFuture.completedFuture(null);
        return lanes.submit(owner, () -> current.holder(owner, System.currentTimeMillis(), timeout));
    }

    /** Refresh this server's held locks. */
    public void heartbeat() {
        Leases current = leases;
        // With nothing held there are no rows to renew, so the store is not contacted.
        if (current == null || held.isEmpty()) return;
        try {
            current.renew(server, System.currentTimeMillis());
        } catch (Exception error) {
            logs.warn("Cross-server heartbeat failed: " + error.getMessage());
        }
    }

    /** Drop every lock row stored for this server. */
    public void clearStale() {
        Leases current = leases;
        if (current == null) return;
        try {
            current.releaseAll(server);
        } catch (Exception error) {
            logs.warn("Could not clear stale cross-server locks: " + error.getMessage());
        }
    }

    /** Synchronous release of everything this server holds. */
    public void releaseAllNow() {
        Leases current = leases;
        if (current == null) return;
        // Clears local holds first, so holds() is false even if the store call below fails.
        held.clear();
        clearStale();
    }
}
