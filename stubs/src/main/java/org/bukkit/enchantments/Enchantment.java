// Stand-in for the Bukkit API: a few enchantments, known by key.
package org.bukkit.enchantments;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed, Serializable {

    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        BY_KEY.put(this.key, this);
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** A deserialized copy becomes the constant again, so maps keyed by enchantment still match. */
    private Object readResolve() {
        Enchantment known = BY_KEY.get(key);
        return known != null ? known : this;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
