// Stand-in for the Bukkit API: an inventory that holds stacks in slots.
package standin;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Like a server's inventory, setItem stores a copy while getItem and getContents hand out the
 * stored stacks, so changing one of those changes the slot. Empty stacks are stored as null.
 */
public class StandInInventory implements Inventory, Serializable {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException(items.length + " stacks do not fit " + slots.length + " slots");
        }
        clear();
        for (int i = 0; i < items.length; i++) setItem(i, items[i]);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = empty(item) ? null : item.clone();
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null stack is skipped here, unlike Bukkit, which rejects null elements with
            // IllegalArgumentException.
            if (empty(item)) continue;
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                ItemStack here = slots[slot];
                if (here == null || !here.isSimilar(item) || here.getAmount() >= max) continue;
                int moved = Math.min(amount, max - here.getAmount());
                here.setAmount(here.getAmount() + moved);
                amount -= moved;
            }
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(amount, max));
                slots[slot] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
