// Stand-in for the ByteDance conversion SDK (an ad-attribution service, not served).
package com.bytedance.ads.convert.depend;

/** Gives the SDK the device's ANDROID_ID when it asks. */
public interface CustomAndroidIDCallback {
  String getAndroidID();
}
