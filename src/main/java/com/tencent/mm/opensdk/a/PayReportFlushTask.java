/*
 * A pool task that takes every pending event from the reporter and sends them in one batch. It
 * does nothing when the pending list is empty.
 */
package com.tencent.mm.opensdk.a;

import java.util.ArrayList;
import java.util.List;

/** 线程池任务：把内存缓冲的事件一次性发出去。 */
final class PayReportFlushTask implements Runnable {
    final HttpPayReporter reporter;

    PayReportFlushTask(HttpPayReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        List<PayReportEvent> snapshot;
        // Copies and clears under the pending list's own lock, so events added during the send
        // wait for the next flush and no event is sent twice.
        synchronized (reporter.pending) {
            if (reporter.pending.isEmpty()) {
                return;
            }
            snapshot = new ArrayList<PayReportEvent>(reporter.pending);
            reporter.pending.clear();
        }
        // Sent outside the lock, so threads adding events do not wait for the send.
        HttpPayReporter.send(snapshot);
    }
}
