/*
 * Creates the reporting pool's threads as daemon threads, named with a counter that starts at 1.
 */
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** 上报线程池的线程工厂：守护线程，按序号命名。 */
final class PayReportThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCount = new AtomicInteger();

    PayReportThreadFactory(HttpPayReporter reporter) {
    }

    @Override
    public final Thread newThread(Runnable r) {
        // incrementAndGet numbers the threads 1, 2, 3 and so on, safely across concurrent calls.
        Thread thread = new Thread(r, "MicroMsg.SDK.PayReport-" + threadCount.incrementAndGet());
        // Daemon threads do not keep the JVM alive for reports that have not been sent.
        thread.setDaemon(true);
        return thread;
    }
}
