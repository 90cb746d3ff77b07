// Stand-in server: a stand-in plug-in whose vaults the console's `seed` line fills.
package standin;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface Seedable {

    /** Stores a vault of that owner and number holding the stack. */
    void seed(UUID owner, int number, ItemStack item) throws Exception;
}
