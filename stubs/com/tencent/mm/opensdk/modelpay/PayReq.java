// Stand-in for the WeChat OpenSDK (WeChat login is a sign-in service, WeChat Pay a billing service; both need the signed WeChat app).
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/** A WeChat Pay order the app asks WeChat to pay. */
public class PayReq extends BaseReq {
  public static final int TYPE = 5;

  public String appId;
  public String partnerId;
  public String prepayId;
  public String packageValue;
  public String nonceStr;
  public String timeStamp;
  public String sign;
  public String extData;

  @Override
  public int getType() {
    return TYPE;
  }
}
