package com.zentelio.lite.cocovaults5.codec;

import com.zentelio.lite.cocovaults5.libs.nbtapi.iface.ReadWriteNBT;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Upgrades items saved on an older data version: spawn eggs with a numeric
 * {@code Damage} id become a matching spawn egg (or a pig egg carrying an
 * {@code EntityTag}), and old potions without a {@code tag} compound get an empty one.
 */
final class LegacyItems {

    /**
     * Indexed by the low byte of an egg's Damage value. Ids not listed below stay null.
     */
    private static final String[] MOBS = new String[256];
    /**
     * These mobs have no egg item of their own, so they get a pig egg carrying an EntityTag.
     */
    private static final Set<String> NO_EGG = new HashSet<>(Arrays.asList(
            "giant", "ender_dragon", "wither", "snow_golem", "iron_golem"));

    private static final int POTION_TAGS = 102;
    private static final int ENTITY_TAG_EGGS = 105;

    static {
        String[] mobs = {"50", "creeper", "51", "skeleton", "52", "spider", "53", "giant",
                "54", "zombie", "55", "slime", "56", "ghast", "57", "zombie_pigman",
                "58", "enderman", "59", "cave_spider", "60", "silverfish", "61", "blaze",
                "62", "magma_cube", "63", "ender_dragon", "64", "wither", "65", "bat",
                "66", "witch", "67", "endermite", "68", "guardian", "69", "shulker",
                "90", "pig", "91", "sheep", "92", "cow", "93", "chicken", "94", "squid",
                "95", "wolf", "96", "mooshroom", "97", "snow_golem", "98", "ocelot",
                "99", "iron_golem", "100", "horse", "101", "rabbit", "120", "villager"};
        // Entries are (id, name) pairs. Every id must be below 256 to fit MOBS.
        for (int i = 0; i < mobs.length; i += 2) MOBS[Integer.parseInt(mobs[i])] = mobs[i + 1];
    }

    private LegacyItems() {
    }

    /** Repairs a single item when the vault was saved on an older data version. */
    static void prepare(ReadWriteNBT item, int dataVersion) {
        // Items at or above ENTITY_TAG_EGGS are never changed. Potions also need the lower
        // POTION_TAGS bound.
        if (dataVersion >= ENTITY_TAG_EGGS) return;
        String type = item.getString("id");

        if ("minecraft:spawn_egg".equals(type)) {
            spawnEgg(item);
        } else if ("minecraft:potion".equals(type) && dataVersion < POTION_TAGS && !item.hasTag("tag")) {
            // Give old potions without a tag compound an empty one.
            item.getOrCreateCompound("tag");
        }
    }

    private static void spawnEgg(ReadWriteNBT item) {
        // The mask maps any short into 0..255. For example, Damage 306 gives 50, which is creeper.
        String mob = MOBS[item.getShort("Damage").shortValue() & 0xFF];
        boolean ownEgg = mob != null && !NO_EGG.contains(mob);

        // An unknown id becomes a plain pig egg with no EntityTag.
        item.setString("id", ownEgg ? "minecraft:" + mob + "_spawn_egg" : "minecraft:pig_spawn_egg");
        item.setShort("Damage", (short) 0);
        if (mob != null && !ownEgg) {
            item.getOrCreateCompound("tag").getOrCreateCompound("EntityTag").setString("id", "minecraft:" + mob);
        }
    }
}
