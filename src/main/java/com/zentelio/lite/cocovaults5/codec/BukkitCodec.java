/*
 * Turns an item array into bytes with Bukkit's object stream and back: an int count, then one
 * object per slot, with null standing for an empty slot. Reading checks the count and the type of
 * each object, and reports any failure as a DamagedDataException. The stream carries no
 * compression or text form of its own; Codecs adds those around these bytes.
 */
package com.zentelio.lite.cocovaults5.codec;

import com.zentelio.lite.cocovaults5.util.Items;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/** Vault format based on the Bukkit object stream; {@link Codecs} wraps it in GZIP and Base64. */
public final class BukkitCodec implements ItemCodec {

    @Override
    public String name() {
        return "Base64";
    }

    @Override
    public byte[] write(ItemStack[] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            // The count is written first so that read can size its array, and trailing empty slots
            // come back as nulls.
            out.writeInt(items.length);
            // Empty slots are written as null so slot positions are kept.
            for (ItemStack item : items) out.writeObject(Items.isEmpty(item) ? null : item);
        }
        return bytes.toByteArray();
    }

    @Override
    public ItemStack[] read(byte[] payload) throws DamagedDataException {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(payload))) {
            int length = in.readInt();
            // The count is checked before it sizes the array, so a corrupt or negative count never
            // reaches the allocation.
            if (length < 0 || length > 1024) throw new DamagedDataException("Invalid item count " + length);
            ItemStack[] items = new ItemStack[length];
            for (int i = 0; i < length; i++) {
                Object object = in.readObject();
                if (object != null && !(object instanceof ItemStack)) {
                    throw new DamagedDataException("Unexpected object " + object.getClass().getName() + " in slot " + i);
                }
                items[i] = (ItemStack) object;
            }
            return items;
        } catch (DamagedDataException e) {
            // Rethrown as is, so its slot-specific message is not wrapped again by the broad catch
            // below.
            throw e;
        } catch (Exception | LinkageError e) {
            throw new DamagedDataException("Unreadable Bukkit item data", e);
        }
    }
}
