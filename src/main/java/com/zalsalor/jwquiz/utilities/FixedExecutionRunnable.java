/*
 * Runs a delegate on a fixed-rate schedule for a set number of runs, then cancels its own
 * scheduled future. Scheduling must go through runNTimes so that the future is stored.
 */
package com.zalsalor.jwquiz.utilities;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FixedExecutionRunnable implements Runnable {

    private final Runnable delegate;
    private final int maxRunCount;
    private final AtomicInteger runCount = new AtomicInteger();
    private volatile ScheduledFuture<?> future;

    public FixedExecutionRunnable(Runnable delegate, int maxRunCount) {
        this.delegate = delegate;
        this.maxRunCount = maxRunCount;
    }

    @Override
    public void run() {
        delegate.run();
        // Only the run that brings the count to exactly maxRunCount cancels; 3 gives three
        // delegate runs. A maxRunCount of 0 or less never matches, and a delegate that throws is
        // never counted.
        if (runCount.incrementAndGet() == maxRunCount) {
            boolean interrupted = false;
            try {
                // The first run can start before scheduleAtFixedRate returns and the field is set,
                // so this loop waits until the volatile future is visible.
                while (future == null) {
                    try {
                        Thread.sleep(1L); // wait 1 ms to ensure the future has been set
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                future.cancel(false);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void runNTimes(final ScheduledExecutorService executor, final long time, final TimeUnit timeUnit) {
        this.future = executor.scheduleAtFixedRate(this, 0, time, timeUnit);
    }

    public void runNTimes(final ScheduledExecutorService executor, final long initialDelay, final long time, final TimeUnit timeUnit) {
        this.future = executor.scheduleAtFixedRate(this, initialDelay, time, timeUnit);
    }

}
