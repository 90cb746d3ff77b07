/*
 * Decides whether an item stack may be stored, using rules read from configuration. load resets
 * the state and rebuilds it from the mode, the container flag and the rule list. parse turns each
 * entry into either a plain material or a predicate. blocked then tests a stack against both and,
 * when container checking is on, recurses into shulker box and bundle contents. Entries that fail
 * to parse are logged and skipped, so the remaining rules still apply.
 */
package com.zentelio.lite.cocovaults5.vault;

import com.zentelio.lite.cocovaults5.util.Items;
import com.zentelio.lite.cocovaults5.util.Logs;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Compiled Blacklist rules. Rule grammar: {@code <type>:<value>} where type is one of
 * regex, name, lore, model, enchant, minecraft; a bare value is a plain material.
 * Invalid entries are skipped with a warning rather than disabling the whole list.
 */
public final class Blacklist {

    private final Logs logs;
    /**
     * Exact material entries, which a single set lookup can check before any predicate runs; the
     * EnumSet also drops duplicate entries.
     */
    private final Set<Material> materials = EnumSet.noneOf(Material.class);
    /**
     * Predicates for regex, name, lore, model and enchant entries, kept in configuration order.
     */
    private final List<Predicate<ItemStack>> rules = new ArrayList<>();
    private volatile boolean whitelist;
    private volatile boolean checkContainers = true;

    public Blacklist(Logs logs) { this.logs = logs; }

    public void load(ConfigurationSection config) {
        // Both collections are cleared first so that entries removed from the config stop applying
        // after a reload.
        materials.clear();
        rules.clear();
        // Any mode other than WHITELIST, in any letter case, including a missing setting, falls
        // back to blacklist mode.
        whitelist = "WHITELIST".equalsIgnoreCase(config.getString("Blacklist-Settings.Mode", "BLACKLIST"));
        checkContainers = config.getBoolean("Blacklist-Settings.Check-Containers", true);
        for (String entry : config.getStringList("Blacklist")) {
            String raw = entry.trim();
            if (raw.isEmpty()) continue;
            try {
                // parse signals every bad entry with IllegalArgumentException, and
                // NumberFormatException from a model entry is one of its subclasses, so each
                // failure is caught here.
                parse(raw);
            } catch (IllegalArgumentException error) {
                logs.warn("Invalid Blacklist entry '" + raw + "': " + error.getMessage());
            }
        }
        if (!materials.isEmpty() || !rules.isEmpty()) {
            // The count adds deduplicated materials to predicates, so listing STONE twice reports
            // 1 rule.
            logs.info("Loaded " + (materials.size() + rules.size()) + " "
                    + (whitelist ? "whitelist" : "blacklist") + " rules.");
        }
    }

    private void parse(String raw) {
        int separator = raw.indexOf(':');
        // A colon at index 0, as in ":x", gives no type, so the whole entry is treated as a
        // material name.
        String type = separator > 0 ? raw.substring(0, separator).toLowerCase(Locale.ROOT) : "";
        String value = separator > 0 ? raw.substring(separator + 1).trim() : raw;
        switch (type) {
            case "", "minecraft" -> {
                // The full entry is passed, including any "minecraft:" prefix, rather than just
                // the part after the colon.
                Material material = Material.matchMaterial(raw);
                if (material == null) throw new IllegalArgumentException("unknown material");
                materials.add(material);
            }
            case "regex" -> {
                // Matched case-insensitively, so "regex:.*_sword" matches DIAMOND_SWORD while
                // escapes such as \d keep their meaning. matches() requires the whole name to match.
                Pattern pattern = compile("(?i)" + value);
                rules.add(item -> pattern.matcher(item.getType().name()).matches());
            }
            case "name" -> {
                // Unlike regex rules, name and lore patterns are case-sensitive, and they must
                // match the whole color-stripped text.
                Pattern pattern = compile(value);
                rules.add(item -> {
                    ItemMeta meta = item.getItemMeta();
                    return meta != null && meta.hasDisplayName()
                            && pattern.matcher(ChatColor.stripColor(meta.getDisplayName())).matches();
                });
            }
            case "lore" -> {
                Pattern pattern = compile(value);
                rules.add(item -> {
                    ItemMeta meta = item.getItemMeta();
                    if (meta == null || !meta.hasLore() || meta.getLore() == null) return false;
                    return meta.getLore().stream().anyMatch(line ->
                            pattern.matcher(ChatColor.stripColor(line)).matches());
                });
            }
            case "model" -> {
                // A non-numeric value such as "model:abc" throws NumberFormatException, which load
                // reports as an invalid entry.
                int model = Integer.parseInt(value);
                rules.add(item -> {
                    ItemMeta meta = item.getItemMeta();
                    return meta != null && meta.hasCustomModelData()
                            && meta.getCustomModelData() == model;
                });
            }
            case "enchant" -> {
                // "enchant:minecraft:Sharpness" has the value "minecraft:Sharpness", which becomes
                // "sharpness" and is compared with the key part of each enchantment's namespaced
                // key.
                String key = value.toLowerCase(Locale.ROOT).replace("minecraft:", "");
                rules.add(item -> item.getEnchantments().keySet().stream()
                        .map(Enchantment::getKey).anyMatch(k -> k.getKey().equals(key)));
            }
            default -> throw new IllegalArgumentException("unknown rule type '" + type + "'");
        }
    }

    private static Pattern compile(String regex) {
        try {
            // PatternSyntaxException is already an IllegalArgumentException; rewrapping it keeps
            // only its description for the warning.
            return Pattern.compile(regex);
        } catch (PatternSyntaxException error) {
            throw new IllegalArgumentException(error.getDescription());
        }
    }

    public boolean isEmpty() {
        return materials.isEmpty() && rules.isEmpty();
    }

    /**
     * The blocked stack, or {@code null} if allowed. A stack is blocked when it matches
     * the list directly, or (with container checking on) carries a blocked stack in
     * shulker box or bundle contents. In whitelist mode an item is blocked when it does
     * NOT match.
     */
    public ItemStack blocked(ItemStack item) {
        // With no rules at all, even whitelist mode allows every item.
        if (Items.isEmpty(item) || isEmpty()) return null;
        return blocked(item, 0);
    }

    private ItemStack blocked(ItemStack item, int depth) {
        // In blacklist mode a match blocks the item; in whitelist mode a non-match blocks it, so
        // every nested item must also be listed.
        if (matches(item) != whitelist) return item;
        // The top item is at depth 0 and the recursion stops after depth 3, so contents up to four
        // levels down are matched and anything deeper is not inspected.
        if (!checkContainers || depth > 3 || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BlockStateMeta state && state.hasBlockState()
                && state.getBlockState() instanceof ShulkerBox box) {
            for (ItemStack inner : box.getInventory().getContents()) {
                if (Items.isEmpty(inner)) continue;
                ItemStack found = blocked(inner, depth + 1);
                if (found != null) return found;
            }
        } else if (meta instanceof BundleMeta bundle && bundle.hasItems()) {
            for (ItemStack inner : bundle.getItems()) {
                if (Items.isEmpty(inner)) continue;
                ItemStack found = blocked(inner, depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Materials are checked first, then predicates in order, and the first hit ends the search.
     */
    private boolean matches(ItemStack item) {
        if (materials.contains(item.getType())) return true;
        for (Predicate<ItemStack> rule : rules) if (rule.test(item)) return true;
        return false;
    }
}
