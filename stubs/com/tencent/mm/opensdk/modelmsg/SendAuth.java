// Stand-in for the WeChat OpenSDK (WeChat login is a sign-in service, WeChat Pay a billing service; both need the signed WeChat app).
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/** WeChat login: the request asks for a scope under a state; the answer carries a code. */
public final class SendAuth {
  public static final int TYPE = 1;

  private SendAuth() {}

  public static class Req extends BaseReq {
    public String scope;
    public String state;

    @Override
    public int getType() {
      return TYPE;
    }
  }

  public static class Resp extends BaseResp {
    public String code;
    public String state;

    @Override
    public int getType() {
      return TYPE;
    }
  }
}
