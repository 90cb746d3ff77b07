// Stand-in server: the scheduler, with the main thread that ticks and runs console lines.
package standin;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private final Server server;
    /** Guarded by this. */
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id));
    private int ids;
    /** Console lines and other work handed to the main thread; run between ticks, at once. */
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "Async Task");
        thread.setDaemon(true);
        return thread;
    });
    final Thread main = new Thread(this::loop, "Server thread");
    private volatile long tick;
    private volatile boolean running = true;

    Scheduler(Server server) {
        this.server = server;
        main.setDaemon(true);
        main.start();
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable body, boolean async, long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (Scheduler.this) {
                queue.remove(this);
            }
        }

        void run() {
            try {
                body.run();
            } catch (Throwable e) {
                server.logger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName()
                        + " generated an exception", e);
            }
        }
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long left = next - System.nanoTime();
            if (left <= 0) {
                tick();
                // A slow tick is not made up for with a burst of ticks.
                next = Math.max(next + TICK_NANOS, System.nanoTime());
                continue;
            }
            try {
                Runnable job = jobs.poll(left, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException ignored) {
                // Only stop() ends the loop.
            }
        }
    }

    private void tick() {
        long now = ++tick;
        while (true) {
            Task task;
            synchronized (this) {
                task = queue.peek();
                if (task == null || task.due > now) {
                    return;
                }
                queue.poll();
            }
            if (task.async) {
                async.execute(task::run);
            } else {
                task.run();
            }
            if (task.period > 0 && !task.cancelled) {
                synchronized (this) {
                    task.due = now + task.period;
                    queue.add(task);
                }
            }
        }
    }

    /** Runs the job on the main thread and waits for it. */
    void call(Runnable job) {
        if (Thread.currentThread() == main) {
            job.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        jobs.add(() -> {
            try {
                job.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.join();
    }

    /** Runs that many ticks at once, on the main thread, so timers come due without waiting. */
    void skip(long ticks) {
        call(() -> {
            for (long i = 0; i < ticks; i++) {
                tick();
            }
        });
    }

    void stop() {
        call(() -> running = false);
        async.shutdown();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Task schedule(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task;
        synchronized (this) {
            task = new Task(++ids, plugin, body, async, period);
            task.due = tick + Math.max(1, delay);
            queue.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        queue.removeIf(task -> {
            if (task.plugin != plugin) {
                return false;
            }
            task.cancelled = true;
            return true;
        });
    }
}
