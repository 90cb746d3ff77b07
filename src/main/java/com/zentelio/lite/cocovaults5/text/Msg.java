/*
 * Holds the fixed English texts that Messages fills, colours and sends. Each text goes through
 * Messages.format, which replaces every {key} made of lowercase letters and underscores, then
 * turns known <tag> and & codes into § colours. Messages.sendHelp walks values() in declaration
 * order and picks constants by name prefix alone, so both a constant's name and its place matter.
 */
package com.zentelio.lite.cocovaults5.text;

/** Every message the plugin sends, with its English text and the placeholders its callers fill. */
public enum Msg {
    NOT_EXIST_COMMAND("<red>Unknown command. Use <yellow>/cv help<red>."),
    ONLY_PLAYERS("<red>Only players can use this command."),
    NO_COMMAND_PERMISSION("<red>You do not have permission to do that."),
    NO_VAULT_PERMISSION("<red>You do not have access to that vault."),
    INVALID_VAULT_ID("<red>That is not a valid vault number."),
    /**
     * <vault> is no colour tag, so Text.colorize leaves it on screen as typed; the same holds for
     * <name>, <player> and the other argument hints.
     */
    OPEN_VAULT_USAGE("<gray>Usage: <yellow>/cv <vault>"),
    RENAME_USAGE("<gray>Usage: <yellow>/cv rename <vault> <name>"),
    ICON_USAGE("<gray>Usage: <yellow>/cv icon <vault> <material|HAND>"),
    SORT_USAGE("<gray>Usage: <yellow>/cv sort <vault>"),
    /**
     * A key the caller leaves unfilled stays in the output as the literal text {max}.
     */
    NAME_TOO_LONG("<red>That name is too long (at most {max} characters)."),
    /**
     * <reset> clears the green before {name}, so the name starts uncoloured, and <green> restores
     * the colour for the closing full stop.
     */
    VAULT_RENAMED("<green>Vault #{vault} is now called <reset>{name}<green>."),
    HAND_EMPTY("<red>You are not holding an item."),
    INVALID_MATERIAL("<red>Unknown item: <yellow>{material}"),
    VAULT_ICON_CHANGED("<green>The icon of vault #{vault} was changed."),
    VAULT_SORTED("<green>Vault #{vault} was sorted."),
    ADMIN_UNKNOWN_SUBCOMMAND("<red>Unknown admin command. Use <yellow>/cv admin<red>."),
    ADMIN_VIEW_USAGE("<gray>Usage: <yellow>/cv admin view|inspect <player> <vault>"),
    ADMIN_FORCEOPEN_USAGE("<gray>Usage: <yellow>/cv admin forceopen <vault> <player>"),
    PLAYER_NOT_ONLINE("<red>{player} is not online."),
    ADMIN_FORCED_OPEN("<green>Opened vault #{vault} for {player}."),
    ADMIN_LIST_USAGE("<gray>Usage: <yellow>/cv admin list <player>"),
    ADMIN_LIST_EMPTY("<gray>{player} has no stored vaults."),
    ADMIN_LIST_HEADER("<gold>Vaults of {player} <gray>({count}):"),
    /**
     * {last_access} works as a key because the key pattern allows underscores.
     */
    ADMIN_LIST_ENTRY("<yellow>#{vault} <white>{name} <gray>- {items} items, {size} slots, changed {last_access}"),
    ERROR_LOADING_VAULT("<red>The vault data could not be loaded; the error is in the server log."),
    ADMIN_DELETE_USAGE("<gray>Usage: <yellow>/cv admin delete <player> <vault>"),
    ADMIN_CLEAR_USAGE("<gray>Usage: <yellow>/cv admin clear <player> <vault>"),
    RESTORE_USAGE("<gray>Usage: <yellow>/cv admin restore <backup> [player]"),
    PURGE_USAGE("<gray>Usage: <yellow>/cv admin purge empty|inactive [days]"),
    ADMIN_MIGRATE_USAGE("<gray>Usage: <yellow>/cv admin migrate <from> <to>"),
    SAME_STORAGE_TYPE("<red>The source and the target storage are the same."),
    INVALID_STORAGE_TYPE("<red>Unknown storage type <yellow>{type}<red>. Use one of: {types}"),
    IMPORTER_USAGE("<gray>Usage: <yellow>/cv admin import <plugin> [DATABASE]"),
    IMPORTER_NOT_FOUND("<red>No importer for <yellow>{plugin}<red>."),
    IMPORTER_UNAVAILABLE("<red>{plugin} cannot be imported: its data or plugin was not found."),
    IMPORTER_AVAILABLE_HEADER("<gold>Importers:"),
    /**
     * Filling {status} with an IMPORTER_STATUS_ text keeps its colour only through
     * Placeholders.raw; a plain value is added after colouring, so <green> would show literally.
     */
    IMPORTER_AVAILABLE_FORMAT("<gray>- <yellow>{plugin}<gray>: {status}"),
    IMPORTER_STATUS_AVAILABLE("<green>available"),
    IMPORTER_STATUS_UNAVAILABLE("<red>not available"),
    PLAYER_NEVER_PLAYED("<red>{player} has never played on this server."),
    // The help is every HELP_ constant in this order; HELP_ADMIN_ ones are shown to admins only.
    HELP_HEADER("<gold>CocoVaults <gray>commands:"),
    HELP_OPEN("<yellow>/cv <vault> <gray>- open one of your vaults"),
    HELP_GUI("<yellow>/cv gui <gray>- pick a vault from a menu"),
    HELP_RENAME("<yellow>/cv rename <vault> <name> <gray>- rename a vault"),
    HELP_ICON("<yellow>/cv icon <vault> <material|HAND> <gray>- change the icon of a vault"),
    HELP_SORT("<yellow>/cv sort <vault> <gray>- sort a vault"),
    HELP_ADMIN_HEADER("<gold>Admin commands:"),
    HELP_ADMIN_RELOAD("<yellow>/cv admin reload <gray>- reload the settings"),
    HELP_ADMIN_VIEW("<yellow>/cv admin view|inspect <player> <vault> <gray>- open a player's vault (inspect: read-only; also /cv <player> <vault>)"),
    HELP_ADMIN_FORCEOPEN("<yellow>/cv admin forceopen <vault> <player> <gray>- open a vault for an online player"),
    HELP_ADMIN_LIST("<yellow>/cv admin list <player> <gray>- list a player's vaults"),
    HELP_ADMIN_DELETE("<yellow>/cv admin delete|clear <player> <vault> <gray>- delete or empty a vault"),
    HELP_ADMIN_BACKUP("<yellow>/cv admin backup <gray>- back up all vaults"),
    HELP_ADMIN_RESTORE("<yellow>/cv admin restore <backup> [player] <gray>- restore a backup"),
    HELP_ADMIN_PURGE("<yellow>/cv admin purge empty|inactive [days] <gray>- remove empty or inactive vaults"),
    HELP_ADMIN_MIGRATE("<yellow>/cv admin migrate <from> <to> <gray>- copy the vaults to another storage"),
    HELP_ADMIN_IMPORT("<yellow>/cv admin import <plugin> [DATABASE] <gray>- import vaults from another plugin"),
    HELP_ADMIN_INFO("<yellow>/cv admin info <gray>- show the state of the plugin"),
    /**
     * Non-help constants may sit after the help ones, since sendHelp selects by prefix, not by
     * position.
     */
    RELOADED("<green>Settings.yml reloaded."),
    /**
     * A plain {error} value is not searched again for keys or tags, so braces or & codes in an
     * exception message show as typed.
     */
    RELOAD_FAILED("<red>Settings.yml could not be reloaded: {error}"),
    ITEM_BLACKLISTED("<red>You cannot store <yellow>{item}<red> in a vault."),
    BACKUP_CREATED("<green>Backup <yellow>{backup}<green> written with {count} vaults."),
    BACKUP_NOT_FOUND("<red>There is no backup named <yellow>{backup}<red>."),
    BACKUP_RESTORED("<green>Restored {count} vaults from <yellow>{backup}<green>."),
    ADMIN_VAULT_NOT_FOUND("<red>{player} has no vault #{vault}."),
    ADMIN_VAULT_DELETED("<green>Deleted vault #{vault} of {player}."),
    ADMIN_VAULT_CLEARED("<green>Emptied vault #{vault} of {player}."),
    PURGE_DONE("<green>Purged {count} vaults."),
    MIGRATE_DONE("<green>Copied {count} vaults from {from} to {to}."),
    IMPORT_DONE("<green>Imported {count} vaults from {plugin}; {failed} failed."),
    ADMIN_TASK_FAILED("<red>The {task} failed: {error}"),
    /**
     * Sent whenever VaultService's maintenance count is above zero, which overlapping admin tasks
     * hold up until the last one ends.
     */
    VAULTS_MAINTENANCE("<red>Vaults are being maintained; try again in a moment."),
    VAULT_WORLD_DISABLED("<red>Vaults cannot be opened in this world."),
    /**
     * VaultService.allowed fills {gamemode} with the lowercased game mode name, so SURVIVAL
     * becomes survival.
     */
    VAULT_GAMEMODE_BLOCKED("<red>Vaults cannot be opened in {gamemode} mode."),
    VAULT_COOLDOWN("<red>Please wait a moment before opening a vault again."),
    /**
     * VaultService.unusable fills {server} with the lock holder named by a Locks.LockedException.
     */
    VAULT_LOCKED("<red>Your vaults are in use on server <yellow>{server}<red>; try again shortly."),
    /**
     * The lone semicolon closes the constant list, so a new message can be added above it with a
     * trailing comma.
     */
    ; // end of messages

    private final String text;

    /**
     * Each constant keeps its text unchanged; Messages.format builds a new string for every send,
     * so a message can be sent any number of times.
     */
    Msg(String text) {
        this.text = text;
    }

    /** The English text, with its tags and placeholders not yet filled in. */
    public String text() {
        return text;
    }
}
