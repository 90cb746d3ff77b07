package com.zentelio.lite.cocovaults5.maintenance;

import com.zentelio.lite.cocovaults5.config.Settings;
import com.zentelio.lite.cocovaults5.importer.ImportContext;
import com.zentelio.lite.cocovaults5.importer.Importer;
import com.zentelio.lite.cocovaults5.storage.Storage;
import com.zentelio.lite.cocovaults5.storage.StorageType;
import com.zentelio.lite.cocovaults5.storage.Storages;
import com.zentelio.lite.cocovaults5.storage.VaultRecord;
import com.zentelio.lite.cocovaults5.text.Messages;
import com.zentelio.lite.cocovaults5.text.Msg;
import com.zentelio.lite.cocovaults5.text.Placeholders;
import com.zentelio.lite.cocovaults5.util.AuditLog;
import com.zentelio.lite.cocovaults5.util.Lanes;
import com.zentelio.lite.cocovaults5.util.Libraries;
import com.zentelio.lite.cocovaults5.util.Logs;
import com.zentelio.lite.cocovaults5.util.Tasks;
import com.zentelio.lite.cocovaults5.vault.VaultKey;
import com.zentelio.lite.cocovaults5.vault.VaultService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The admin sweeps over the whole storage. Each runs on the bulk lane, so sweeps never overlap,
 * then tells the sender what it did and writes an audit line.
 */
public final class Maintenance {

    /** What a finished sweep tells the sender, and its audit details (none when null). */
    private record Done(Msg msg, Placeholders ph, String audit) {
    }

    @FunctionalInterface
    private interface Job<T> {
        Done run(T input) throws Exception;
    }

    private final JavaPlugin plugin;
    private final VaultService vaults;
    private final Lanes lanes;
    private final Tasks tasks;
    private final Messages messages;
    private final AuditLog audit;
    private final Logs logs;
    private final Libraries libraries;
    private final Supplier<Settings> settings;
    private final Backups backups;

    public Maintenance(JavaPlugin plugin, VaultService vaults, Lanes lanes, Tasks tasks, Messages messages,
                       AuditLog audit, Logs logs, Libraries libraries, Supplier<Settings> settings) {
        this.plugin = plugin;
        this.vaults = vaults;
        this.lanes = lanes;
        this.tasks = tasks;
        this.messages = messages;
        this.audit = audit;
        this.logs = logs;
        this.libraries = libraries;
        this.settings = settings;
        this.backups = new Backups(plugin.getDataFolder().toPath().resolve("backups"));
    }

    public Backups backups() {
        return backups;
    }

    public void backup(CommandSender sender) {
        run(sender, "BACKUP", CompletableFuture.completedFuture(null), false, ignored -> writeBackup());
    }

    /** The main class's timer; there is nobody to tell, so the outcome goes to the log. */
    public void scheduledBackup() {
        lanes.bulk(this::writeBackup).whenComplete((done, error) -> {
            if (error != null) logs.error("The scheduled backup failed", VaultService.unwrap(error));
            else logs.info("Backup written: " + done.audit());
        });
    }

    /** Writes a new backup and removes the oldest beyond Keep. */
    private Done writeBackup() throws Exception {
        Path file = backups.next();
        int count = backups.write(file, vaults.storage());
        backups.prune(settings.get().backups().keep());
        String name = file.getFileName().toString();
        return new Done(Msg.BACKUP_CREATED, Placeholders.of("backup", name, "count", count), name + " (" + count + " vaults)");
    }

    /** Puts the backup's vaults back, of every owner or only of {@code only}. */
    public void restore(CommandSender sender, String name, OfflinePlayer only) {
        Path file = backups.find(name);
        if (file == null) {
            messages.send(sender, Msg.BACKUP_NOT_FOUND, Placeholders.of("backup", name));
            return;
        }
        UUID owner = only == null ? null : only.getUniqueId();
        String backup = file.getFileName().toString();
        run(sender, "RESTORE", vaults.beginMaintenance(), true, ignored -> {
            Storage storage = vaults.storage();
            // A first pass reads the whole file, so a damaged backup fails before anything is removed.
            backups.read(file, record -> { });
            // What the backup does not hold for these owners must not survive the restore.
            if (owner == null) storage.clear();
            else for (VaultRecord record : storage.list(owner)) storage.delete(owner, record.number());
            int[] count = {0};
            backups.read(file, record -> {
                if (owner == null || owner.equals(record.owner())) {
                    storage.save(record, -1);
                    count[0]++;
                }
            });
            return new Done(Msg.BACKUP_RESTORED, Placeholders.of("backup", backup, "count", count[0]),
                    backup + (only == null ? "" : " for " + name(only)) + " (" + count[0] + " vaults)");
        });
    }

    public void delete(CommandSender sender, OfflinePlayer owner, int number) {
        remove(sender, owner, number, true);
    }

    public void clear(CommandSender sender, OfflinePlayer owner, int number) {
        remove(sender, owner, number, false);
    }

    /** Deletes the vault, or stores it emptied with its name, icon and size kept. */
    private void remove(CommandSender sender, OfflinePlayer player, int number, boolean delete) {
        UUID owner = player.getUniqueId();
        String target = name(player) + ":" + number;
        Placeholders ph = Placeholders.of("player", name(player), "vault", number);
        // Evicting first closes the vault for its viewers and saves it, so no cached copy writes the
        // old contents back over the change.
        run(sender, delete ? "DELETE" : "CLEAR", vaults.evict(new VaultKey(owner, number)), false, ignored -> {
            Storage storage = vaults.storage();
            VaultRecord old = storage.load(owner, number);
            if (old == null) return new Done(Msg.ADMIN_VAULT_NOT_FOUND, ph, null);
            if (delete) {
                storage.delete(owner, number);
                return new Done(Msg.ADMIN_VAULT_DELETED, ph, target);
            }
            storage.save(new VaultRecord(owner, number, old.size(), "", old.name(), old.icon(),
                    System.currentTimeMillis(), 0, old.version() + 1), old.version());
            return new Done(Msg.ADMIN_VAULT_CLEARED, ph, target);
        });
    }

    /** Removes vaults with no items, or those unchanged for {@code days}. */
    public void purge(CommandSender sender, boolean inactive, int days) {
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        Predicate<VaultRecord> purged = inactive
                ? record -> record.lastModified() < cutoff
                : record -> record.data() == null || record.data().isBlank();
        // The matches are evicted before removal, so a loaded copy cannot write a purged vault back.
        CompletableFuture<List<VaultKey>> found = lanes.bulk(() -> {
            List<VaultKey> keys = new ArrayList<>();
            vaults.storage().forEach(record -> {
                if (purged.test(record)) keys.add(new VaultKey(record.owner(), record.number()));
            });
            return keys;
        }).thenCompose(this::evict);
        run(sender, "PURGE", found, false, keys -> {
            Storage storage = vaults.storage();
            int removed = 0;
            for (VaultKey key : keys) {
                // Checked again, because the save on eviction may have changed the vault.
                VaultRecord record = storage.load(key.owner(), key.number());
                if (record != null && purged.test(record) && storage.delete(key.owner(), key.number())) removed++;
            }
            return new Done(Msg.PURGE_DONE, Placeholders.of("count", removed),
                    (inactive ? "inactive " + days + " days" : "empty") + " (" + removed + " vaults)");
        });
    }

    /** Evicts the vaults on the main thread; completes with the keys once all are saved and dropped. */
    private CompletableFuture<List<VaultKey>> evict(List<VaultKey> keys) {
        CompletableFuture<List<VaultKey>> evicted = new CompletableFuture<>();
        tasks.sync(() -> CompletableFuture.allOf(keys.stream().map(vaults::evict).toArray(CompletableFuture[]::new))
                .whenComplete((ignored, error) -> {
                    if (error != null) evicted.completeExceptionally(error);
                    else evicted.complete(keys);
                }));
        return evicted;
    }

    /** Copies every vault of one backend into another. */
    public void migrate(CommandSender sender, StorageType from, StorageType to) {
        run(sender, "MIGRATE", vaults.beginMaintenance(), true, ignored -> {
            List<Storage> created = new ArrayList<>();
            try {
                Storage source = backend(from, created);
                Storage target = backend(to, created);
                int[] count = {0};
                source.forEach(record -> {
                    target.save(record, -1);
                    count[0]++;
                });
                return new Done(Msg.MIGRATE_DONE, Placeholders.of("count", count[0], "from", from.display(), "to", to.display()),
                        from.display() + " to " + to.display() + " (" + count[0] + " vaults)");
            } finally {
                created.forEach(Storage::close);
            }
        });
    }

    /** The live storage when it is of that type, so one database is never opened twice; else a new one. */
    private Storage backend(StorageType type, List<Storage> created) throws Exception {
        if (vaults.storage().type() == type) return vaults.storage();
        Storage storage = Storages.create(type, settings.get(), plugin.getDataFolder().toPath(), libraries, logs);
        created.add(storage);
        storage.open();
        return storage;
    }

    public void importFrom(CommandSender sender, Importer importer, String option) {
        run(sender, "IMPORT", vaults.beginMaintenance(), true, ignored -> {
            ImportContext context = new ImportContext(vaults, logs);
            importer.run(context, option);
            return new Done(Msg.IMPORT_DONE,
                    Placeholders.of("plugin", importer.name(), "count", context.imported(), "failed", context.failed()),
                    importer.name() + " (" + context.imported() + " vaults, " + context.failed() + " failed)");
        });
    }

    /**
     * Runs the job on the bulk lane once {@code ready} completes. With {@code maintenance}, ready is
     * the service's beginMaintenance, and maintenance ends however that or the job went.
     */
    private <T> void run(CommandSender sender, String action, CompletableFuture<T> ready, boolean maintenance,
                         Job<T> job) {
        ready.thenCompose(input -> lanes.bulk(() -> job.run(input))).whenComplete((done, error) -> {
            if (maintenance) vaults.endMaintenance();
            tasks.sync(() -> {
                if (error != null) {
                    Throwable cause = VaultService.unwrap(error);
                    String task = action.toLowerCase(Locale.ROOT);
                    logs.error("The admin " + task + " failed", cause);
                    messages.send(sender, Msg.ADMIN_TASK_FAILED, Placeholders.of("task", task,
                            "error", cause.getMessage() != null ? cause.getMessage() : cause.toString()));
                    return;
                }
                messages.send(sender, done.msg(), done.ph());
                if (done.audit() != null) audit.log(sender.getName(), action, done.audit());
            });
        });
    }

    private static String name(OfflinePlayer player) {
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }
}
