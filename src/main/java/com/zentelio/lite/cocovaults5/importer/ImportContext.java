package com.zentelio.lite.cocovaults5.importer;

import com.zentelio.lite.cocovaults5.storage.Storage;
import com.zentelio.lite.cocovaults5.storage.VaultRecord;
import com.zentelio.lite.cocovaults5.util.Items;
import com.zentelio.lite.cocovaults5.util.Logs;
import com.zentelio.lite.cocovaults5.vault.VaultService;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Where an importer writes: the current storage, counting what came in and what failed. One
 * import uses it from the bulk lane alone, so the counts need no locking.
 */
public final class ImportContext {
    private final VaultService vaults;
    private final Logs logs;
    private int imported;
    private int failed;

    public ImportContext(VaultService vaults, Logs logs) {
        this.vaults = vaults;
        this.logs = logs;
    }

    /** Stores the items as that vault of the owner, replacing what it held. */
    public void write(UUID owner, int number, ItemStack[] items, String name) throws Exception {
        if (number < 1) throw new IllegalArgumentException("Vault numbers start at 1: " + number);
        Storage storage = vaults.storage();
        VaultRecord old = storage.load(owner, number);
        long version = old == null ? 0 : old.version();
        // Big enough for every used slot and for the rows the source had.
        int size = Items.chestSize(Math.max(Items.highestOccupied(items) + 1, items.length));
        // One above the stored version, so a copy read before the import counts as outdated.
        storage.save(new VaultRecord(owner, number, size, vaults.codecs().encode(items), name, null,
                System.currentTimeMillis(), Items.count(items), version + 1), version);
        imported++;
    }

    /** Stores a vault string in either stored format; damaged data throws, so it counts as failed. */
    public void writeEncoded(UUID owner, int number, String data) throws Exception {
        write(owner, number, vaults.codecs().decode(data), null);
    }

    /** Counts a vault that could not be imported and logs why. */
    public void fail(String what, Exception error) {
        failed++;
        logs.warn("Could not import " + what + ": " + error);
    }

    public int imported() {
        return imported;
    }

    public int failed() {
        return failed;
    }
}
