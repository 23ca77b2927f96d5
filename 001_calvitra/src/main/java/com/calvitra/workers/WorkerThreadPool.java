/*
 * Runs submitted tasks on a fixed pool of daemon threads sized to the processor count, but at
 * least 2. Each task is wrapped so that a RuntimeException it throws is logged instead of reaching
 * the executor.
 */
package com.calvitra.workers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/** The worker threads that run async jobs (uploads, reports) after the request has returned. */
@Slf4j
public final class WorkerThreadPool {

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
                final Thread t = new Thread(r, "vt-worker-" + COUNT.incrementAndGet());
                // Daemon threads do not keep the JVM alive, so tasks still queued or running are
                // dropped at shutdown.
                t.setDaemon(true);
                return t;
            });

    private WorkerThreadPool() {
    }

    public static void runTask(final Runnable task) {
        // The wrapper catches only RuntimeException; a checked exception cannot come out of
        // Runnable.run.
        POOL.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("Worker task failed", e);
            }
        });
    }
}
