package com.zentelio.lite.cocovaults5.text;

import java.util.HashMap;
import java.util.Map;

/** The {@code {key}} values of a message: plain ones show as typed, raw ones keep their tags. */
public final class Placeholders {

    /** No values; its maps are immutable, so a raw() on it fails instead of leaking into others. */
    public static final Placeholders NONE = new Placeholders(Map.of(), Map.of());

    final Map<String, String> plain;
    final Map<String, String> raw;

    private Placeholders(Map<String, String> plain, Map<String, String> raw) {
        this.plain = plain;
        this.raw = raw;
    }

    /** Key, value, key, value...; shown as plain text, so names cannot carry formatting. */
    public static Placeholders of(Object... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("Placeholders.of needs key/value pairs");
        }
        Placeholders ph = new Placeholders(new HashMap<>(), new HashMap<>());
        for (int i = 0; i < keyValues.length; i += 2) {
            ph.plain.put(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
        }
        return ph;
    }

    /** A value inserted as given, its colour tags interpreted. */
    public Placeholders raw(String key, Object value) {
        plain.remove(key);
        raw.put(key, String.valueOf(value));
        return this;
    }
}
