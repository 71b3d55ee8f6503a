// Stand-in for the WeChat app (package com.tencent.mm): answers login and pay requests the way the app does, by starting the asking app's callback activity.
package com.tencent.mm;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.security.SecureRandom;

/**
 * A login is approved with a fresh code under the request's state; a payment is left unpaid
 * (ERR_USER_CANCEL) unless a test sets the user paying with {@link #setPaid}.
 */
public final class WeChatApp {
  public static final String PACKAGE = "com.tencent.mm";

  private static final String TYPE = "_wechat_resp_type";
  private static final String ERR_CODE = "_wechat_resp_err_code";
  private static final String CODE = "_wechat_auth_code";
  private static final String STATE = "_wechat_auth_state";
  private static final String PREPAY_ID = "_wechat_pay_prepay_id";
  private static final String EXT_DATA = "_wechat_pay_ext_data";

  private static final SecureRandom random = new SecureRandom();
  private static volatile boolean paid;

  private WeChatApp() {}

  /** Whether the user pays the orders WeChat is asked to pay from now on. */
  public static void setPaid(boolean pays) {
    paid = pays;
  }

  /** Answers a request by starting the app's callback activity; false for a request it does not serve. */
  public static boolean answer(Context context, BaseReq req) {
    Intent intent = new Intent();
    String entry;
    // Approves without asking the user; the WeChat app shows a consent screen and can answer
    // ERR_USER_CANCEL or ERR_AUTH_DENIED.
    if (req instanceof SendAuth.Req) {
      byte[] raw = new byte[16];
      random.nextBytes(raw);
      StringBuilder code = new StringBuilder();
      for (byte b : raw) code.append(String.format("%02x", b & 0xff));
      intent.putExtra(TYPE, SendAuth.TYPE);
      intent.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
      intent.putExtra(CODE, code.toString());
      intent.putExtra(STATE, ((SendAuth.Req) req).state);
      entry = ".wxapi.WXEntryActivity";
    } else if (req instanceof PayReq) {
      intent.putExtra(TYPE, PayReq.TYPE);
      intent.putExtra(ERR_CODE, paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
      intent.putExtra(PREPAY_ID, ((PayReq) req).prepayId);
      intent.putExtra(EXT_DATA, ((PayReq) req).extData);
      entry = ".wxapi.WXPayEntryActivity";
    } else {
      return false;
    }
    // No appId or signing check is made here; the WeChat app refuses apps whose signature does not
    // match the registered appId.
    String app = context.getPackageName();
    intent.setComponent(new ComponentName(app, app + entry));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // WeChat is another app: the system starts the activity in the app's running process.
    ActivityThread.currentApplication().startActivity(intent);
    return true;
  }

  /** The answer an intent from WeChat carries, or null when it carries none. */
  public static BaseResp readAnswer(Intent intent) {
    int type = intent.getIntExtra(TYPE, 0);
    BaseResp resp;
    if (type == SendAuth.TYPE) {
      SendAuth.Resp auth = new SendAuth.Resp();
      auth.code = intent.getStringExtra(CODE);
      auth.state = intent.getStringExtra(STATE);
      resp = auth;
    } else if (type == PayReq.TYPE) {
      PayResp pay = new PayResp();
      pay.prepayId = intent.getStringExtra(PREPAY_ID);
      pay.extData = intent.getStringExtra(EXT_DATA);
      resp = pay;
    } else {
      return null;
    }
    resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
    return resp;
  }
}
