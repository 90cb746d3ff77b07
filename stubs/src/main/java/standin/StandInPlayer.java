// Stand-in server: an online player; its messages, sounds and inventory views print to the console.
package standin;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class StandInPlayer implements Player {

    private final Server server;
    final KnownPlayer known;
    private final boolean playedBefore;
    private final PlayerInventory inventory = new StandInPlayerInventory(this);
    final Inventory enderChest = new StandInInventory(this, 27, "Ender Chest");
    private final InventoryView crafting;
    private volatile InventoryView open;
    volatile World world;
    volatile GameMode gameMode = GameMode.SURVIVAL;

    StandInPlayer(Server server, KnownPlayer known, boolean playedBefore, World world) {
        this.server = server;
        this.known = known;
        this.playedBefore = playedBefore;
        this.world = world;
        crafting = new InventoryView(new StandInInventory(this, 5, "Crafting"), this, "Crafting");
        open = crafting;
    }

    @Override
    public String getName() {
        return known.name;
    }

    @Override
    public UUID getUniqueId() {
        return known.id;
    }

    @Override
    public boolean isOnline() {
        return server.player(known.id) == this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean isOp() {
        return known.op;
    }

    @Override
    public boolean hasPermission(String name) {
        Boolean value = known.permissions.get(name.toLowerCase(Locale.ROOT));
        return value != null ? value : known.op;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return known.permissions.entrySet().stream()
                .map(node -> new PermissionAttachmentInfo(node.getKey(), node.getValue()))
                .collect(Collectors.toSet());
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + getName() + "] " + message);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[" + getName() + "] sound " + sound);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** True while something other than the crafting grid is open. */
    boolean hasOpen() {
        return open != crafting;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        server.checkMainThread("openInventory");
        // A close handler may open another inventory; that one is closed too.
        while (hasOpen()) {
            closeInventory();
        }
        String title = inventory instanceof StandInInventory titled ? titled.title() : "";
        // No InventoryOpenEvent is fired here, unlike Bukkit, where a handler can cancel the
        // opening so that nothing opens and null is returned.
        open = new InventoryView(inventory, this, title);
        server.print("[" + getName() + "] opens \"" + title + "\" (" + inventory.getSize() + " slots)");
        return open;
    }

    @Override
    public InventoryView getOpenInventory() {
        return open;
    }

    @Override
    public void closeInventory() {
        server.checkMainThread("closeInventory");
        if (!hasOpen()) {
            return;
        }
        InventoryView view = open;
        // Reset first, so a handler that opens or closes an inventory does not meet this one again.
        open = crafting;
        server.print("[" + getName() + "] closes \"" + view.getTitle() + "\"");
        server.plugins().callEvent(new InventoryCloseEvent(view));
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        // The location is always 0, 64, 0 in the player's world in this stub, while Bukkit gives
        // the player's real position.
        return new Location(world, 0, 64, 0);
    }
}
