package com.zentelio.lite.cocovaults5.vault;

import com.zentelio.lite.cocovaults5.util.Items;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A vault instance: identity + live inventory + audit/meta fields + persistence bookkeeping.
 */
public final class Vault {

    /** An immutable snapshot of a row's payload and meta. */
    public record Stored(int size, String data, String name, String icon) {}

    private final VaultKey key;
    private final boolean existed;
    private int size;
    private ItemStack[] contents;
    private String name;
    private ItemStack icon;
    /** Stored encoded form of {@link #icon}. */
    private String iconData;
    /** The icon changed since {@link #iconData} last matched the live item. */
    private boolean iconChanged;
    private long iconRevision;
    private long lastModified;
    /** Access stamp for idle eviction. */
    private long lastAccess = System.currentTimeMillis();
    private Inventory inventory;
    private final Map<UUID, ViewMode> viewers = new LinkedHashMap<>();
    /** Audit baseline at session start, for the close diff. */
    private Map<String, Integer> sessionStart;
    /** An admin edited the live inventory during this session. */
    private boolean adminTouched;
    private long revision;
    private volatile long savedRevision;
    private volatile long version;
    private volatile Stored stored;
    private final AtomicInteger pendingWrites = new AtomicInteger();

    Vault(VaultKey key, boolean existed, int size, ItemStack[] contents, String name, ItemStack icon,
          String iconData, long lastModified, long version, Stored stored) {
        this.key = key;
        this.existed = existed;
        this.size = size;
        // Keeps every loaded slot even when the data is longer than size, so nothing is lost
        // before a resize.
        this.contents = Items.copy(contents, Math.max(size, contents.length));
        this.name = name;
        this.icon = icon;
        this.iconData = iconData;
        this.lastModified = lastModified;
        this.version = version;
        this.stored = stored;
    }

    public VaultKey key() { return key; }
    public UUID owner() { return key.owner(); }
    public int number() { return key.number(); }
    /** Whether this vault already existed when it was loaded. */
    public boolean existed() { return existed; }
    public int size() { return size; }
    public String name() { return name; }
    public ItemStack icon() { return icon; }
    public long lastModified() { return lastModified; }
    public Inventory inventory() { return inventory; }
    public Map<UUID, ViewMode> viewers() { return viewers; }
    public boolean isOpen() { return inventory != null; }

    /** Loaded, view-less, and fully persisted — safe to unload. */
    public boolean isIdle() {
        // All four must hold. An open, viewed, writing or unsaved vault is never idle.
        return inventory == null && viewers.isEmpty()
                && pendingWrites.get() == 0 && !isDirty();
    }

    public long lastAccess() { return lastAccess; }

    public void access() { lastAccess = System.currentTimeMillis(); }

    public boolean isDirty() { return revision != savedRevision; }

    public void touch() {
        // Every change also counts as an access, pushing back idle eviction.
        revision++;
        lastModified = System.currentTimeMillis();
        lastAccess = lastModified;
    }

    /** Mark that an admin changed the live inventory, and dirty the vault. */
    public void touchByAdmin() {
        adminTouched = true;
        touch();
    }

    public long revision() { return revision; }

    public ItemStack[] snapshot() {
        // While open, the live inventory is the source of truth. The copy is always exactly size
        // slots.
        return Items.copy(inventory != null ? inventory.getContents() : contents, size);
    }

    public int itemCount() {
        return Items.count(inventory != null ? inventory.getContents() : contents);
    }

    int highestOccupied() {
        return Items.highestOccupied(inventory != null ? inventory.getContents() : contents);
    }

    ItemStack[] contents() { return contents; }

    void setContents(ItemStack[] newContents) { contents = Items.copy(newContents, size); }

    /** Attach the live inventory and baseline the audit counts. */
    void attach(Inventory inventory) {
        this.inventory = inventory;
        // Baseline taken when the inventory attaches; detach hands it to the close diff.
        this.sessionStart = VaultAudit.count(inventory.getContents());
        this.adminTouched = false;
    }

    /** Detach the live inventory back into plain contents; returns the session baseline. */
    Map<String, Integer> detach() {
        // Returns null when not open, leaving contents untouched.
        if (inventory == null) return null;
        contents = Items.copy(inventory.getContents(), size);
        inventory = null;
        Map<String, Integer> baseline = sessionStart;
        sessionStart = null;
        return baseline;
    }

    /** Whether an admin edited the live inventory this session. */
    boolean adminTouched() { return adminTouched; }

    /** Apply a size change; returns the actual size. Compacts on shrink. */
    int resize(int target) {
        int clamped = target;
        if (clamped < contents.length) {
            Items.compact(contents, clamped);
            int needed = Items.highestOccupied(contents);
            // Compaction could not bring every item under the target, so the size is raised to
            // Items.chestSize of the occupied slot count instead.
            if (needed >= clamped) clamped = Items.chestSize(needed + 1); // could not fit all
        }
        if (clamped != size) {
            size = clamped;
            contents = Items.copy(contents, clamped);
            touch();
        } else if (contents.length != size) {
            contents = Items.copy(contents, size);
        }
        return size;
    }

    void rename(String newName) {
        // A null or blank name clears the custom name.
        this.name = newName == null || newName.isBlank() ? null : newName;
        touch();
    }

    /** Set a custom icon; its encoding is produced later from {@link #iconToEncode}. */
    synchronized void setIcon(ItemStack newIcon) {
        this.icon = newIcon;
        this.iconData = null;
        this.iconChanged = true;
        touch();
        // Records the revision of this icon change so saved() can tell whether an encoding is
        // outdated.
        this.iconRevision = revision;
    }

    /** A defensive copy of the icon that still needs encoding, or null when encoded. */
    synchronized ItemStack iconToEncode() {
        return iconChanged && icon != null ? icon.clone() : null;
    }

    /** Encoded icon for a save, or null when unknown/changed. */
    synchronized String storedIconData() {
        // Null while a change is pending, so a save never writes the previous icon's encoding.
        return iconChanged ? null : iconData;
    }

    synchronized boolean iconChanged() { return iconChanged; }

    long version() { return version; }

    Stored stored() { return stored; }

    /** Confirm a save: align storage bookkeeping. */
    synchronized void saved(long revisionWritten, long newVersion, Stored newStored,
                            boolean iconEncoded) {
        this.version = newVersion;
        this.stored = newStored;
        // savedRevision only moves forward, so a late-finishing older save cannot undo a newer
        // one's clean mark.
        if (revisionWritten > savedRevision) savedRevision = revisionWritten;
        if (iconEncoded && iconRevision <= revisionWritten) {
            // Only adopt the encoded icon if the icon has not been replaced since it
            // was taken — a change after the save would otherwise never be persisted.
            this.iconData = newStored.icon();
            this.iconChanged = false;
        }
    }

    /** The payload matches storage; record the revision so the dirty mark clears. */
    void unchanged(long revisionWritten) {
        // Same forward-only rule as saved().
        if (revisionWritten > savedRevision) savedRevision = revisionWritten;
    }

    AtomicInteger pendingWrites() { return pendingWrites; }
}
