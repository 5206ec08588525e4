/*
 * Lazily created, process-wide pool of four daemon worker threads. getInstance builds it on the
 * first call, and execute hands jobs to it; jobs are started in the order they arrive.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared worker pool for background jobs of the UI controls (image downloads and the like).
 */
public class ThreadPoolFactory {

    /**
     * Core and maximum size are equal, so the pool never grows past four threads; further jobs
     * wait in the unbounded queue.
     */
    private static final int POOL_SIZE = 4;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ThreadPoolFactory instance;

    private final ExecutorService executor;

    private ThreadPoolFactory() {
        final AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "ui-pool-" + count.incrementAndGet());
                        // Daemon workers do not keep the JVM alive.
                        t.setDaemon(true);
                        return t;
                    }
                });
        // Idle workers end, so the pool costs nothing while the app does no background work.
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    /**
     * Synchronized, so two threads calling at once cannot build two pools.
     */
    public static synchronized ThreadPoolFactory getInstance() {
        if (instance == null) {
            instance = new ThreadPoolFactory();
        }
        return instance;
    }

    public void execute(Runnable job) {
        // Does not block the caller: when all four workers are busy, the job is queued.
        executor.execute(job);
    }
}
