/*
 * Answers %cocovaults_...% requests from the placeholder library with vault counts and per-vault
 * fields for one player. Permission-based values need the player to be online, while name, item
 * and free values come from each owner's vault summaries, cached by UUID. A cache read never
 * waits. It returns what is stored and, when the entry is missing or older than 30 seconds, starts
 * an asynchronous reload that replaces the entry when it finishes.
 */
package com.zentelio.lite.cocovaults5.hook;

import com.zentelio.lite.cocovaults5.CocoVaults;
import com.zentelio.lite.cocovaults5.text.Text;
import com.zentelio.lite.cocovaults5.vault.VaultService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Exposes vault data for {@code %cocovaults_*%} placeholders.
 */
public final class PlaceholderHook extends PlaceholderExpansion {

    /** How long a player's index stays fresh before the next read refreshes it. */
    private static final long REFRESH = 30_000L;

    /**
     * time is when the entry was stored, in epoch milliseconds.
     */
    private record Cached(long time, Map<Integer, VaultService.Summary> vaults) {
    }

    private final CocoVaults plugin;
    /**
     * The completion callback of the summary lookup also writes entries, so a concurrent map is
     * used.
     */
    private final Map<UUID, Cached> cache = new ConcurrentHashMap<>();

    public PlaceholderHook(CocoVaults plugin) {
        this.plugin = plugin;
    }

    /** Resolves PlaceholderAPI placeholders in the text. */
    public static String apply(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    @Override
    public String getIdentifier() {
        return "cocovaults";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when the placeholder library reloads its
     * expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    /** Drops a player's cached index. */
    public void forget(UUID player) {
        // The next read for this player starts a fresh load and sees an empty map until that load
        // completes.
        cache.remove(player);
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        if (offline == null) {
            return "";
        }
        Player player = offline.getPlayer();
        String key = params.toLowerCase();

        return switch (key) {
            // For an offline player the fixed keys return an empty string, except used_vaults,
            // which counts the cached summaries.
            case "max_vaults" -> player == null ? "" : String.valueOf(plugin.perms().maxVaults(player));
            case "available_vaults" ->
                    player == null ? "" : String.valueOf(plugin.perms().available(player).size());
            case "used_vaults" ->
                    String.valueOf(vaults(offline.getUniqueId()).size());
            default -> {
                // Other keys are split at the last underscore into a field and a vault number, so
                // "name_3" gives field "name" and vault 3. A key with no underscore or a
                // non-numeric suffix returns null, which leaves the placeholder unresolved.
                int split = key.lastIndexOf('_');
                if (split < 0) {
                    yield null;
                }
                int number;
                try {
                    number = Integer.parseInt(key.substring(split + 1));
                } catch (NumberFormatException notAVault) {
                    yield null;
                }
                String field = key.substring(0, split);

                if (field.equals("size")) {
                    yield player == null ? "" : String.valueOf(plugin.perms().size(player, number));
                }
                VaultService.Summary summary = vaults(offline.getUniqueId()).get(number);
                yield switch (field) {
                    case "name" -> summary == null || summary.name() == null
                            ? "" : Text.colorize(Text.safeName(summary.name()));
                    // A negative item count is reported as 0.
                    case "items" -> summary == null ? "0" : String.valueOf(Math.max(0, summary.items()));
                    // Without a summary, the whole permitted size counts as free. With one, size
                    // 27 and 5 items give 22.
                    case "free" -> summary == null
                            ? (player == null ? "" : String.valueOf(plugin.perms().size(player, number)))
                            : String.valueOf(Math.max(0, summary.size() - Math.max(0, summary.items())));
                    default -> null;
                };
            }
        };
    }

    private Map<Integer, VaultService.Summary> vaults(UUID owner) {
        Cached cached = cache.get(owner);
        long now = System.currentTimeMillis();
        // The stale entry is rewritten with the current time before the reload starts, so reads in
        // the next 30 seconds start no further load. The first read for an owner returns an empty
        // map. If the load fails, thenAccept skips its callback and the old data stays until the
        // next refresh.
        if (cached == null || now - cached.time() > REFRESH) {
            cache.put(owner, new Cached(now, cached == null ? Map.of() : cached.vaults()));
            plugin.vaults().summaries(owner).thenAccept(result ->
                    cache.put(owner, new Cached(System.currentTimeMillis(), result)));
        }
        return cache.get(owner).vaults();
    }
}
