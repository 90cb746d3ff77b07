/*
 * Answers permission questions for vault commands and works out each player's vault count, vault
 * numbers and vault sizes. has passes null or blank nodes, non-player senders and ops, and
 * otherwise accepts the exact node, a literal "*" or a parent wildcard. The count, number and size
 * methods scan the player's effective permissions and read numeric node endings through suffix,
 * ignoring negated grants. configure must run before any check that reads settings.
 */
package com.zentelio.lite.cocovaults5.vault;

import com.zentelio.lite.cocovaults5.config.Settings;
import com.zentelio.lite.cocovaults5.util.Items;

import java.util.SortedSet;
import java.util.TreeSet;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Permission resolution. OPs pass every check; everyone else needs explicit nodes. The
 * available vault numbers are the union of {@code cocovaults.quantity.<n>} and
 * {@code cocovaults.unlocked.<n>} grants, and a per-vault size grant wins over a general one.
 */
public final class Perms {

    /**
     * Upper bound both for vault numbers and for the vault count given to non-op players.
     */
    public static final int MAX_VAULTS = 999;

    private volatile Settings settings;

    public void configure(Settings settings) { this.settings = settings; }

    public boolean has(CommandSender sender, String node) {
        if (node == null || node.isBlank()) return true;
        if (!(sender instanceof Player)) return true;
        if (sender.isOp()) return true;
        if (sender.hasPermission(node) || sender.hasPermission("*")) return true;
        // For "cocovaults.size.12", the loop tries "cocovaults.*" and "cocovaults.size.*", but
        // never "cocovaults.size.12.*".
        String[] parts = node.split("\\.");
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (i > 0) prefix.append('.');
            prefix.append(parts[i]);
            if (sender.hasPermission(prefix + ".*")) return true;
        }
        return false;
    }

    public boolean canOpen(CommandSender sender) { return has(sender, settings.permissions().open()); }
    public boolean canRename(CommandSender sender) { return has(sender, settings.permissions().rename()); }
    public boolean canChangeIcon(CommandSender sender) { return has(sender, settings.permissions().icon()); }
    public boolean canSort(CommandSender sender) { return has(sender, settings.permissions().sort()); }

    public boolean bypassesBlacklist(Player player) {
        String node = settings.permissions().bypassBlacklist();
        return node != null && !node.isBlank() && player.hasPermission(node);
    }

    /** Whether the player has the configured restrictions-bypass node. */
    public boolean bypassesRestrictions(Player player) {
        String node = settings.permissions().bypassRestrictions();
        return node != null && !node.isBlank() && player.hasPermission(node);
    }

    public boolean isAdmin(CommandSender sender) { return has(sender, settings.permissions().admin()); }

    public boolean admin(CommandSender sender, String sub) {
        // The per-subcommand node is checked directly, so the parent-wildcard expansion in has
        // does not apply to it.
        return isAdmin(sender) || sender.hasPermission("cocovaults.admin." + sub);
    }

    /** How many vaults this player may create (OPs: the op-vaults setting). */
    public int maxVaults(Player player) {
        // Ops get the configured op count as it is, without the MAX_VAULTS cap.
        if (player.isOp()) return settings.vaults().opVaults();
        int best = settings.vaults().defaultVaults();
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) continue;
            // Non-matching nodes give -1, so only real quantity grants can raise best; quantity.5
            // plus quantity.12 yields 12.
            int granted = suffix(info.getPermission(), "cocovaults.quantity.");
            if (granted > best) best = granted;
        }
        return Math.min(best, MAX_VAULTS);
    }

    /** The vault numbers this player owns. */
    public SortedSet<Integer> available(Player player) {
        SortedSet<Integer> numbers = new TreeSet<>();
        // With a count of 3 and an unlocked.10 grant, the result is {1, 2, 3, 10}.
        for (int n = 1, max = maxVaults(player); n <= max; n++) numbers.add(n);
        if (!player.isOp()) {
            for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
                if (!info.getValue()) continue;
                int granted = suffix(info.getPermission(), "cocovaults.unlocked.");
                if (granted >= 1 && granted <= MAX_VAULTS) numbers.add(granted);
            }
        }
        return numbers;
    }

    /** May open that specific number (own quantity, or an explicit unlocked grant). */
    public boolean canAccess(Player player, int number) {
        if (number < 1 || number > MAX_VAULTS) return false;
        // Ops may open any number from 1 to 999.
        if (player.isOp() || number <= maxVaults(player)) return true;
        return player.hasPermission("cocovaults.unlocked." + number);
    }

    /** Slot count for one vault: the most specific cocovaults.size grant wins. */
    public int size(Player player, int number) {
        if (player.isOp()) return Items.MAX_SIZE;
        int specific = 0;
        int general = 0;
        // The trailing dot means vault 2 matches "cocovaults.size.2.54" and not
        // "cocovaults.size.25.x".
        String prefix = "cocovaults.size." + number + '.';
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) continue;
            String node = info.getPermission();
            int size = suffix(node, prefix);
            if (valid(size)) { specific = Math.max(specific, size); continue; }
            size = suffix(node, "cocovaults.size.");
            if (valid(size)) general = Math.max(general, size);
        }
        // A specific grant wins even when it is smaller: for vault 3, size.3.27 and size.54 give
        // 27.
        if (specific > 0) return specific;
        if (general > 0) return general;
        return settings.vaults().defaultSize();
    }

    private static boolean valid(int size) {
        // Only whole rows of 9 are accepted, up to Items.MAX_SIZE.
        return size >= 9 && size <= Items.MAX_SIZE && size % 9 == 0;
    }

    /** The numeric suffix of {@code node} when it's exactly {@code prefix + digits}, else -1. */
    private static int suffix(String node, String prefix) {
        if (!node.startsWith(prefix) || node.length() == prefix.length()) return -1;
        String digits = node.substring(prefix.length());
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) return -1;
        }
        try {
            // Capping the suffix at 4 digits keeps parseInt within int range, so a node like
            // "quantity.99999" is ignored.
            return digits.length() > 4 ? -1 : Integer.parseInt(digits);
        } catch (NumberFormatException error) {
            return -1;
        }
    }
}
