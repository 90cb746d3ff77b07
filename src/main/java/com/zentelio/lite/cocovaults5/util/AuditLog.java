/*
 * Appends timestamped audit lines to one file per day and deletes day files older than a kept
 * number of days. Every write and prune is queued on one daemon thread, so lines land in submit
 * order and pruning never overlaps a write. Nothing is written until configure turns it on.
 */
package com.zentelio.lite.cocovaults5.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** An optional, daily plain-text audit log written on a single writer thread. */
public final class AuditLog {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path dir;
    private final Logs logs;
    /**
     * A single thread keeps appends in order, and as a daemon it does not hold the JVM open at
     * exit.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "CocoVaults-Audit");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because configure writes these flags while callers on other threads read them.
     */
    private volatile boolean enabled, ownerChanges;

    public AuditLog(Path dir, Logs logs) {
        this.dir = dir;
        this.logs = logs;
    }

    public void configure(boolean enabled, boolean ownerChanges, int keepDays) {
        this.enabled = enabled;
        this.ownerChanges = ownerChanges;
        // Pruning is queued only when enabled, behind any lines already waiting, and it runs again
        // on every reconfigure.
        if (enabled) writer.execute(() -> prune(keepDays));
    }

    public boolean logsOwnerChanges() {
        return enabled && ownerChanges;
    }

    public void log(String actor, String action, String details) {
        if (!enabled) return;
        String line = "[" + LocalDateTime.now().format(TIME) + "] " + actor + " " + action
                + (details == null || details.isEmpty() ? "" : " " + details) + System.lineSeparator();
        writer.execute(() -> {
            try {
                Files.createDirectories(dir);
                // The day is read when the task runs, so a line queued just before midnight lands
                // in the next day's file with the earlier timestamp.
                Path file = dir.resolve("audit-" + LocalDate.now() + ".log");
                try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    out.write(line);
                }
            } catch (IOException e) {
                logs.warn("Could not write the audit log: " + e.getMessage());
            }
        });
    }

    private void prune(int keepDays) {
        if (!Files.isDirectory(dir)) return;
        // isBefore is strict, so with keepDays 7 a file dated exactly seven days ago stays and one
        // eight days old is deleted; keepDays 0 removes every earlier day.
        LocalDate limit = LocalDate.now().minusDays(keepDays);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "audit-*.log")) {
            for (Path file : files) {
                try {
                    // "audit-" is six characters, so characters 6 to 16 hold the yyyy-MM-dd date. A
                    // short or non-date name throws and is skipped.
                    String date = file.getFileName().toString().substring(6, 16);
                    if (LocalDate.parse(date).isBefore(limit)) Files.deleteIfExists(file);
                } catch (RuntimeException skip) {
                }
            }
        } catch (IOException e) {
            logs.warn("Could not prune audit logs: " + e.getMessage());
        }
    }

    public void close() {
        writer.shutdown();
        try {
            // Lines still queued after five seconds are not waited for.
            writer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
