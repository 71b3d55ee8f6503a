// Stand-in for the WeChat OpenSDK (WeChat login is a sign-in service, WeChat Pay a billing service; both need the signed WeChat app).
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
  boolean isWXAppInstalled();

  boolean registerApp(String appId);

  boolean sendReq(BaseReq req);

  boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
