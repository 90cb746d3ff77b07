// Stand-in for the NBT-API library (the build would bundle the real one): its static entry points.
package com.zentelio.lite.cocovaults5.libs.nbtapi;

import com.zentelio.lite.cocovaults5.libs.nbtapi.iface.ReadWriteNBT;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Items use the classic layout {id:"minecraft:stone",Count:1b,tag:{...}}, the tag holding what
 * the stand-in's ItemMeta holds.
 */
public final class NBT {

    private NBT() {
    }

    public static ReadWriteNBT createNBTObject() {
        return new Compound();
    }

    /** @throws IllegalArgumentException when the text is not an SNBT compound */
    public static ReadWriteNBT parseNBT(String snbt) {
        return Snbt.parse(snbt);
    }

    /** Binary NBT, GZIP-compressed or not; damaged data throws a RuntimeException. */
    public static ReadWriteNBT readNBT(InputStream in) {
        return BinaryNbt.read(in);
    }

    /**
     * The real library writes what the server's own item format holds, which on the 1.21.1 this
     * server reports is id, count and components rather than this Count and tag layout; the tag
     * here holds only the meta fields mapped below.
     */
    public static ReadWriteNBT itemStackToNBT(ItemStack item) {
        Compound nbt = new Compound();
        nbt.put("id", item.getType().getKey().toString());
        int amount = item.getAmount();
        nbt.put("Count", amount == (byte) amount ? (Object) (byte) amount : (Object) amount);
        if (item.hasItemMeta()) {
            Compound tag = tag(item.getItemMeta());
            if (!tag.getKeys().isEmpty()) nbt.put("tag", tag);
        }
        return nbt;
    }

    /** @return the stack, or null when its id, or a contained item's, is missing or no item's */
    public static ItemStack itemStackFromNBT(ReadWriteNBT nbt) {
        Compound item = (Compound) nbt;
        Material type = item.get("id") instanceof String id ? Material.matchMaterial(id) : null;
        int amount = item.getInteger("Count");
        if (type == null || !type.isItem() || amount <= 0) return null;
        ItemStack stack = new ItemStack(type, amount);
        Compound tag = item.getCompound("tag");
        ItemMeta meta = stack.getItemMeta();
        if (tag == null || meta == null) return stack;
        if (!read(tag, meta)) return null;
        stack.setItemMeta(meta);
        return stack;
    }

    private static Compound tag(ItemMeta meta) {
        Compound tag = new Compound();
        if (meta instanceof Damageable wear && wear.hasDamage()) tag.put("Damage", wear.getDamage());
        if (meta.hasDisplayName()) tag.getOrCreateCompound("display").put("Name", meta.getDisplayName());
        if (meta.hasLore()) tag.getOrCreateCompound("display").put("Lore", new ArrayList<Object>(meta.getLore()));
        if (meta.hasEnchants()) {
            List<Object> enchantments = new ArrayList<>();
            for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet()) {
                Compound enchantment = new Compound();
                enchantment.put("id", e.getKey().getKey().toString());
                enchantment.put("lvl", (short) (int) e.getValue());
                enchantments.add(enchantment);
            }
            tag.put("Enchantments", enchantments);
        }
        if (meta.hasCustomModelData()) tag.put("CustomModelData", meta.getCustomModelData());
        if (!meta.getItemFlags().isEmpty()) {
            // ItemFlag is declared in the order of the game's HideFlags bits.
            int bits = 0;
            for (ItemFlag flag : meta.getItemFlags()) bits |= 1 << flag.ordinal();
            tag.put("HideFlags", bits);
        }
        if (meta instanceof BlockStateMeta state && state.hasBlockState()
                && state.getBlockState() instanceof ShulkerBox box) {
            List<Object> items = new ArrayList<>();
            ItemStack[] contents = box.getInventory().getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] == null || contents[slot].getType().isAir()) continue;
                Compound entry = new Compound();
                entry.put("Slot", (byte) slot);
                entry.mergeCompound(itemStackToNBT(contents[slot]));
                items.add(entry);
            }
            // Written even when empty: a box with a set, empty state differs from one with none.
            tag.getOrCreateCompound("BlockEntityTag").put("Items", items);
        }
        if (meta instanceof BundleMeta bundle && bundle.hasItems()) {
            List<Object> items = new ArrayList<>();
            for (ItemStack content : bundle.getItems()) items.add(itemStackToNBT(content));
            tag.put("Items", items);
        }
        return tag;
    }

    /** Fills the meta from the tag; false when a contained item is unreadable. */
    private static boolean read(Compound tag, ItemMeta meta) {
        if (meta instanceof Damageable wear) wear.setDamage(tag.getInteger("Damage"));
        Compound display = tag.getCompound("display");
        if (display != null && display.get("Name") instanceof String name) meta.setDisplayName(name);
        if (display != null && display.get("Lore") instanceof List<?> lines) {
            List<String> lore = new ArrayList<>();
            for (Object line : lines) lore.add(String.valueOf(line));
            meta.setLore(lore);
        }
        for (Compound e : compounds(tag.get("Enchantments"))) {
            NamespacedKey key = NamespacedKey.fromString(e.getString("id"));
            Enchantment enchantment = key == null ? null : Enchantment.getByKey(key);
            // The game drops enchantments it does not know, and so does this.
            if (enchantment != null) meta.addEnchant(enchantment, e.getInteger("lvl"), true);
        }
        if (tag.hasTag("CustomModelData")) meta.setCustomModelData(tag.getInteger("CustomModelData"));
        int bits = tag.getInteger("HideFlags");
        for (ItemFlag flag : ItemFlag.values()) if ((bits & 1 << flag.ordinal()) != 0) meta.addItemFlags(flag);

        Compound blockEntity = tag.getCompound("BlockEntityTag");
        if (meta instanceof BlockStateMeta state && blockEntity != null
                && state.getBlockState() instanceof ShulkerBox box) {
            for (Compound entry : compounds(blockEntity.get("Items"))) {
                ItemStack content = itemStackFromNBT(entry);
                int slot = entry.getInteger("Slot");
                if (content == null || slot < 0 || slot >= box.getInventory().getSize()) return false;
                box.getInventory().setItem(slot, content);
            }
            state.setBlockState(box);
        }
        if (meta instanceof BundleMeta bundle && tag.hasTag("Items")) {
            List<ItemStack> contents = new ArrayList<>();
            for (Compound entry : compounds(tag.get("Items"))) {
                ItemStack content = itemStackFromNBT(entry);
                if (content == null) return false;
                contents.add(content);
            }
            bundle.setItems(contents);
        }
        return true;
    }

    private static List<Compound> compounds(Object list) {
        List<Compound> out = new ArrayList<>();
        if (list instanceof List<?> l) for (Object o : l) if (o instanceof Compound c) out.add(c);
        return out;
    }
}
