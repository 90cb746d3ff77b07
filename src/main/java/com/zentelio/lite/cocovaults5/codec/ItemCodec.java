package com.zentelio.lite.cocovaults5.codec;

import org.bukkit.inventory.ItemStack;

/**
 * One item-serialization format. Choosing which format is used is left to {@link Codecs}.
 */
public interface ItemCodec {

    /** Human-readable format name for logs ("NBT" / "Base64"). */
    String name();

    /** Serializes the array into a byte payload. */
    byte[] write(ItemStack[] items) throws Exception;

    /** Deserializes an array; unreadable content is a {@link DamagedDataException}. */
    ItemStack[] read(byte[] payload) throws DamagedDataException;
}
