/*
 * Implements the /cv command and its tab completion, routing each first argument to a player
 * action (open a vault by number, open the selector, rename, set an icon, sort) or to an admin
 * tree, and handing the actual work to the plugin's vault service, selector, maintenance and audit
 * objects. Player handlers check in a fixed order: the sender must be a player, then hold the
 * command permission, then pass the argument count and vault number checks, then have access to
 * that vault number. Admin subcommands use their own name as the permission node, except
 * "inspect", which maps to "view" both when run and when completed. Tab completion mirrors the
 * same tree, filters by permissions, then keeps only options starting with the last typed
 * argument.
 */
package com.zentelio.lite.cocovaults5.command;

import com.zentelio.lite.cocovaults5.CocoVaults;
import com.zentelio.lite.cocovaults5.importer.Importer;
import com.zentelio.lite.cocovaults5.storage.StorageType;
import com.zentelio.lite.cocovaults5.text.Messages;
import com.zentelio.lite.cocovaults5.text.Msg;
import com.zentelio.lite.cocovaults5.text.Placeholders;
import com.zentelio.lite.cocovaults5.text.Text;
import com.zentelio.lite.cocovaults5.util.Items;
import com.zentelio.lite.cocovaults5.vault.Perms;
import com.zentelio.lite.cocovaults5.vault.VaultKey;
import com.zentelio.lite.cocovaults5.vault.VaultService;
import com.zentelio.lite.cocovaults5.vault.ViewMode;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The vault command tree and its tab completion. */
public final class CvCommand implements TabExecutor {

    /**
     * Whitelist of admin subcommands, also used as permission node names and to decide whether
     * "admin" is offered in completion; a subcommand missing here is rejected before its switch
     * case is reached.
     */
    private static final List<String> ADMIN = List.of("reload", "view", "inspect", "forceopen", "list",
            "delete", "clear", "backup", "restore", "purge", "migrate", "import", "info");

    private final CocoVaults plugin;
    /**
     * Item material names offered after "/cv icon <vault>"; built once at construction and used
     * only for suggestions, since the command itself resolves materials through Items.material.
     */
    private final List<String> materials;

    public CvCommand(CocoVaults plugin) {
        this.plugin = plugin;
        // Drops LEGACY_ names, materials that are not items and air, so suggestions only name
        // placeable icon materials.
        this.materials = Arrays.stream(Material.values())
                .filter(m -> !m.name().startsWith("LEGACY_") && m.isItem() && !m.isAir())
                .map(Enum::name)
                .collect(Collectors.toList());
    }

    private Messages messages() {
        return plugin.messages();
    }

    private Perms perms() {
        return plugin.perms();
    }

    private VaultService vaults() {
        return plugin.vaults();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments or "help", the help is shown with its admin section only for senders
        // that pass isAdmin.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            messages().sendHelp(sender, perms().isAdmin(sender));
            return true;
        }

        // Locale.ROOT keeps matching stable under locales with special case rules, where a
        // default-locale lowercase of "ICON" would not equal "icon".
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "admin" -> admin(sender, args);
            case "gui" -> gui(sender);
            case "rename" -> rename(sender, args);
            case "icon" -> icon(sender, args);
            case "sort" -> sort(sender, args);
            default -> {
                // A numeric first argument opens one's own vault: "/cv 3" gives number 3 and calls
                // open. "/cv Steve 2" gives null for "Steve" and 2 for "2", so with the view node
                // it opens Steve's vault 2; "/cv Steve" alone falls to the unknown-command
                // message.
                Integer number = number(args[0]);
                // "/cv <player> <vault>" is a shortcut for viewing another player's vault.
                if (number == null && args.length == 2 && number(args[1]) != null && perms().admin(sender, "view")) {
                    // Passed as a plain view, not an inspect, so the mode still depends on the
                    // edit permission inside view.
                    view(sender, args[0], args[1], false);
                } else if (number == null) {
                    messages().send(sender, Msg.NOT_EXIST_COMMAND);
                } else {
                    // Numbers below 1 still reach open, which reports them as invalid there.
                    open(sender, number);
                }
            }
        }
        return true;
    }

    /**
     * Returns null for consoles and other non-player senders after telling them so; every caller
     * stops on null.
     */
    private Player player(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messages().send(sender, Msg.ONLY_PLAYERS);
        return null;
    }

    /**
     * Permission is checked before the number so players without open rights never learn whether
     * an id is valid; the vault is keyed by the caller's own UUID and opened in owner mode.
     */
    private void open(CommandSender sender, int number) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (!perms().canOpen(player)) {
            messages().send(player, Msg.NO_COMMAND_PERMISSION);
            return;
        }
        if (number < 1) {
            messages().send(player, Msg.INVALID_VAULT_ID);
            messages().send(player, Msg.OPEN_VAULT_USAGE);
            return;
        }
        if (!perms().canAccess(player, number)) {
            messages().send(player, Msg.NO_VAULT_PERMISSION);
            return;
        }
        vaults().open(player, new VaultKey(player.getUniqueId(), number), ViewMode.OWNER);
    }

    /**
     * Same player and open-permission gate as opening by number, then hands over to the selector
     * menu.
     */
    private void gui(CommandSender sender) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (!perms().canOpen(player)) {
            messages().send(player, Msg.NO_COMMAND_PERMISSION);
            return;
        }
        plugin.selector().open(player);
    }

    /** Vault command arguments: {@code /cv <cmd> <vault> ...}. */
    private Integer ownVault(Player player, String[] args, int minArgs, Msg usage) {
        // Shared by rename, icon and sort: minArgs counts the subcommand token, and args[1] is
        // always the vault number. Returns null after sending the reason, so callers just stop.
        // Example: "/cv sort 0" passes the count of 2 but fails the number check and sends both
        // the invalid-id and usage messages.
        if (args.length < minArgs) {
            messages().send(player, usage);
            return null;
        }
        Integer number = number(args[1]);
        if (number == null || number < 1) {
            messages().send(player, Msg.INVALID_VAULT_ID);
            messages().send(player, usage);
            return null;
        }
        if (!perms().canAccess(player, number)) {
            messages().send(player, Msg.NO_VAULT_PERMISSION);
            return null;
        }
        return number;
    }

    private void rename(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (!perms().canRename(player)) {
            messages().send(player, Msg.NO_COMMAND_PERMISSION);
            return;
        }
        Integer number = ownVault(player, args, 3, Msg.RENAME_USAGE);
        if (number == null) {
            return;
        }
        // Everything after the vault number becomes the name, joined with single spaces: "/cv
        // rename 2 My Tools" gives "My Tools".
        String name = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        int max = plugin.settings().vaults().maxNameLength();
        // Two limits apply: the configured maximum on the length reported by Text.visibleLength,
        // and a hard cap of 255 raw characters regardless of that setting. With a maximum of 32, a
        // 40-character visible name is refused with max=32 in the message.
        if (Text.visibleLength(name) > max || name.length() > 255) {
            messages().send(player, Msg.NAME_TOO_LONG, Placeholders.of("max", max));
            return;
        }
        // The confirmation is sent inside the edit callback, so it only appears if the service
        // actually runs the change on the loaded vault.
        vaults().edit(player, new VaultKey(player.getUniqueId(), number), vault -> {
            vaults().rename(vault, name);
            // The name goes in as a raw placeholder after Text.safeName, rather than through the
            // normal placeholder path.
            messages().send(player, Msg.VAULT_RENAMED, Placeholders.of("vault", number).raw("name", Text.safeName(name)));
        });
    }

    private void icon(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (!perms().canChangeIcon(player)) {
            messages().send(player, Msg.NO_COMMAND_PERMISSION);
            return;
        }
        Integer number = ownVault(player, args, 3, Msg.ICON_USAGE);
        if (number == null) {
            return;
        }
        ItemStack icon;
        // "HAND" matches in any case and copies the held item through Items.icon; an empty hand is
        // refused before any vault is touched.
        if (args[2].equalsIgnoreCase("HAND")) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (Items.isEmpty(hand)) {
                messages().send(player, Msg.HAND_EMPTY);
                return;
            }
            icon = Items.icon(hand);
        } else {
            Material material = Items.material(args[2]);
            if (material == null) {
                messages().send(player, Msg.INVALID_MATERIAL, Placeholders.of("material", args[2]));
                messages().send(player, Msg.ICON_USAGE);
                return;
            }
            // Any other word must resolve to a material; the icon is then a single plain stack of
            // it.
            icon = new ItemStack(material);
        }
        vaults().edit(player, new VaultKey(player.getUniqueId(), number), vault -> {
            vaults().setIcon(vault, icon);
            messages().send(player, Msg.VAULT_ICON_CHANGED, Placeholders.of("vault", number));
        });
    }

    private void sort(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (!perms().canSort(player)) {
            messages().send(player, Msg.NO_COMMAND_PERMISSION);
            return;
        }
        Integer number = ownVault(player, args, 2, Msg.SORT_USAGE);
        if (number == null) {
            return;
        }
        vaults().edit(player, new VaultKey(player.getUniqueId(), number), vault -> {
            vaults().sort(vault);
            messages().send(player, Msg.VAULT_SORTED, Placeholders.of("vault", number));
        });
    }

    // ==================================================================
    // administration
    // ==================================================================

    private void admin(CommandSender sender, String[] args) {
        // "/cv admin" alone shows the admin help only to full admins; everyone else gets the plain
        // permission message.
        if (args.length < 2) {
            // Only full admins get the admin help.
            if (!perms().isAdmin(sender)) {
                messages().send(sender, Msg.NO_COMMAND_PERMISSION);
            } else {
                messages().sendHelp(sender, true);
            }
            return;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        // "inspect" shares the "view" permission node, and the admin tab completion applies
        // the same mapping. Keep the two in step.
        String node = sub.equals("inspect") ? "view" : sub;
        // The whitelist check comes before the node check, so an unknown word never reaches
        // perms().admin.
        if (!ADMIN.contains(sub)) {
            // Non-admins cannot tell unknown subcommands from forbidden ones.
            messages().send(sender, perms().isAdmin(sender) ? Msg.ADMIN_UNKNOWN_SUBCOMMAND : Msg.NO_COMMAND_PERMISSION);
            return;
        }
        // The node is the lowercased subcommand, or "view" for "inspect", so one grant covers
        // both.
        if (!perms().admin(sender, node)) {
            messages().send(sender, Msg.NO_COMMAND_PERMISSION);
            return;
        }

        switch (sub) {
            case "reload" -> plugin.reload(sender);
            case "view", "inspect" -> {
                // Needs "/cv admin view <player> <vault>", that is four arguments including
                // "admin".
                if (args.length < 4) {
                    messages().send(sender, Msg.ADMIN_VIEW_USAGE);
                } else {
                    view(sender, args[2], args[3], sub.equals("inspect"));
                }
            }
            case "forceopen" -> forceOpen(sender, args);
            case "list" -> list(sender, args);
            case "delete", "clear" -> deleteOrClear(sender, args, sub.equals("delete"));
            case "backup" -> plugin.maintenance().backup(sender);
            case "restore" -> restore(sender, args);
            case "purge" -> purge(sender, args);
            case "migrate" -> migrate(sender, args);
            case "import" -> importer(sender, args);
            case "info" -> info(sender);
            default -> messages().send(sender, Msg.ADMIN_UNKNOWN_SUBCOMMAND);
        }
    }

    /** {@code /cv admin view <player> <vault>}. */
    private void view(CommandSender sender, String targetName, String vaultArg, boolean inspect) {
        // Viewing opens a menu for the caller, so consoles are turned away. The vault number is
        // checked before the player lookup, so a bad id fails without scanning offline players.
        Player admin = player(sender);
        if (admin == null) {
            return;
        }
        Integer number = number(vaultArg);
        if (number == null || number < 1) {
            messages().send(admin, Msg.INVALID_VAULT_ID);
            messages().send(admin, Msg.ADMIN_VIEW_USAGE);
            return;
        }
        OfflinePlayer target = known(sender, targetName);
        if (target == null) {
            return;
        }
        // "inspect" is always read-only, independent of the edit permission.
        ViewMode mode = inspect || !perms().admin(admin, "edit") ? ViewMode.ADMIN_READ_ONLY : ViewMode.ADMIN_EDIT;
        vaults().open(admin, new VaultKey(target.getUniqueId(), number), mode);
    }

    /** {@code /cv admin forceopen <vault> <player>}. */
    private void forceOpen(CommandSender sender, String[] args) {
        // Argument order here is vault then player, the reverse of view. The target must be online
        // under its exact name, and the vault opens for the target in owner mode, keyed by the
        // target's UUID; the action is written to the audit log after the sender is told.
        if (args.length < 4) {
            messages().send(sender, Msg.ADMIN_FORCEOPEN_USAGE);
            return;
        }
        Integer number = number(args[2]);
        if (number == null || number < 1) {
            messages().send(sender, Msg.INVALID_VAULT_ID);
            messages().send(sender, Msg.ADMIN_FORCEOPEN_USAGE);
            return;
        }
        Player target = Bukkit.getPlayerExact(args[3]);
        if (target == null) {
            messages().send(sender, Msg.PLAYER_NOT_ONLINE, Placeholders.of("player", args[3]));
            return;
        }
        vaults().open(target, new VaultKey(target.getUniqueId(), number), ViewMode.OWNER);
        messages().send(sender, Msg.ADMIN_FORCED_OPEN, Placeholders.of("player", target.getName(), "vault", number));
        plugin.audit().log(sender.getName(), "FORCEOPEN", target.getName() + ":" + number);
    }

    /** {@code /cv admin list <player>}. */
    private void list(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messages().send(sender, Msg.ADMIN_LIST_USAGE);
            return;
        }
        OfflinePlayer target = known(sender, args[2]);
        if (target == null) {
            return;
        }
        // Resolved before the asynchronous call so messages and logs can use it; falls back to the
        // UUID text when the player has no stored name.
        String name = name(target);
        // Failures are unwrapped before logging and reported to the sender as a loading error; no
        // list lines are sent in that case.
        vaults().summaries(target.getUniqueId()).whenComplete((summaries, error) -> {
            if (error != null) {
                plugin.logs().error("Could not list the vaults of " + name, VaultService.unwrap(error));
                messages().send(sender, Msg.ERROR_LOADING_VAULT);
                return;
            }
            if (summaries.isEmpty()) {
                messages().send(sender, Msg.ADMIN_LIST_EMPTY, Placeholders.of("player", name));
                return;
            }
            messages().send(sender, Msg.ADMIN_LIST_HEADER,
                    Placeholders.of("player", name, "count", summaries.size()));
            // A new formatter is built for each callback because SimpleDateFormat is not
            // thread-safe and must not be shared.
            // A bad Date-Format throws here, where whenComplete would keep it unseen, so it is logged.
            SimpleDateFormat dates;
            // The format comes from the GUI settings; an invalid pattern ends the listing after
            // the header, logging the cause.
            try {
                dates = new SimpleDateFormat(plugin.settings().gui().dateFormat());
            } catch (IllegalArgumentException e) {
                plugin.logs().error("Could not list the vaults of " + name, e);
                return;
            }
            // Copying into a TreeMap lists vaults in the natural order of the map's keys. An item
            // count below zero prints "?", a last-modified time of 0 or less prints "-", and a
            // missing name prints "-".
            for (VaultService.Summary summary : new TreeMap<>(summaries).values()) {
                Placeholders ph = Placeholders.of("vault", summary.number(),
                        "items", summary.items() < 0 ? "?" : summary.items(),
                        "size", summary.size(),
                        "last_access", summary.lastModified() > 0
                                ? dates.format(new Date(summary.lastModified())) : "-")
                        .raw("name", summary.name() == null ? "-" : Text.safeName(summary.name()));
                messages().send(sender, Msg.ADMIN_LIST_ENTRY, ph);
            }
        });
    }

    private void deleteOrClear(CommandSender sender, String[] args, boolean delete) {
        // Both commands take "<player> <vault>" at positions 2 and 3; as in view, the number is
        // checked before the player is resolved.
        Msg usage = delete ? Msg.ADMIN_DELETE_USAGE : Msg.ADMIN_CLEAR_USAGE;
        if (args.length < 4) {
            messages().send(sender, usage);
            return;
        }
        Integer number = number(args[3]);
        if (number == null || number < 1) {
            messages().send(sender, Msg.INVALID_VAULT_ID);
            messages().send(sender, usage);
            return;
        }
        OfflinePlayer target = known(sender, args[2]);
        if (target == null) {
            return;
        }
        if (delete) {
            plugin.maintenance().delete(sender, target, number);
        } else {
            plugin.maintenance().clear(sender, target, number);
        }
    }

    /** {@code /cv admin restore <backup> [player]}. */
    private void restore(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messages().send(sender, Msg.RESTORE_USAGE);
            return;
        }
        // Without a fourth argument the filter stays null and the restore is not limited to one
        // player; an unknown player name stops the restore entirely.
        OfflinePlayer only = null;
        if (args.length >= 4) {
            only = known(sender, args[3]);
            if (only == null) {
                return;
            }
        }
        plugin.maintenance().restore(sender, args[2], only);
    }

    /** {@code /cv admin purge empty | inactive [days]}. */
    private void purge(CommandSender sender, String[] args) {
        // Only "empty" and "inactive" are accepted, in any case.
        if (args.length < 3 || !(args[2].equalsIgnoreCase("empty") || args[2].equalsIgnoreCase("inactive"))) {
            messages().send(sender, Msg.PURGE_USAGE);
            return;
        }
        boolean inactive = args[2].equalsIgnoreCase("inactive");
        // Days default to 90 when omitted. "purge inactive" runs with 90, "purge inactive 0" shows
        // usage, and "purge empty abc" still runs because days only matter for inactive purges,
        // which receive 0 otherwise.
        Integer days = args.length >= 4 ? number(args[3]) : Integer.valueOf(90);
        if (inactive && (days == null || days < 1)) {
            messages().send(sender, Msg.PURGE_USAGE);
            return;
        }
        plugin.maintenance().purge(sender, inactive, inactive ? days : 0);
    }

    /** {@code /cv admin migrate <source> <target>}. */
    private void migrate(CommandSender sender, String[] args) {
        if (args.length < 4) {
            messages().send(sender, Msg.ADMIN_MIGRATE_USAGE);
            return;
        }
        StorageType from = storage(sender, args[2]);
        // The target is parsed only if the source was valid, so a bad source produces one error
        // pair instead of two.
        StorageType to = from == null ? null : storage(sender, args[3]);
        if (from == null || to == null) {
            return;
        }
        // Moving data onto the same storage type is refused before maintenance is involved.
        if (from == to) {
            messages().send(sender, Msg.SAME_STORAGE_TYPE);
            messages().send(sender, Msg.ADMIN_MIGRATE_USAGE);
            return;
        }
        plugin.maintenance().migrate(sender, from, to);
    }

    private StorageType storage(CommandSender sender, String name) {
        // Sends the valid type names and the migrate usage on failure, so it is only suited to the
        // migrate command.
        StorageType type = StorageType.parse(name).orElse(null);
        if (type == null) {
            messages().send(sender, Msg.INVALID_STORAGE_TYPE,
                    Placeholders.of("type", name, "types", StorageType.names()));
            messages().send(sender, Msg.ADMIN_MIGRATE_USAGE);
        }
        return type;
    }

    /** {@code /cv admin import <plugin> [DATABASE]}. */
    private void importer(CommandSender sender, String[] args) {
        Map<String, Importer> importers = plugin.importers();
        if (args.length < 3) {
            messages().send(sender, Msg.IMPORTER_USAGE);
            availableImporters(sender, importers);
            return;
        }
        // The map is looked up by the lowercased argument, while the placeholder keeps the
        // sender's spelling.
        Importer importer = importers.get(args[2].toLowerCase(Locale.ROOT));
        Placeholders ph = Placeholders.of("plugin", args[2]);
        if (importer == null) {
            messages().send(sender, Msg.IMPORTER_NOT_FOUND, ph);
            availableImporters(sender, importers);
            return;
        }
        String option = args.length >= 4 ? args[3] : null;
        // The option is passed on raw and may be null; "DATABASE" in any case lets an import run
        // even when the importer reports itself unavailable.
        boolean database = "DATABASE".equalsIgnoreCase(option);
        if (!importer.available() && !database) {
            messages().send(sender, Msg.IMPORTER_UNAVAILABLE, ph);
            return;
        }
        plugin.maintenance().importFrom(sender, importer, option);
    }

    private void availableImporters(CommandSender sender, Map<String, Importer> importers) {
        messages().send(sender, Msg.IMPORTER_AVAILABLE_HEADER);
        // distinct() drops repeated importer instances, so one mapped under several keys is listed
        // once, each with its availability status.
        importers.values().stream().distinct().forEach(importer -> {
            String status = messages().template(importer.available()
                    ? Msg.IMPORTER_STATUS_AVAILABLE : Msg.IMPORTER_STATUS_UNAVAILABLE);
            messages().send(sender, Msg.IMPORTER_AVAILABLE_FORMAT,
                    Placeholders.of("plugin", importer.name()).raw("status", status));
        });
    }

    /** {@code /cv admin info} diagnostic output. */
    private void info(CommandSender sender) {
        VaultService vaults = vaults();
        String backups;
        try {
            // The first listed file is reported as the latest; any failure while listing shows "?"
            // instead of breaking the info output.
            List<Path> files = plugin.maintenance().backups().list();
            backups = files.size() + (files.isEmpty() ? "" : " (latest " + files.get(0).getFileName() + ")");
        } catch (Exception e) {
            backups = "?";
        }

        String nbt = vaults.codecs().nbtAvailable() ? "available" : "NOT available";
        List<String> lines = new ArrayList<>();
        lines.add("<gold>" + plugin.getName() + " <yellow>" + plugin.getDescription().getVersion()
                + " <gray>on " + Bukkit.getBukkitVersion());
        lines.add("<gray>Storage: <white>" + vaults.storage().type().display()
                + " <gray>| Serialization: <white>" + plugin.settings().serialization()
                + " <gray>(NBT-API " + nbt + ")");
        // The cross-server line appears when the storage provides leases or the cross-server
        // setting is on, and shows the lock server name and held lock count only while locks are
        // enabled.
        if (vaults.storage().leases() != null || plugin.settings().crossServer()) {
            lines.add("<gray>Cross-server: <white>" + (vaults.locks().enabled()
                    ? "on as '" + vaults.locks().server() + "', " + vaults.locks().heldCount()
                    + " locks held" : "off"));
        }
        lines.add("<gray>Loaded vaults: <white>" + vaults.loadedCount()
                + " <gray>(open: <white>" + vaults.openCount() + "<gray>)"
                + (vaults.inMaintenance() ? " <red>[maintenance]" : ""));
        lines.add("<gray>Backups: <white>" + backups);
        for (String line : lines) {
            // Lines use tag markup and are converted by Text.colorize, bypassing the message
            // templates.
            sender.sendMessage(Text.colorize(line));
        }
    }

    /** Only known players are accepted. */
    private OfflinePlayer known(CommandSender sender, String input) {
        // A name resolves only if the player is online, has played before, or was given as a UUID;
        // a UUID of a player who never joined is therefore accepted, while an unseen name is not.
        OfflinePlayer target = resolve(input);
        if (target == null || !(target.isOnline() || target.hasPlayedBefore() || isUuid(input))) {
            messages().send(sender, Msg.PLAYER_NEVER_PLAYED, Placeholders.of("player", input));
            return null;
        }
        return target;
    }

    /** Online first, then a UUID, then the offline list. */
    static OfflinePlayer resolve(String input) {
        // Lookup order: exact online name, then a UUID string, then a case-insensitive scan of
        // every known offline player, which grows with the server's player history.
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            return online;
        }
        if (isUuid(input)) {
            return Bukkit.getOfflinePlayer(UUID.fromString(input));
        }
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (input.equalsIgnoreCase(player.getName())) {
                return player;
            }
        }
        return null;
    }

    private static boolean isUuid(String input) {
        try {
            // The 36-character check is needed because UUID.fromString also accepts shortened
            // non-canonical forms.
            return input.length() == 36 && UUID.fromString(input) != null;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static String name(OfflinePlayer player) {
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }

    private static Integer number(String text) {
        try {
            // Surrounding whitespace is ignored and values beyond int range throw and become null;
            // negative values parse, so callers check for numbers below 1.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ==================================================================
    // tab completion
    // ==================================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        String first = args[0].toLowerCase(Locale.ROOT);

        if (args.length == 1) {
            if (sender instanceof Player player) {
                // Suggest only the first ten available vaults.
                perms().available(player).stream().limit(10).forEach(n -> options.add(String.valueOf(n)));
                options.add("gui");
                if (perms().canRename(player)) options.add("rename");
                if (perms().canChangeIcon(player)) options.add("icon");
                if (perms().canSort(player)) options.add("sort");
            }
            options.add("help");
            // "admin" is offered if the sender holds any of the admin nodes.
            if (ADMIN.stream().anyMatch(sub -> perms().admin(sender, sub))) {
                options.add("admin");
            }
        } else if (!first.equals("admin")) {
            if (args.length == 2 && (first.equals("rename") || first.equals("icon") || first.equals("sort"))
                    && sender instanceof Player player) {
                perms().available(player).stream().limit(20).forEach(n -> options.add(String.valueOf(n)));
            } else if (args.length == 3 && first.equals("icon")) {
                options.add("HAND");
                // The full material list is added; the prefix filter and the cap of 80 below trim
                // it.
                options.addAll(materials);
            } else if (args.length == 3 && first.equals("rename")) {
                options.add("<name>");
            }
        } else {
            admin(sender, args, options);
        }

        // Options are kept when they start with the last argument, ignoring case, and at most 80
        // are returned; an empty last argument keeps all options up to that cap.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed))
                .limit(80)
                .collect(Collectors.toList());
    }

    /**
     * Positions follow the command syntax: args[1] is the admin subcommand and args[2] onward its
     * arguments, matching the parsing in the admin command handler.
     */
    private void admin(CommandSender sender, String[] args, List<String> options) {
        if (args.length == 2) {
            ADMIN.stream()
                    .filter(sub -> perms().admin(sender, sub.equals("inspect") ? "view" : sub))
                    .forEach(options::add);
            return;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "view", "inspect", "list", "delete", "clear" -> {
                if (args.length == 3) {
                    onlineNames(options);
                } else if (args.length == 4 && !sub.equals("list")) {
                    // Only "1" is suggested for a vault number, as a hint of the expected form;
                    // list takes no vault.
                    options.add("1");
                }
            }
            case "forceopen" -> {
                if (args.length == 3) {
                    options.add("1");
                } else if (args.length == 4) {
                    onlineNames(options);
                }
            }
            case "migrate" -> {
                if (args.length == 3 || args.length == 4) {
                    for (StorageType type : StorageType.values()) {
                        options.add(type.display());
                    }
                }
            }
            case "import" -> {
                if (args.length == 3) {
                    plugin.importers().values().stream().distinct().forEach(i -> options.add(i.name()));
                } else if (args.length == 4 && args[2].equalsIgnoreCase("CocoVaults3")) {
                    options.add("DATABASE");
                }
            }
            case "restore" -> {
                if (args.length == 3) {
                    try {
                        // File names are suggested without the ".cvbackup.gz" suffix, limited to
                        // twenty entries.
                        plugin.maintenance().backups().list().stream().limit(20)
                                .forEach(path -> options.add(path.getFileName().toString()
                                        .replace(".cvbackup.gz", "")));
                    } catch (Exception ignored) {
                        // Listing the backups is a tab completion comfort, not a command.
                    }
                } else if (args.length == 4) {
                    onlineNames(options);
                }
            }
            case "purge" -> {
                if (args.length == 3) {
                    options.addAll(List.of("empty", "inactive"));
                } else if (args.length == 4 && args[2].equalsIgnoreCase("inactive")) {
                    // Suggested day counts for inactive purges; any positive number is accepted by
                    // the command.
                    options.addAll(List.of("30", "60", "90", "180"));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Adds the names of all online players, unfiltered; the caller's prefix filter narrows them.
     */
    private static void onlineNames(List<String> options) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            options.add(player.getName());
        }
    }
}
