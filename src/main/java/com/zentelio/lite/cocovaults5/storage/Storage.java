package com.zentelio.lite.cocovaults5.storage;

import java.util.List;
import java.util.UUID;

/**
 * Vault persistence. {@link #save} is versioned: the {@code expectedVersion} is the version this
 * process last read, so a backend can detect that another server wrote the vault in the meantime.
 *
 * <p>{@link #close} shuts the underlying resource down (e.g. the JDBC pool).
 */
public interface Storage {
    StorageType type();

    /**
     * Opens the underlying store, allocating whatever it needs. Must be followed by a matching
     * {@link #close()} to release resources.
     */
    void open() throws Exception;

    /**
     * Closes the underlying store, releasing its resources (e.g. the JDBC pool). Declares no
     * checked exceptions, so it can be called freely on the disable path.
     */
    void close();

    /** Null if the vault is not persisted. */
    VaultRecord load(UUID owner, int number) throws Exception;

    /**
     * The expected version is the one this process last read; a backend that tracks versions can
     * refuse the write when the stored one differs, while a backend that does not track them may
     * ignore it.
     */
    void save(VaultRecord record, long expectedVersion) throws Exception;

    /** @return true if the vault was removed */
    boolean delete(UUID owner, int number) throws Exception;

    /** Every stored vault of the owner, metadata included (no data payload). */
    List<VaultRecord> list(UUID owner) throws Exception;

    /** Streams every vault. Implementations must not load the whole set - use for admin sweeps. */
    void forEach(RecordVisitor visitor) throws Exception;

    /**
     * Counts vaults across every owner.
     */
    long count() throws Exception;

    /**
     * Removes every stored vault of every owner.
     */
    void clear() throws Exception;

    /** The lease service for shared backends, or null when the backend has none. */
    default Leases leases() {
        // File backends keep this default, so callers must handle a null lease service.
        return null;
    }

    @FunctionalInterface
    interface RecordVisitor {
        /**
         * An exception thrown here propagates out of forEach and ends the sweep at that record.
         */
        void visit(VaultRecord record) throws Exception;
    }
}
