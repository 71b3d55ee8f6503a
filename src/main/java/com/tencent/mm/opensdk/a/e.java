package com.tencent.mm.opensdk.a;

import java.util.ArrayList;
import java.util.List;

/** 线程池任务：把内存缓冲的事件一次性发出去。 */
final class e implements Runnable {
    final b F;

    e(b reporter) {
        this.F = reporter;
    }

    /**
     * The snapshot and clear happen under the lock, so events added during the send wait for the
     * next flush. A failed send does not put the events back.
     */
    @Override
    public final void run() {
        List<f> snapshot;
        synchronized (F.E) {
            if (F.E.isEmpty()) {
                return;
            }
            snapshot = new ArrayList<f>(F.E);
            F.E.clear();
        }
        b.a(snapshot);
    }
}
