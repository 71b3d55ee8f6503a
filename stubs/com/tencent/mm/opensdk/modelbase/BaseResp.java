// Stand-in for the WeChat OpenSDK (WeChat login is a sign-in service, WeChat Pay a billing service; both need the signed WeChat app).
package com.tencent.mm.opensdk.modelbase;

/** WeChat's answer to a request. */
public abstract class BaseResp {
  public int errCode;
  public String errStr;

  public abstract int getType();

  public interface ErrCode {
    int ERR_OK = 0;
    int ERR_USER_CANCEL = -2;
    int ERR_AUTH_DENIED = -4;
    int ERR_UNSUPPORT = -5;
  }
}
