// Stand-in for the WeChat OpenSDK (WeChat login is a sign-in service, WeChat Pay a billing service; both need the signed WeChat app).
package com.tencent.mm.opensdk.modelbase;

/** A request the app sends to WeChat. */
public abstract class BaseReq {
  /**
   * The OpenSDK's BaseReq also carries transaction and openId fields and bundle methods; this stub
   * keeps only getType.
   */
  public abstract int getType();
}
