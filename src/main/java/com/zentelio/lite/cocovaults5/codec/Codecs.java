/*
 * Keeps the Bukkit codec at all times, keeps the NBT codec only when the server has it, and holds
 * the codec chosen for writing. Encoding runs the writer's bytes through GZIP and then Base64.
 * Decoding reverses those two steps and then picks a reader from the first payload bytes, not from
 * the current writer. This keeps vaults saved in either format readable after the writer changes.
 * The writer field is volatile, so a change made by use is seen by threads that encode later.
 */
package com.zentelio.lite.cocovaults5.codec;

import com.zentelio.lite.cocovaults5.util.Items;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.inventory.ItemStack;

/**
 * Owns both item codecs and the user-selected writer. Serialization failures propagate
 * to the caller.
 */
public final class Codecs {

    private final ItemCodec bukkit = new BukkitCodec();
    private final ItemCodec nbt;
    private volatile ItemCodec writer;

    public Codecs(boolean nbtAvailable) {
        this.nbt = nbtAvailable ? new NbtCodec() : null;
        // When NBT is present it is the default writer until use picks otherwise.
        this.writer = nbt != null ? nbt : bukkit;
    }

    /** Selects the writing format from config; returns the active format name. */
    public String use(String preferred) {
        // Any other name falls back to Bukkit, and so does "NBT" when NBT is unavailable. For
        // example, use("nbt") without NBT returns "Base64".
        this.writer = "NBT".equalsIgnoreCase(preferred) && nbt != null ? nbt : bukkit;
        return writer.name();
    }

    public boolean nbtAvailable() {
        return nbt != null;
    }

    /** @return encoded vault, or "" when there is nothing to save */
    public String encode(ItemStack[] items) throws Exception {
        // A vault with no items is saved as "" and decode turns blank text back into a zero-length
        // array, so its original slot count is not kept.
        if (Items.count(items) == 0) return "";
        return envelope(writer.write(items));
    }

    public ItemStack[] decode(String data) throws DamagedDataException {
        if (data == null || data.isBlank()) return new ItemStack[0];

        byte[] payload;
        try {
            // A malformed Base64 string fails with IllegalArgumentException, and data that is not
            // valid compressed input fails with IOException; both are reported as damaged data
            // below.
            payload = open(data);
        } catch (IOException | IllegalArgumentException e) {
            throw new DamagedDataException("Stored data is not valid Base64/GZIP", e);
        }

        // The format is sniffed on the decompressed payload: text NBT starts with '{', and
        // payloads starting with bytes 0x1F 0x8B are treated as binary NBT.
        boolean snbt = payload.length > 0 && payload[0] == '{';
        boolean binaryNbt = payload.length > 1 && (payload[0] & 0xFF) == 0x1F && (payload[1] & 0xFF) == 0x8B;
        if (snbt || binaryNbt) {
            // The Bukkit codec cannot read NBT payloads, so the call fails here instead of falling
            // through.
            if (nbt == null) {
                throw new DamagedDataException("Vault uses NBT format but NBT-API is not available on this server");
            }
            return nbt.read(payload);
        }
        // Bukkit object stream magic 0xACED.
        if (payload.length > 1 && (payload[0] & 0xFF) == 0xAC && (payload[1] & 0xFF) == 0xED) {
            return bukkit.read(payload);
        }
        throw new DamagedDataException("Unknown item format");
    }

    /** @return encoded single icon, or null when empty */
    public String encodeIcon(ItemStack icon) throws Exception {
        // An icon is stored as a one-element array with the active writer, so it uses the same
        // envelope and detection as vaults.
        return Items.isEmpty(icon) ? null : envelope(writer.write(new ItemStack[]{icon}));
    }

    public ItemStack decodeIcon(String source) {
        try {
            ItemStack[] decoded = decode(source);
            // Blank, empty or damaged data all yield null, so callers cannot tell a missing icon
            // from an unreadable one.
            return decoded.length > 0 && !Items.isEmpty(decoded[0]) ? decoded[0] : null;
        } catch (DamagedDataException e) {
            return null;
        }
    }

    /** GZIP → Base64, shared by both codec formats. */
    private static String envelope(byte[] payload) throws IOException {
        // The initial capacity only sizes the buffer; the output grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(payload.length / 2 + 64);
        // Closing the GZIP stream at the end of this block writes its trailer, so the bytes must
        // be read only after it closes.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(payload);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static byte[] open(String data) throws IOException {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // stored text that has been wrapped still decodes.
        byte[] compressed = Base64.getMimeDecoder().decode(data);
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            return gzip.readAllBytes();
        }
    }
}
