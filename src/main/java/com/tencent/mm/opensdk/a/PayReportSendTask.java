package com.tencent.mm.opensdk.a;

import java.util.List;

/** 线程池任务：异步把事件发送到 log.wechatpay.cn。 */
final class PayReportSendTask implements Runnable {
    final HttpPayReporter reporter;
    final List<PayReportEvent> events;

    /**
     * Sends the given list on a pool thread. run() does not use the reporter field.
     */
    PayReportSendTask(HttpPayReporter reporter, List<PayReportEvent> events) {
        this.reporter = reporter;
        this.events = events;
    }

    @Override
    public final void run() {
        // This runs on a pool thread. Every failure is logged inside send and never reaches the
        // executor.
        HttpPayReporter.send(events);
    }
}
