package com.zentelio.lite.cocovaults5.codec;

/** Stored vault data could not be parsed. */
public final class DamagedDataException extends Exception {

    public DamagedDataException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying parse or stream failure as the cause.
     */
    public DamagedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
