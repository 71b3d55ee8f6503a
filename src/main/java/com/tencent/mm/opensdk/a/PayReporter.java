/*
 * Contract for reporting events: report either sends a batch or queues it, depending on async, and
 * flush sends what is queued.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

/** 支付事件上报接口：report(events, async) 上报或入队，flush() 发出队列。 */
public interface PayReporter {
    void report(List<PayReportEvent> events, boolean async);

    void flush();
}
