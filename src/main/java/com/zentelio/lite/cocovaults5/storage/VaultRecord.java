package com.zentelio.lite.cocovaults5.storage;

import java.util.Objects;
import java.util.UUID;

/**
 * One stored vault. Contents are kept as an opaque string so the storage layer never depends on
 * item serialization. The {@code name}/{@code icon} are the label metadata (empty values become
 * null), and the {@code version} is the optimistic lock.
 */
public record VaultRecord(UUID owner, int number, int size, String data, String name, String icon, long lastModified,
                          int itemCount, long version) {
    public VaultRecord {
        // Only owner is required; data may be null, for example after summary().
        Objects.requireNonNull(owner, "owner");
        // Empty labels become null so "" and absent are one state; the encoders rely on null to
        // drop the key.
        if (name != null && name.isEmpty()) {
            name = null;
        }
        if (icon != null && icon.isEmpty()) {
            icon = null;
        }
    }

    public VaultRecord withVersion(long newVersion) {
        return new VaultRecord(owner, number, size, data, name, icon, lastModified, itemCount, newVersion);
    }

    /** Same vault addressed to another owner/slot. */
    public VaultRecord withOwner(UUID newOwner, int newNumber) {
        // The version is carried over unchanged, so the moved copy keeps the source's version.
        return new VaultRecord(newOwner, newNumber, size, data, name, icon, lastModified, itemCount, version);
    }

    /** Drops the heavy data payload (used by list responses). */
    public VaultRecord summary() {
        // Do not save a summary: the file encoders write null data as an empty string.
        return new VaultRecord(owner, number, size, null, name, icon, lastModified, itemCount, version);
    }

    @Override
    public String toString() {
        // Data and labels are left out, so payloads never reach the text.
        return owner + ":" + number + " (size " + size + ", v" + version + ")";
    }
}
