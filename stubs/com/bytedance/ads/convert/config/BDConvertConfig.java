// Stand-in for the ByteDance conversion SDK (an ad-attribution service, not served).
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.depend.CustomAndroidIDCallback;
import com.bytedance.ads.convert.depend.CustomOaidCallback;

public class BDConvertConfig {
  private boolean enableLog;
  private CustomOaidCallback customOaidCallback;
  private CustomAndroidIDCallback customAndroidIDCallback;
  private BDConvertLifecycleCallback lifecycleCallback;

  public boolean getEnableLog() {
    return enableLog;
  }

  public void setEnableLog(boolean enableLog) {
    this.enableLog = enableLog;
  }

  public CustomOaidCallback getCustomOaidCallback() {
    return customOaidCallback;
  }

  public void setCustomOaidCallback(CustomOaidCallback callback) {
    this.customOaidCallback = callback;
  }

  public CustomAndroidIDCallback getCustomAndroidIDCallback() {
    return customAndroidIDCallback;
  }

  public void setCustomAndroidIDCallback(CustomAndroidIDCallback callback) {
    this.customAndroidIDCallback = callback;
  }

  public BDConvertLifecycleCallback getLifecycleCallback() {
    return lifecycleCallback;
  }

  public void setLifecycleCallback(BDConvertLifecycleCallback callback) {
    this.lifecycleCallback = callback;
  }
}
