// Stand-in for the Bukkit API: the sounds of the registry (the ones the plug-in's settings name).
package org.bukkit;

import java.util.Locale;

public enum Sound implements Keyed {
    BLOCK_CHEST_OPEN, BLOCK_CHEST_CLOSE, ENTITY_VILLAGER_NO, UI_BUTTON_CLICK;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT).replace('_', '.'));
    }
}
