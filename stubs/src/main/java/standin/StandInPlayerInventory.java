// Stand-in for the Bukkit API: a player's 41-slot inventory (36 storage, 4 armour, off hand).
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** The main hand is hotbar slot 0; nothing here changes the held slot. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    public StandInPlayerInventory(InventoryHolder holder) {
        super(holder, 41, "Inventory");
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
