package com.zentelio.lite.cocovaults5.storage;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The supported backends, by the tokens the config uses.
 */
public enum StorageType {
    YAML("YAML", false),
    JSON("JSON", false),
    /**
     * All three are declared unshared, so shared() is false for every backend here.
     */
    H2("H2", false);

    /** The display label used by the configs ("YAML", "JSON", "H2"). */
    private final String display;
    /** True for backends several servers can share. */
    private final boolean shared;

    StorageType(String display, boolean shared) {
        this.display = display;
        this.shared = shared;
    }

    public String display() {
        return display;
    }

    public boolean shared() {
        return shared;
    }

    /**
     * True exactly for the backends built on FileStorage.
     */
    public boolean isFile() {
        return this == YAML || this == JSON;
    }

    /** Matches the display token or the enum name, ignoring case. */
    public static Optional<StorageType> parse(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Trimming lets " json " match; display and name are spelled alike here, so either form
        // parses.
        String token = raw.trim();
        return Arrays.stream(values())
            .filter(type -> type.name().equalsIgnoreCase(token) || type.display.equalsIgnoreCase(token))
            .findFirst();
    }

    public static String names() {
        // Yields "YAML, JSON, H2", in declaration order.
        return Arrays.stream(values()).map(StorageType::display).collect(Collectors.joining(", "));
    }
}
