package com.zentelio.lite.cocovaults5.storage;

/**
 * A save found the stored version no longer matched the one the caller read.
 */
public final class VersionConflictException extends Exception {
    public VersionConflictException(String debug, long expected, long found) {
        // A negative found version means the record is gone, e.g. "expected v3, found deleted".
        super("Vault " + debug + " changed in storage (expected v" + expected + ", found "
            + (found < 0 ? "deleted" : "v" + found) + ")");
    }
}
