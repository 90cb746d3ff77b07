/*
 * Keeps each vault as one text file at root/<owner uuid>/vault_<n>.<ext>, leaving the text format
 * to subclasses through encode and decode. The pattern built from the extension both filters
 * directory listings and recovers the vault number from a file name. Every read goes through
 * read(), and list, forEach, count and clear walk only owner directories whose names are canonical
 * UUIDs. Call open() before use to create the root; save ignores the expected version and writes
 * through AtomicFiles.
 */
package com.zentelio.lite.cocovaults5.storage.file;

import com.zentelio.lite.cocovaults5.storage.Storage;
import com.zentelio.lite.cocovaults5.storage.VaultRecord;
import com.zentelio.lite.cocovaults5.util.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code <root>/<uuid>/vault_<n>.<ext>}: one file per vault, so a manual edit or a wipe only ever
 * touches that one vault. Saves are atomic.
 */
public abstract class FileStorage implements Storage {
    private final Path root;
    private final String extension;
    private final Pattern fileName;

    protected FileStorage(Path root, String extension) {
        this.root = root;
        this.extension = extension;
        // The extension is quoted so its dot is literal, and matches() needs the whole name:
        // "vault_12.json" gives group 12, while "vault_12.json.tmp" is skipped.
        this.fileName = Pattern.compile("vault_(\\d+)\\." + Pattern.quote(extension));
    }

    /**
     * The file's modification time is passed in so a format can fall back to it when no timestamp
     * is stored.
     */
    protected abstract VaultRecord decode(UUID owner, int number, String text, long lastModified) throws Exception;

    protected abstract String encode(VaultRecord record) throws Exception;

    @Override
    public void open() throws IOException {
        // createDirectories does nothing if the root already exists, so reopening is harmless.
        Files.createDirectories(root);
    }

    /** Files hold no live resources; nothing to release. */
    @Override
    public void close() {
    }

    public Path root() {
        return root;
    }

    /**
     * The file name mirrors the fileName pattern, so vaultFiles() finds every file written here
     * and number() can parse it back.
     */
    private Path path(UUID owner, int number) {
        return root.resolve(owner.toString()).resolve("vault_" + number + "." + this.extension);
    }

    @Override
    public VaultRecord load(UUID owner, int number) throws Exception {
        Path file = path(owner, number);
        // A missing path, or one that is not a regular file, gives null, which the Storage
        // contract reads as "not persisted".
        return Files.isRegularFile(file) ? read(owner, number, file) : null;
    }

    private VaultRecord read(UUID owner, int number, Path file) throws Exception {
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            return decode(owner, number, text, Files.getLastModifiedTime(file).toMillis());
        } catch (Exception exception) {
            // Read and parse failures alike become an IOException whose message names the file
            // relative to the root, such as <uuid>/vault_3.yml.
            throw new IOException("Unreadable vault file " + this.root.relativize(file) + ": " + exception.getMessage(), exception);
        }
    }

    @Override
    public void save(VaultRecord record, long expectedVersion) throws Exception {
        // A flat file cannot be coordinated with another process, so the expected version is
        // accepted but unchecked.
        AtomicFiles.write(path(record.owner(), record.number()), encode(record));
    }

    @Override
    public boolean delete(UUID owner, int number) throws IOException {
        Path file = path(owner, number);
        boolean removed = Files.deleteIfExists(file);
        // Removes the owner directory once its last vault is gone; errors there are swallowed, so
        // the result reflects only the file deletion.
        deleteIfEmpty(file.getParent());
        return removed;
    }

    @Override
    public List<VaultRecord> list(UUID owner) throws Exception {
        List<VaultRecord> records = new ArrayList<>();
        Path dir = root.resolve(owner.toString());
        if (!Files.isDirectory(dir)) {
            return records;
        }
        for (Path file : vaultFiles(dir)) {
            // The whole file is still read and decoded; only the returned record drops its data.
            records.add(read(owner, number(file), file).summary());
        }
        // Directory order is unspecified, so records are sorted by number: files vault_10 and
        // vault_2 come back as 2, then 10.
        records.sort(Comparator.comparingInt(VaultRecord::number));
        return records;
    }

    @Override
    public void forEach(RecordVisitor visitor) throws Exception {
        // Stream one vault at a time: read() copies a single file into memory before decoding, so
        // a single vault - item data included - is the most that is ever held at once.
        for (Path dir : ownerDirs()) {
            // ownerDirs() keeps only UUID-named directories, so this parse cannot fail.
            UUID owner = UUID.fromString(dir.getFileName().toString());
            for (Path file : vaultFiles(dir)) {
                visitor.visit(read(owner, number(file), file));
            }
        }
    }

    @Override
    public long count() throws IOException {
        long total = 0;
        for (Path dir : ownerDirs()) {
            // Files are counted by name alone and never decoded, so unreadable files still count.
            total += vaultFiles(dir).size();
        }
        return total;
    }

    @Override
    public void clear() throws IOException {
        for (Path dir : ownerDirs()) {
            for (Path file : vaultFiles(dir)) {
                // Only matching vault files are removed; a directory holding anything else is left
                // in place because deleteIfEmpty() finds it non-empty.
                Files.deleteIfExists(file);
            }
            deleteIfEmpty(dir);
        }
    }

    private List<Path> ownerDirs() throws IOException {
        List<Path> dirs = new ArrayList<>();
        if (!Files.isDirectory(root)) {
            return dirs;
        }
        // Plain files in the root are filtered out here, and directories without UUID names in the
        // loop below.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root, Files::isDirectory)) {
            for (Path dir : entries) {
                if (isUuid(dir.getFileName().toString())) {
                    dirs.add(dir);
                }
            }
        }
        return dirs;
    }

    private List<Path> vaultFiles(Path dir) throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path file : entries) {
                if (this.fileName.matcher(file.getFileName().toString()).matches()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private int number(Path file) {
        Matcher matcher = this.fileName.matcher(file.getFileName().toString());
        if (!matcher.matches()) {
            throw new IllegalArgumentException(file.toString());
        }
        // A name like vault_99999999999.json passes the pattern, but parseInt then throws
        // NumberFormatException, which reaches list and forEach without the IOException wrapping.
        return Integer.parseInt(matcher.group(1));
    }

    private static void deleteIfEmpty(Path dir) {
        try (DirectoryStream<Path> remaining = Files.newDirectoryStream(dir)) {
            // Any IOException, including a directory that no longer exists, is ignored.
            if (!remaining.iterator().hasNext()) {
                Files.delete(dir);
            }
        } catch (IOException ignored) {
        }
    }

    private static boolean isUuid(String name) {
        try {
            UUID.fromString(name);
            // UUID.fromString also accepts shortened groups such as 1-2-3-4-5, so the length check
            // keeps only the 36-character canonical form that path() writes.
            return name.length() == 36;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
