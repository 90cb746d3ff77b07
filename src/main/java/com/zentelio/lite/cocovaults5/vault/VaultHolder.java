package com.zentelio.lite.cocovaults5.vault;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The per-open inventory holder linking an inventory back to its vault. */
public final class VaultHolder implements InventoryHolder {

    private final Vault vault;
    private Inventory inventory;

    VaultHolder(Vault vault) { this.vault = vault; }

    public Vault vault() { return vault; }

    /**
     * Set after construction, so getInventory() returns null until bind runs.
     */
    void bind(Inventory inventory) { this.inventory = inventory; }

    @Override
    public Inventory getInventory() { return inventory; }
}
