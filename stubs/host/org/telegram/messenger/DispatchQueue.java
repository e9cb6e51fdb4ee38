/*
 * Host stand-in: the messaging app's background queue (one thread, runs posted work in order).
 * isIdle() tells a waiting caller (the device stand-in) whether any queue still has work.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DispatchQueue {

    private static final ArrayList<DispatchQueue> queues = new ArrayList<>();

    private final ScheduledThreadPoolExecutor executor;
    private final AtomicInteger pending = new AtomicInteger();

    public DispatchQueue(final String threadName) {
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, threadName);
            thread.setDaemon(true);
            return thread;
        });
        synchronized (queues) {
            queues.add(this);
        }
    }

    public void postRunnable(Runnable runnable) {
        postRunnable(runnable, 0);
    }

    public void postRunnable(Runnable runnable, long delay) {
        pending.incrementAndGet();
        executor.schedule(() -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                FileLog.e(e);
            } finally {
                pending.decrementAndGet();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /** True when no queue has work waiting or running. */
    public static boolean isIdle() {
        synchronized (queues) {
            for (DispatchQueue queue : queues) {
                if (queue.pending.get() != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
