// Stand-in for the WeChat OpenSDK (WeChat login is a sign-in service, WeChat Pay a billing service; both need the signed WeChat app).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class WXAPIFactory {
  private WXAPIFactory() {}

  /**
   * Ignores appId and checkSignature, unlike the SDK, which can check the WeChat app's signature.
   */
  public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
    return new Api(context);
  }

  /** Talks to the WeChat app on the device: asks the package manager for it, hands it requests. */
  private static final class Api implements IWXAPI {
    private final Context context;

    Api(Context context) {
      this.context = context;
    }

    @Override
    public boolean isWXAppInstalled() {
      try {
        context.getPackageManager().getPackageInfo(WeChatApp.PACKAGE, 0);
        return true;
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
    }

    @Override
    public boolean registerApp(String appId) {
      return appId != null && !appId.isEmpty();
    }

    @Override
    public boolean sendReq(BaseReq req) {
      return req != null && isWXAppInstalled() && WeChatApp.answer(context, req);
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
      BaseResp resp = intent == null ? null : WeChatApp.readAnswer(intent);
      if (resp == null || handler == null) return false;
      handler.onResp(resp);
      return true;
    }
  }
}
