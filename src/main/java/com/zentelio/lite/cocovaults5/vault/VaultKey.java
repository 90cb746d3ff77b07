package com.zentelio.lite.cocovaults5.vault;

import java.util.Objects;
import java.util.UUID;

/** The unique identity of a vault: an owner plus a 1-based number. */
public record VaultKey(UUID owner, int number) {
    public VaultKey {
        Objects.requireNonNull(owner, "owner");
        // Null owners and numbers below 1 are rejected, so every key names a real vault slot.
        if (number < 1) throw new IllegalArgumentException("Vault numbers start at 1: " + number);
    }

    @Override
    public String toString() { return owner + ":" + number; }
}
