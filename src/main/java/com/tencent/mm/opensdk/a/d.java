package com.tencent.mm.opensdk.a;

import java.util.List;

/** 线程池任务：异步把事件发送到 log.wechatpay.cn。 */
final class d implements Runnable {
    final b F;
    final List G;

    /**
     * Sends the given list on a pool thread. run() does not use the reporter field F.
     */
    d(b reporter, List events) {
        this.F = reporter;
        this.G = events;
    }

    @Override
    public final void run() {
        b.a(G);
    }
}
