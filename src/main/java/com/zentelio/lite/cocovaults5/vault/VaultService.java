package com.zentelio.lite.cocovaults5.vault;

import com.zentelio.lite.cocovaults5.codec.Codecs;
import com.zentelio.lite.cocovaults5.config.Settings;
import com.zentelio.lite.cocovaults5.storage.Storage;
import com.zentelio.lite.cocovaults5.storage.VaultRecord;
import com.zentelio.lite.cocovaults5.text.Messages;
import com.zentelio.lite.cocovaults5.text.Msg;
import com.zentelio.lite.cocovaults5.text.Placeholders;
import com.zentelio.lite.cocovaults5.util.AuditLog;
import com.zentelio.lite.cocovaults5.util.Items;
import com.zentelio.lite.cocovaults5.util.Lanes;
import com.zentelio.lite.cocovaults5.util.Logs;
import com.zentelio.lite.cocovaults5.util.Sounds;
import com.zentelio.lite.cocovaults5.util.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Loads, opens, saves and unloads vaults. Storage work runs on the owner's lane, so one owner's
 * reads and writes keep their order; everything else, the cache included, is main-thread only.
 */
public final class VaultService {

    /** One vault as the selector, the list command and the placeholders show it. */
    public record Summary(int number, String name, ItemStack icon, int size, int items, long lastModified) {}

    private final Tasks tasks;
    private final Lanes lanes;
    private final Storage storage;
    private final Codecs codecs;
    private final Locks locks;
    private final Perms perms;
    private final Messages messages;
    private final Sounds sounds;
    private final AuditLog audit;
    private final Logs logs;
    private final Supplier<Settings> settings;
    /** Loads in flight and loaded vaults; a failed load is dropped, so the next use reads again. */
    private final Map<VaultKey, CompletableFuture<Vault>> cache = new HashMap<>();
    private final Map<UUID, Long> lastOpen = new HashMap<>();
    /** A count, so overlapping admin tasks keep maintenance on until the last one ends. */
    private final AtomicInteger maintenance = new AtomicInteger();

    public VaultService(Tasks tasks, Lanes lanes, Storage storage, Codecs codecs,
                        Locks locks, Perms perms, Messages messages, Sounds sounds, AuditLog audit,
                        Logs logs, Supplier<Settings> settings) {
        this.tasks = tasks;
        this.lanes = lanes;
        this.storage = storage;
        this.codecs = codecs;
        this.locks = locks;
        this.perms = perms;
        this.messages = messages;
        this.sounds = sounds;
        this.audit = audit;
        this.logs = logs;
        this.settings = settings;
    }

    public void open(Player viewer, VaultKey key, ViewMode mode) {
        if (!allowed(viewer, mode)) return;
        // Only owners lock: the lock keeps one owner's vaults on one server at a time.
        CompletableFuture<Void> lock = mode.isOwner()
                ? locks.acquire(key.owner(), true) : CompletableFuture.completedFuture(null);
        onMain(lock, ignored -> null).thenCompose(ignored -> load(key)).whenComplete((vault, error) -> {
            if (unusable(viewer, key, error) || !viewer.isOnline()) {
                release(key.owner());
                return;
            }
            show(viewer, vault, mode);
        });
    }

    /** Owner restrictions are checked here rather than by the callers, so every way in obeys them. */
    private boolean allowed(Player viewer, ViewMode mode) {
        if (inMaintenance()) return deny(viewer, Msg.VAULTS_MAINTENANCE, Placeholders.NONE);
        if (!mode.isOwner() || perms.bypassesRestrictions(viewer)) return true;
        Settings.Vaults rules = settings.get().vaults();
        if (rules.disabledWorlds().contains(viewer.getWorld().getName().toLowerCase(Locale.ROOT))) {
            return deny(viewer, Msg.VAULT_WORLD_DISABLED, Placeholders.NONE);
        }
        String gameMode = viewer.getGameMode().name();
        if (rules.blockedGamemodes().contains(gameMode)) {
            return deny(viewer, Msg.VAULT_GAMEMODE_BLOCKED, Placeholders.of("gamemode", gameMode.toLowerCase(Locale.ROOT)));
        }
        long now = System.currentTimeMillis();
        Long last = lastOpen.get(viewer.getUniqueId());
        if (last != null && now - last < rules.openCooldownMillis()) return deny(viewer, Msg.VAULT_COOLDOWN, Placeholders.NONE);
        lastOpen.put(viewer.getUniqueId(), now);
        return true;
    }

    private boolean deny(Player player, Msg msg, Placeholders ph) {
        messages.send(player, msg, ph);
        sounds.play(player, Sounds.Kind.DENIED);
        return false;
    }

    /**
     * Reports a failed load, or maintenance that began while it ran (the cache was emptied, so a
     * vault used now would escape it); true when the vault must not be used.
     */
    private boolean unusable(Player player, VaultKey key, Throwable error) {
        if (error == null && !inMaintenance()) return false;
        Throwable cause = error == null ? null : unwrap(error);
        if (cause == null) {
            deny(player, Msg.VAULTS_MAINTENANCE, Placeholders.NONE);
        } else if (cause instanceof Locks.LockedException locked) {
            deny(player, Msg.VAULT_LOCKED, Placeholders.of("server", locked.holder()));
        } else {
            logs.error("Could not load the vault " + name(key.owner()) + ":" + key.number(), cause);
            messages.send(player, Msg.ERROR_LOADING_VAULT);
        }
        return true;
    }

    private void show(Player viewer, Vault vault, ViewMode mode) {
        Inventory inventory = vault.inventory();
        if (inventory == null) {
            // Sized anew at each first open, so a changed size permission takes effect; a shrink
            // compacts the items (see Vault.resize). An offline owner keeps the stored size, as
            // whole chest rows.
            Player owner = Bukkit.getPlayer(vault.owner());
            vault.resize(owner != null ? perms.size(owner, vault.number()) : Items.chestSize(vault.size()));
            VaultHolder holder = new VaultHolder(vault);
            inventory = Bukkit.createInventory(holder, vault.size(), title(viewer, vault, mode));
            holder.bind(inventory);
            inventory.setContents(vault.snapshot());
            vault.attach(inventory);
        }
        vault.viewers().put(viewer.getUniqueId(), mode);
        vault.access();
        // Opening closes what the viewer had open, with its close event. Were that this very
        // inventory, the close would detach it, so a viewer who already sees it only changes mode.
        // Another vault of the same owner closing here keeps the lock, as this one is attached.
        if (viewer.getOpenInventory().getTopInventory() != inventory) viewer.openInventory(inventory);
        sounds.play(viewer, Sounds.Kind.OPEN);
    }

    private String title(Player viewer, Vault vault, ViewMode mode) {
        Settings.Gui gui = settings.get().gui();
        if (mode.isAdmin()) {
            return messages.format(viewer, gui.adminTitle(),
                    Placeholders.of("player", name(vault.owner()), "vault", vault.number()));
        }
        return messages.format(viewer, gui.vaultTitle(), Placeholders.of("vault", vault.number()));
    }

    public void edit(Player player, VaultKey key, Consumer<Vault> change) {
        if (inMaintenance()) {
            deny(player, Msg.VAULTS_MAINTENANCE, Placeholders.NONE);
            return;
        }
        load(key).whenComplete((vault, error) -> {
            if (unusable(player, key, error)) return;
            change.accept(vault);
            vault.access();
            save(vault);
        });
    }

    public void rename(Vault vault, String name) {
        vault.rename(name);
    }

    public void setIcon(Vault vault, ItemStack icon) {
        vault.setIcon(icon);
    }

    public void sort(Vault vault) {
        Inventory inventory = vault.inventory();
        if (inventory != null) {
            // While open the live inventory holds the items; its viewers see the order at once.
            ItemStack[] items = inventory.getContents();
            Items.sort(items);
            inventory.setContents(items);
        } else {
            Items.sort(vault.contents());
        }
        vault.touch();
    }

    /** Main thread; the future completes there too, as the lane's result is handed back. */
    private CompletableFuture<Vault> load(VaultKey key) {
        CompletableFuture<Vault> cached = cache.get(key);
        if (cached != null && !cached.isCompletedExceptionally()) return cached;
        // Permissions are read here, on the main thread, for a vault that is not stored yet.
        Player owner = Bukkit.getPlayer(key.owner());
        int size = owner != null ? perms.size(owner, key.number()) : settings.get().vaults().defaultSize();
        CompletableFuture<Vault> loading = onMain(lanes.submit(key.owner(), () -> read(key, size)), vault -> vault);
        cache.put(key, loading);
        loading.whenComplete((vault, error) -> {
            if (error != null) cache.remove(key, loading);
        });
        return loading;
    }

    private Vault read(VaultKey key, int size) throws Exception {
        VaultRecord record = storage.load(key.owner(), key.number());
        if (record == null) return new Vault(key, false, size, new ItemStack[0], null, null, null, 0L, 0L, null);
        // A DamagedDataException fails the load, so damaged data is never opened nor overwritten.
        ItemStack[] items = codecs.decode(record.data());
        return new Vault(key, true, record.size(), items, record.name(), codecs.decodeIcon(record.icon()),
                record.icon(), record.lastModified(), record.version(),
                new Vault.Stored(record.size(), record.data(), record.name(), record.icon()));
    }

    /**
     * Snapshots on the main thread, encodes and writes on the owner's lane. The lane part only
     * touches Vault's thread-safe bookkeeping, so shutdown can wait for it on the main thread.
     */
    private CompletableFuture<Void> save(Vault vault) {
        ItemStack[] items = vault.snapshot();
        long revision = vault.revision();
        int size = vault.size();
        String name = vault.name();
        long modified = vault.lastModified();
        boolean iconChanged = vault.iconChanged();
        ItemStack icon = vault.iconToEncode();
        String iconData = vault.storedIconData();
        vault.pendingWrites().incrementAndGet();
        return lanes.run(vault.owner(), () -> {
            Vault.Stored stored = new Vault.Stored(size, codecs.encode(items), name,
                    iconChanged ? codecs.encodeIcon(icon) : iconData);
            // A vault never stored compares with an empty one, so merely opening writes nothing.
            Vault.Stored current = vault.stored() != null ? vault.stored() : new Vault.Stored(size, "", null, null);
            if (stored.equals(current)) {
                vault.unchanged(revision);
                return;
            }
            long version = vault.version();
            storage.save(new VaultRecord(vault.owner(), vault.number(), size, stored.data(), name, stored.icon(),
                    modified, Items.count(items), version + 1), version);
            vault.saved(revision, version + 1, stored, iconChanged);
        }).whenComplete((ignored, error) -> {
            vault.pendingWrites().decrementAndGet();
            // The vault stays dirty and loaded, so the next save tries again.
            if (error != null) {
                logs.error("Could not save the vault " + name(vault.owner()) + ":" + vault.number(), unwrap(error));
            }
        });
    }

    public CompletableFuture<Map<Integer, Summary>> summaries(UUID owner) {
        return onMain(lanes.submit(owner, () -> {
            Map<Integer, Summary> found = new HashMap<>();
            for (VaultRecord record : storage.list(owner)) {
                found.put(record.number(), new Summary(record.number(), record.name(),
                        codecs.decodeIcon(record.icon()), record.size(), record.itemCount(), record.lastModified()));
            }
            return found;
        }), found -> {
            // A loaded vault may hold changes not yet saved; one never stored and unchanged is left out.
            for (Vault vault : loaded()) {
                if (!vault.owner().equals(owner) || !found.containsKey(vault.number()) && !vault.isDirty()) continue;
                found.put(vault.number(), new Summary(vault.number(), vault.name(), vault.icon(), vault.size(),
                        vault.itemCount(), vault.lastModified()));
            }
            return found;
        });
    }

    /** The viewer closed the vault's inventory; returns the mode it had, or null. */
    public ViewMode closed(Player player, Vault vault) {
        ViewMode mode = vault.viewers().remove(player.getUniqueId());
        if (mode == null) return null;
        vault.access();
        if (vault.viewers().isEmpty()) {
            boolean admin = vault.adminTouched();
            // The baseline covers the whole shared session, so the last one out reports it.
            Map<String, Integer> baseline = vault.detach();
            if (baseline != null && (admin || audit.logsOwnerChanges())) {
                String diff = VaultAudit.diff(baseline, VaultAudit.count(vault.snapshot()));
                if (!diff.isEmpty()) {
                    audit.log(player.getName(), admin ? "ADMIN_EDIT" : "EDIT",
                            name(vault.owner()) + ":" + vault.number() + " " + diff);
                }
            }
            save(vault);
            release(vault.owner());
        }
        sounds.play(player, Sounds.Kind.CLOSE);
        return mode;
    }

    public void quit(Player player) {
        lastOpen.remove(player.getUniqueId());
        release(player.getUniqueId());
    }

    /** Releases the owner's lock once none of the owner's vaults is open here. */
    private void release(UUID owner) {
        for (Vault vault : loaded()) if (vault.isOpen() && vault.owner().equals(owner)) return;
        locks.release(owner);
    }

    /** Timer on the main thread. */
    public void autoSave() {
        long idleSince = System.currentTimeMillis() - settings.get().cacheTtlSeconds() * 1000L;
        for (Vault vault : loaded()) {
            if (vault.isDirty()) save(vault);
            else if (vault.isIdle() && vault.lastAccess() < idleSince) cache.remove(vault.key());
        }
    }

    /** On disable, on the main thread: closes, saves and waits, for a bounded time. */
    public void shutdown() {
        maintenance.incrementAndGet();
        try {
            flush().get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Failed saves are logged by save(); only a timeout is news here.
            if (!(e instanceof ExecutionException)) logs.warn("Some vaults were still saving at shutdown.");
        }
    }

    public CompletableFuture<Void> beginMaintenance() {
        maintenance.incrementAndGet();
        return flush();
    }

    public void endMaintenance() {
        maintenance.updateAndGet(count -> Math.max(0, count - 1));
    }

    /** Closes and saves every loaded vault and empties the cache; completes when written. */
    private CompletableFuture<Void> flush() {
        List<CompletableFuture<Void>> writes = new ArrayList<>();
        for (Vault vault : loaded()) {
            close(vault);
            writes.add(save(vault));
        }
        cache.clear();
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    /** Main thread; a load still running is waited for, as its copy would be as outdated. */
    public CompletableFuture<Void> evict(VaultKey key) {
        CompletableFuture<Vault> cached = cache.remove(key);
        if (cached == null) return CompletableFuture.completedFuture(null);
        return cached.handle((vault, error) -> vault).thenCompose(vault -> {
            if (vault == null) return CompletableFuture.completedFuture(null);
            close(vault);
            return save(vault);
        });
    }

    /** Closes the vault for its viewers (their close events save it) and detaches what is left. */
    private void close(Vault vault) {
        for (UUID id : List.copyOf(vault.viewers().keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.getOpenInventory().getTopInventory() == vault.inventory()) {
                player.closeInventory();
            }
        }
        // Viewers no close event reached (gone, or looking elsewhere) must not keep it attached.
        vault.viewers().clear();
        vault.detach();
    }

    private List<Vault> loaded() {
        List<Vault> vaults = new ArrayList<>();
        for (CompletableFuture<Vault> future : cache.values()) {
            if (future.isDone() && !future.isCompletedExceptionally()) vaults.add(future.join());
        }
        return vaults;
    }

    /** Completes on the main thread with {@code then} applied there, so callers may touch the server. */
    private <T, R> CompletableFuture<R> onMain(CompletableFuture<T> source, Function<T, R> then) {
        CompletableFuture<R> result = new CompletableFuture<>();
        source.whenComplete((value, error) -> tasks.sync(() -> {
            try {
                if (error != null) result.completeExceptionally(unwrap(error));
                else result.complete(then.apply(value));
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        }));
        return result;
    }

    private static String name(UUID id) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(id);
        return player.getName() != null ? player.getName() : id.toString();
    }

    public static Throwable unwrap(Throwable error) {
        Throwable cause = error;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    public Codecs codecs() { return codecs; }
    public Storage storage() { return storage; }
    public Locks locks() { return locks; }
    public int loadedCount() { return loaded().size(); }
    public int openCount() { return (int) loaded().stream().filter(Vault::isOpen).count(); }
    public boolean inMaintenance() { return maintenance.get() > 0; }
}
