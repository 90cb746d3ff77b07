/*
 * Stores a vault as one NBT compound holding the slot count, the server's data version and a
 * "slot_<index>" compound for each non-empty stack, and writes it as UTF-8 text. Reading accepts
 * that text or binary NBT and checks the count. Each slot is stamped with the container's data
 * version when it has none, so LegacyItems can upgrade older items before they are converted.
 * Failed slots are collected, and a single exception then names all of them.
 */
package com.zentelio.lite.cocovaults5.codec;

import com.zentelio.lite.cocovaults5.libs.nbtapi.NBT;
import com.zentelio.lite.cocovaults5.libs.nbtapi.iface.ReadWriteNBT;
import com.zentelio.lite.cocovaults5.util.Items;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/** Vault format backed by NBT-API. */
public final class NbtCodec implements ItemCodec {

    private static final String DATA_VERSION = "DataVersion";

    /**
     * Taken from the server when the codec is built and stamped into every container written, so
     * later reads know which version produced the items.
     */
    private final int dataVersion = Bukkit.getUnsafe().getDataVersion();

    @Override
    public String name() {
        return "NBT";
    }

    @Override
    public byte[] write(ItemStack[] items) {
        ReadWriteNBT container = NBT.createNBTObject();
        // The count lets read recreate the full array, since empty slots have no compound.
        container.setInteger("length", items.length);
        container.setInteger(DATA_VERSION, dataVersion);

        for (int i = 0; i < items.length; i++) {
            // Empty slots are skipped; each stack is stored under its slot index.
            if (!Items.isEmpty(items[i])) {
                // Each converted stack is merged into a fresh compound under the slot's index.
                container.getOrCreateCompound("slot_" + i).mergeCompound(NBT.itemStackToNBT(items[i]));
            }
        }
        // The text form starts with '{', which is what Codecs.decode and read below use to tell it
        // apart from binary NBT.
        return container.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public ItemStack[] read(byte[] payload) throws DamagedDataException {
        ReadWriteNBT container;
        try {
            // A leading '{' means SNBT (current format); otherwise binary NBT.
            container = payload.length > 0 && payload[0] == '{'
                    ? NBT.parseNBT(new String(payload, StandardCharsets.UTF_8))
                    : NBT.readNBT(new ByteArrayInputStream(payload));
        } catch (RuntimeException e) {
            throw new DamagedDataException("Unreadable NBT data", e);
        }

        int length = container.getInteger("length");
        if (length < 0 || length > 1024) throw new DamagedDataException("Invalid NBT length " + length);

        // Null when the container has no version; slots then keep their own version or stay
        // without one.
        Integer written = container.hasTag(DATA_VERSION) ? container.getInteger(DATA_VERSION) : null;
        ItemStack[] items = new ItemStack[length];
        List<Integer> broken = new ArrayList<>();
        Throwable cause = null;

        for (int i = 0; i < length; i++) {
            ReadWriteNBT slot = container.getCompound("slot_" + i);
            // Missing or empty slots stay null.
            if (slot == null || slot.getKeys().isEmpty()) continue;
            try {
                // A version stored on the slot takes precedence over the container's.
                if (written != null && !slot.hasTag(DATA_VERSION)) {
                    slot.setInteger(DATA_VERSION, written);
                }
                if (slot.hasTag(DATA_VERSION)) {
                    // Only slots with a known version pass through LegacyItems. For example, a
                    // potion from version 100 with no tag gets an empty one, while anything at 105
                    // or above is left unchanged.
                    LegacyItems.prepare(slot, slot.getInteger(DATA_VERSION));
                }
                ItemStack item = NBT.itemStackFromNBT(slot);
                if (Items.isEmpty(item)) {
                    // A non-empty slot that decodes to air counts as unreadable.
                    throw new IllegalStateException("item decoded as air: " + slot);
                }
                // The array is filled only for slots that converted successfully; broken slots are
                // left null until the error below is thrown.
                items[i] = item;
            } catch (RuntimeException | LinkageError e) {
                // Record the slot and keep reading the rest.
                broken.add(i);
                // Only the first failure is kept as the cause; later slots add only their index.
                if (cause == null) cause = e;
            }
        }

        if (!broken.isEmpty()) {
            // One broken slot fails the whole read, and the message lists every failed index, for
            // example [3, 7].
            throw new DamagedDataException("Unreadable items in slots " + broken, cause);
        }
        return items;
    }
}
