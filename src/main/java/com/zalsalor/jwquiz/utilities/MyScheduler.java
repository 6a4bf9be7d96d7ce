/*
 * Static entry points that wrap a Runnable and a count n in a FixedExecutionRunnable and hand it
 * the caller's executor, initial delay and time unit. One overload also passes a period.
 */
package com.zalsalor.jwquiz.utilities;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * MyScheduler
 */
public class MyScheduler {

    // Delay
    public static void runNTimes(Runnable runnable, int n, long initialDelay, TimeUnit timeUnit, ScheduledExecutorService executor) {
        new FixedExecutionRunnable(runnable, n).runNTimes(executor, initialDelay, timeUnit);
    }

    // Period
    public static void runNTimes(Runnable runnable, int n, long initialDelay, long period, TimeUnit timeUnit, ScheduledExecutorService executor) {
        new FixedExecutionRunnable(runnable, n).runNTimes(executor, initialDelay, period, timeUnit);
    }

}
