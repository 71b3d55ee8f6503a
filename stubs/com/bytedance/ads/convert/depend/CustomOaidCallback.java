// Stand-in for the ByteDance conversion SDK (an ad-attribution service, not served).
package com.bytedance.ads.convert.depend;

/** Gives the SDK the device's OAID when it asks. */
public interface CustomOaidCallback {
  String getOaid();
}
