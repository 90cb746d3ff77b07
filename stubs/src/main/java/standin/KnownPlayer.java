// Stand-in server: a player the server knows by UUID, with the op flag and permissions set from the console.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class KnownPlayer implements OfflinePlayer {

    private final Server server;
    final UUID id;
    final String name;
    /** True once the player joined, here or in an earlier run (the players file). */
    volatile boolean played;
    volatile boolean op;
    /** Lower-case node to its value; they last until the server stops. */
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    KnownPlayer(Server server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return played;
    }

    @Override
    public Player getPlayer() {
        return server.player(id);
    }
}
