package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** 上报线程池的线程工厂：守护线程，按序号命名。 */
final class c implements ThreadFactory {
    private final AtomicInteger G = new AtomicInteger();

    c(b reporter) {
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "MicroMsg.SDK.PayReport-" + G.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
