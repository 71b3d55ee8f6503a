// Stand-in for the ByteDance conversion SDK (an ad-attribution service, not served).
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Starts attribution: reads the identifiers through the config's callbacks, reports the start,
 * then sends the launch event (there is no attribution server here: sending hands it to the log)
 * and reports it sent.
 */
public final class BDConvert {
  private static final String TAG = "BDConvert";

  private BDConvert() {}

  public static void init(Context context, BDConvertConfig config, Activity activity) {
    Map<String, String> launch = new LinkedHashMap<>();
    launch.put("event", "launch_app");
    launch.put("package", context.getPackageName());
    launch.put("activity", activity.getClass().getName());
    launch.put("oaid", config.getCustomOaidCallback().getOaid());
    launch.put("android_id", config.getCustomAndroidIDCallback().getAndroidID());
    BDConvertLifecycleCallback lifecycle = config.getLifecycleCallback();
    lifecycle.onInitSuccess();
    String requestId = UUID.randomUUID().toString();
    if (config.getEnableLog()) Log.i(TAG, "send " + requestId + " " + launch);
    lifecycle.onEventSendSuccess(launch.get("event"), requestId);
  }
}
