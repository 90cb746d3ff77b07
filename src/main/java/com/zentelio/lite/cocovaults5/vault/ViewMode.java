package com.zentelio.lite.cocovaults5.vault;

/** How a player views an open vault. */
public enum ViewMode {
    OWNER,
    OWNER_FROM_SELECTOR,
    ADMIN_EDIT,
    /** An admin view that is read-only. */
    ADMIN_READ_ONLY;

    /**
     * Opening from the selector still counts as owner access.
     */
    public boolean isOwner() { return this == OWNER || this == OWNER_FROM_SELECTOR; }
    public boolean isAdmin() { return this == ADMIN_EDIT || this == ADMIN_READ_ONLY; }
    /**
     * Only ADMIN_READ_ONLY is read-only. Both owner modes and ADMIN_EDIT can change contents.
     */
    public boolean readOnly() { return this == ADMIN_READ_ONLY; }
}
