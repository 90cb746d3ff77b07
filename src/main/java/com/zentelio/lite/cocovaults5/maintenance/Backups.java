package com.zentelio.lite.cocovaults5.maintenance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zentelio.lite.cocovaults5.storage.Storage;
import com.zentelio.lite.cocovaults5.storage.VaultRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Backup files: gzip of one JSON line per stored vault, named by the time they were taken. */
public final class Backups {
    static final String SUFFIX = ".cvbackup.gz";
    /** Data strings are Base64, so HTML escaping would only turn '=' into escapes. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Names in this form sort like the times they name. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final Path folder;

    Backups(Path folder) {
        this.folder = folder;
    }

    /** Every backup file, newest first. */
    public List<Path> list() throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().endsWith(SUFFIX))
                    .sorted(Comparator.reverseOrder()).toList();
        }
    }

    /** The backup of that name, with or without the suffix, or null. */
    Path find(String name) {
        Path file = folder.resolve(name.endsWith(SUFFIX) ? name : name + SUFFIX);
        // Only a plain file of this folder counts, so a name cannot reach anywhere else.
        return folder.equals(file.getParent()) && Files.isRegularFile(file) ? file : null;
    }

    /** A new file name after every existing one. */
    Path next() throws IOException {
        LocalDateTime at = LocalDateTime.now();
        // Names taken ahead of the clock may have been pruned; starting after the newest keeps
        // a new name from sorting below it (and being pruned at once).
        List<Path> files = list();
        if (!files.isEmpty()) {
            try {
                LocalDateTime newest = LocalDateTime.parse(files.get(0).getFileName().toString().replace(SUFFIX, ""), STAMP);
                if (!at.isAfter(newest)) at = newest.plusSeconds(1);
            } catch (DateTimeParseException ignored) {
                // A file named by hand sets no start.
            }
        }
        Path file;
        // A second backup within the same second takes the next free second, so names keep order.
        while (Files.exists(file = folder.resolve(STAMP.format(at) + SUFFIX))) at = at.plusSeconds(1);
        return file;
    }

    /** Writes every stored vault into the file; returns how many. */
    int write(Path file, Storage storage) throws Exception {
        Files.createDirectories(folder);
        // Written beside the target and moved into place, so a cut-off backup is never listed.
        Path part = folder.resolve(file.getFileName() + ".part");
        int[] count = {0};
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(part)),
                StandardCharsets.UTF_8)) {
            storage.forEach(record -> {
                out.write(GSON.toJson(record));
                out.write('\n');
                count[0]++;
            });
        } catch (Exception e) {
            Files.deleteIfExists(part);
            throw e;
        }
        Files.move(part, file, StandardCopyOption.ATOMIC_MOVE);
        return count[0];
    }

    /** Hands every vault of the file to the visitor, in file order. */
    void read(Path file, Storage.RecordVisitor visitor) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(Files.newInputStream(file)), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) visitor.visit(GSON.fromJson(line, VaultRecord.class));
        }
    }

    /** Removes the oldest files beyond the newest {@code keep}. */
    void prune(int keep) throws IOException {
        List<Path> files = list();
        for (Path old : files.subList(Math.min(keep, files.size()), files.size())) Files.deleteIfExists(old);
    }
}
