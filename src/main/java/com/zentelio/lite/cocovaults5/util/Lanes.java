package com.zentelio.lite.cocovaults5.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serializes all persistence work onto a fixed number of lanes. Jobs for the same key share a
 * lane, so their order is kept while unrelated keys proceed in parallel.
 */
public final class Lanes {
    private final ExecutorService[] lanes;
    /** A strictly-ordered lane for whole-dataset work that is not per-key. */
    private final ExecutorService bulk;
    private final ScheduledExecutorService timer;

    public Lanes(int count) {
        // A count below 1 still creates one lane.
        lanes = new ExecutorService[Math.max(1, count)];
        for (int i = 0; i < lanes.length; i++)
            lanes[i] = Executors.newSingleThreadExecutor(factory("CocoVaults-IO-" + (i + 1)));
        bulk = Executors.newSingleThreadExecutor(factory("CocoVaults-Tasks"));
        timer = Executors.newSingleThreadScheduledExecutor(factory("CocoVaults-Timer"));
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger counter = new AtomicInteger();
        return task -> {
            // The first thread gets the bare name and later ones get "-2", "-3" and so on.
            Thread thread = new Thread(task, counter.getAndIncrement() == 0 ? name : name + "-" + counter.get());
            thread.setDaemon(true); // daemon threads never keep the server process alive
            return thread;
        };
    }

    /** Runs all work sharing this key on one lane, so it executes sequentially, in submit order. */
    public <T> CompletableFuture<T> submit(Object key, Callable<T> task) {
        // floorMod keeps the index non-negative for negative hash codes: hash -7 over 4 lanes
        // gives lane 1. Different keys can also share a lane.
        return call(lanes[Math.floorMod(key.hashCode(), lanes.length)], task);
    }

    public CompletableFuture<Void> run(Object key, ThrowingRunnable task) {
        return submit(key, () -> {
            task.run();
            return null;
        });
    }

    /** Runs whole-dataset work strictly in submit order. */
    public <T> CompletableFuture<T> bulk(Callable<T> task) {
        return call(bulk, task);
    }

    public void schedule(Runnable task, long delay, TimeUnit unit) {
        timer.schedule(task, delay, unit);
    }

    private static <T> CompletableFuture<T> call(ExecutorService executor, Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    future.complete(task.call());
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                }
            });
        } catch (RuntimeException rejected) {
            // Submitting after shutdown is reported through the future rather than thrown to the
            // caller.
            future.completeExceptionally(rejected);
        }
        return future;
    }

    /** Stops accepting work and waits up to the timeout for queued work to finish. */
    public boolean shutdown(long timeout, TimeUnit unit) throws InterruptedException {
        // Pending timer tasks are dropped at once and never awaited.
        timer.shutdownNow();
        bulk.shutdown();
        for (ExecutorService lane : lanes) lane.shutdown();
        // One shared deadline bounds the whole wait by the timeout, not the timeout per lane.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        boolean clean = true;
        for (ExecutorService lane : lanes)
            clean &= lane.awaitTermination(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        // The bulk lane gets whatever time is left, then is interrupted. Its outcome does not
        // affect the returned value.
        if (!bulk.awaitTermination(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
            bulk.shutdownNow();
        }
        return clean;
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
