// Stand-in for the ByteDance conversion SDK (an ad-attribution service, not served).
package com.bytedance.ads.convert.callback;

/** What the SDK reports back: its start, each event's delivery, other errors. */
public interface BDConvertLifecycleCallback {
  void onInitSuccess();

  void onInitFailure(int statusCode, Throwable throwable);

  void onEventSendSuccess(String event, String requestId);

  void onEventSendFailure(String event, int statusCode, String requestId, Throwable throwable);

  void onOtherError(int statusCode, Throwable throwable);
}
