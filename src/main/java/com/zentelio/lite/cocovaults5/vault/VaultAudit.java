package com.zentelio.lite.cocovaults5.vault;

import com.zentelio.lite.cocovaults5.util.Items;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bukkit.inventory.ItemStack;

/**
 * Item accounting for session audits: counts per material (marked when the stack carries
 * meta) and their difference between two counts.
 */
public final class VaultAudit {

    private VaultAudit() {}

    /** Counts per type key: material name, "*" when the stack carries meta. */
    public static Map<String, Integer> count(ItemStack[] items) {
        // TreeMap keeps keys sorted, so audit output has a stable order.
        Map<String, Integer> counts = new TreeMap<>();
        for (ItemStack item : items) {
            if (Items.isEmpty(item)) continue;
            // Stacks with meta count under a separate "*" key, so 64 DIAMOND plus one named
            // diamond gives {DIAMOND=64, DIAMOND*=1}.
            String key = item.getType().name() + (item.hasItemMeta() ? "*" : "");
            counts.merge(key, item.getAmount(), Integer::sum);
        }
        return counts;
    }

    /** Human-readable delta of {@code after} vs {@code before}; empty when nothing changed. */
    public static String diff(Map<String, Integer> before, Map<String, Integer> after) {
        StringJoiner joined = new StringJoiner(", ");
        // Keys present on either side are compared. Before {DIRT=10}, after {DIRT=4, STONE=2}
        // gives "-6 DIRT, +2 STONE".
        TreeSet<String> keys = new TreeSet<>(before.keySet());
        keys.addAll(after.keySet());
        for (String key : keys) {
            int delta = after.getOrDefault(key, 0) - before.getOrDefault(key, 0);
            if (delta != 0) joined.add((delta > 0 ? "+" : "") + delta + ' ' + key);
        }
        return joined.toString();
    }
}
