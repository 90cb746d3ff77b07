// Stand-in for the Bukkit API: a stack of one item type with its meta.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

/**
 * Unlike Bukkit's ItemStack, this stub is final and implements java.io.Serializable instead of
 * ConfigurationSerializable, so it passes through plain Java object streams.
 */
public final class ItemStack implements Cloneable, Serializable {

    private Material type;
    private int amount;
    /** Null while the meta is empty, so equal stacks compare equal however they were built. */
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy; changes reach the stack only through setItemMeta. Null for air. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        return StandInItemMeta.forType(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta != null && !(itemMeta instanceof StandInItemMeta)) return false;
        store((StandInItemMeta) itemMeta);
        return true;
    }

    private void store(StandInItemMeta source) {
        StandInItemMeta converted = source == null ? null : source.convert(type);
        meta = converted == null || converted.equals(StandInItemMeta.forType(type)) ? null : converted;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    /** Same type and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta != null ? ", " + meta : "") + "}";
    }
}
