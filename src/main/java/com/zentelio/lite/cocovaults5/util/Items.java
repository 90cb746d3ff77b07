package com.zentelio.lite.cocovaults5.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/** Pure slot-array helpers. */
public final class Items {
    /** The largest storage a single vault may declare (six full chest rows). */
    public static final int MAX_SIZE = 54;

    private Items() {
    }

    public static boolean isEmpty(ItemStack item) {
        // Null, air, or an amount of zero or less all count as an empty slot.
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    public static int count(ItemStack[] items) {
        int count = 0;
        if (items != null) for (ItemStack item : items) if (!isEmpty(item)) count++;
        return count;
    }

    /** A defensive copy sized to the declared storage; absent slots and air become null. */
    public static ItemStack[] copy(ItemStack[] items, int size) {
        // The result is always exactly size long. Input slots past size are dropped, and a shorter
        // input is padded with null.
        ItemStack[] copy = new ItemStack[size];
        if (items != null) for (int i = 0; i < Math.min(size, items.length); i++)
            copy[i] = isEmpty(items[i]) ? null : items[i].clone();
        return copy;
    }

    public static int highestOccupied(ItemStack[] items) {
        // Returns -1 when every slot is empty.
        for (int i = items.length - 1; i >= 0; i--) if (!isEmpty(items[i])) return i;
        return -1;
    }

    /** Chest-inventory size (multiple of 9) large enough for the given storage count. */
    public static int chestSize(int slots) {
        // Rounds up to whole rows of nine: 10 slots give 2 rows and 18, 0 slots give 9, and
        // anything above 54 gives 54.
        int rows = (Math.max(1, slots) + 8) / 9;
        return Math.min(MAX_SIZE, rows * 9);
    }

    /** Shift every occupied slot above {@code limit} into the free slots below it, in place. */
    public static void compact(ItemStack[] items, int limit) {
        // free only moves forward, because every slot before it is already occupied. When no free
        // slot is left below limit, the remaining stacks stay where they are.
        int free = 0;
        for (int i = limit; i < items.length; i++) {
            if (isEmpty(items[i])) continue;
            while (free < limit && !isEmpty(items[free])) free++;
            if (free >= limit) return;
            items[free] = items[i];
            items[i] = null;
        }
    }

    /** Merge compatible stacks, then order stacks by material, display name and largest first, in place. */
    public static void sort(ItemStack[] items) {
        for (int i = 0; i < items.length; i++) {
            if (isEmpty(items[i])) continue;
            // Stops pulling from later stacks once stack i is full.
            for (int j = i + 1; j < items.length && items[i].getAmount() < items[i].getMaxStackSize(); j++) {
                if (isEmpty(items[j]) || !items[i].isSimilar(items[j])) continue;
                int moved = Math.min(items[j].getAmount(),
                        items[i].getMaxStackSize() - items[i].getAmount());
                items[i].setAmount(items[i].getAmount() + moved);
                // An emptied donor becomes null, so the outer loop skips it.
                if (moved == items[j].getAmount()) items[j] = null;
                else items[j].setAmount(items[j].getAmount() - moved);
            }
        }
        // Empty slots are dropped before sorting. Stacks with the same material and display name
        // put the larger amount first.
        ItemStack[] sorted = Arrays.stream(items)
                .filter(item -> !isEmpty(item))
                .sorted(Comparator
                        .comparing((ItemStack item) -> item.getType().name())
                        .thenComparing(item -> item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                                ? item.getItemMeta().getDisplayName() : "")
                        .thenComparing(ItemStack::getAmount, Comparator.reverseOrder()))
                .toArray(ItemStack[]::new);
        // Sorted stacks are packed from slot 0, and every remaining slot is cleared.
        Arrays.fill(items, null);
        System.arraycopy(sorted, 0, items, 0, sorted.length);
    }

    /** An item material by name, or null when the name is unknown or not an item. */
    public static Material material(String name) {
        if (name == null || name.isBlank()) return null;
        // Uppercase is tried first, so "stone" matches. The trimmed name as given is the second
        // attempt.
        Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        if (material == null) material = Material.matchMaterial(name.trim());
        // Materials that are not items, and air, return null.
        return material == null || !material.isItem() || material.isAir() ? null : material;
    }

    /** A display copy of a stored stack: one item, tooltip details hidden, damage cleared. */
    public static ItemStack icon(ItemStack source) {
        // Works on a clone, so the stored stack is never changed.
        ItemStack icon = source.clone();
        icon.setAmount(1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS,
                    ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_DESTROYS, ItemFlag.HIDE_PLACED_ON,
                    ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            // The displayed copy does not show the stored item's wear.
            if (meta instanceof Damageable wear) wear.setDamage(0);
            // The meta is written back because changes to it do not reach the stack on their own.
            icon.setItemMeta(meta);
        }
        return icon;
    }

    public static String describe(ItemStack item) {
        return item.getAmount() + "x " + item.getType().name();
    }
}
