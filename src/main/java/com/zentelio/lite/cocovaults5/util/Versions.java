package com.zentelio.lite.cocovaults5.util;

/** Dotted version numbers, compared part by part as numbers. */
public final class Versions {
    private Versions() {
    }

    /** Negative, zero or positive as {@code a} is older than, equal to or newer than {@code b}. */
    public static int compare(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // A missing part counts as 0, so "5" equals "5.0.0".
            int difference = Long.compare(part(left, i), part(right, i));
            if (difference != 0) return difference;
        }
        return 0;
    }

    private static long part(String[] parts, int index) {
        if (index >= parts.length) return 0;
        // Only the leading digits count, so "0-SNAPSHOT" reads as 0.
        String digits = parts[index].replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
