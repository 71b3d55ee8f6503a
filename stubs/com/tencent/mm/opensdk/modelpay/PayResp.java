// Stand-in for the WeChat OpenSDK (WeChat login is a sign-in service, WeChat Pay a billing service; both need the signed WeChat app).
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** WeChat's answer to a PayReq: the order's prepayId and the request's extData come back. */
public class PayResp extends BaseResp {
  public String prepayId;
  public String extData;

  @Override
  public int getType() {
    return PayReq.TYPE;
  }
}
