// Stand-in for the WeChat OpenSDK (WeChat login is a sign-in service, WeChat Pay a billing service; both need the signed WeChat app).
package com.tencent.mm.opensdk.utils;

/** The SDK's log: writes to the device log. */
public final class Log {
  private Log() {}

  public static void w(String tag, String msg) {
    android.util.Log.w(tag, msg);
  }
}
