package com.tencent.mm.opensdk.a;

import java.util.List;

/** 支付事件上报接口：a(events, async) 上报或入队，flush() 发出队列。 */
public interface a_2 {
    void a(List<f> events, boolean async);

    void flush();
}
