/*
 * Turns configured sound names into sound keys on each configure, then plays the key for a cue
 * kind to a player at their location. A kind left blank, set to none, or not found has no key, so
 * its cue is silent.
 */
package com.zentelio.lite.cocovaults5.util;

import com.zentelio.lite.cocovaults5.config.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;

/** Configurable, best-effort sound cues. */
public final class Sounds {
    public enum Kind {OPEN, CLOSE, DENIED, PAGE}

    private final Map<Kind, String> keys = new HashMap<>();
    private volatile boolean enabled;

    public void configure(Settings.Sounds settings, Logs logs) {
        enabled = settings.enabled();
        // Clearing first drops kinds that a reload no longer configures.
        keys.clear();
        put(Kind.OPEN, settings.open(), logs);
        put(Kind.CLOSE, settings.close(), logs);
        put(Kind.DENIED, settings.denied(), logs);
        put(Kind.PAGE, settings.page(), logs);
    }

    private void put(Kind kind, String configured, Logs logs) {
        if (configured == null || configured.isBlank() || configured.equalsIgnoreCase("none")) return;
        String value = configured.trim();
        // A value with a dot or colon is taken as a key as written, lowercased, without checking
        // the registry.
        if (value.contains(".") || value.contains(":")) {
            keys.put(kind, value.toLowerCase(Locale.ROOT));
            return;
        }
        for (Object sound : Registry.SOUNDS) {
            NamespacedKey key = ((Keyed) sound).getKey();
            // Enum-style names match registry keys once dots become underscores, so
            // BLOCK_CHEST_OPEN finds block.chest.open.
            if (key.getKey().replace('.', '_').equalsIgnoreCase(value)) {
                keys.put(kind, key.toString());
                return;
            }
        }
        logs.warn("Unknown sound '" + configured + "' in Settings.yml (use keys such as block.chest.open).");
    }

    public void play(Player player, Kind kind) {
        if (!enabled) return;
        String key = keys.get(kind);
        if (key != null) player.playSound(player.getLocation(), key, 0.6f, 1f);
    }
}
