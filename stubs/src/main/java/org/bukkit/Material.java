// Stand-in for the Bukkit API: a modest set of block and item types.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR, CAVE_AIR(false), VOID_AIR(false), WATER(false), FIRE(false),
    STONE, DIRT, COBBLESTONE, BEDROCK, DIAMOND, GOLD_INGOT, IRON_INGOT,
    CHEST, ENDER_CHEST, BARRIER, ARROW, BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    ENDER_PEARL(16), DIAMOND_SWORD(1), IRON_SWORD(1), DIAMOND_PICKAXE(1), POTION(1),
    SHULKER_BOX(1), RED_SHULKER_BOX(1), BUNDLE(1),
    // The eggs that old numeric spawn eggs are upgraded to.
    CREEPER_SPAWN_EGG, SKELETON_SPAWN_EGG, SPIDER_SPAWN_EGG, ZOMBIE_SPAWN_EGG, SLIME_SPAWN_EGG,
    GHAST_SPAWN_EGG, ZOMBIE_PIGMAN_SPAWN_EGG, ENDERMAN_SPAWN_EGG, CAVE_SPIDER_SPAWN_EGG,
    SILVERFISH_SPAWN_EGG, BLAZE_SPAWN_EGG, MAGMA_CUBE_SPAWN_EGG, BAT_SPAWN_EGG, WITCH_SPAWN_EGG,
    ENDERMITE_SPAWN_EGG, GUARDIAN_SPAWN_EGG, SHULKER_SPAWN_EGG, PIG_SPAWN_EGG, SHEEP_SPAWN_EGG,
    COW_SPAWN_EGG, CHICKEN_SPAWN_EGG, SQUID_SPAWN_EGG, WOLF_SPAWN_EGG, MOOSHROOM_SPAWN_EGG,
    OCELOT_SPAWN_EGG, HORSE_SPAWN_EGG, RABBIT_SPAWN_EGG, VILLAGER_SPAWN_EGG,
    LEGACY_STONE;

    private final int maxStackSize;
    private final boolean item;

    Material() {
        this(64, true);
    }

    Material(int maxStackSize) {
        this(maxStackSize, true);
    }

    Material(boolean item) {
        this(64, item);
    }

    Material(int maxStackSize, boolean item) {
        this.maxStackSize = maxStackSize;
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public NamespacedKey getKey() {
        // Bukkit's getKey throws for a legacy material; here LEGACY_STONE gets
        // minecraft:legacy_stone.
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** By name in any case, with an optional "minecraft:" prefix and spaces for underscores. */
    public static Material matchMaterial(String name) {
        // Bukkit also deletes non-word characters, so "stone!" matches STONE there but gives null
        // here.
        String upper = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (upper.startsWith("MINECRAFT:")) upper = upper.substring("MINECRAFT:".length());
        try {
            return valueOf(upper);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
