/*
 * Routes WeChat SDK callbacks: requests are only logged, auth responses end in
 * WeChatBridgeModule.resolveLogin or rejectLogin, payment responses end in resolvePay, and any
 * other response type is logged and dropped.
 */
package com.pririnix.app.wechat

import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

object WeChatEventHandler : IWXAPIEventHandler {
  private const val TAG = "PririnixWeChat"

  override fun onReq(req: BaseReq?) {
    Log.i(TAG, "onReq type=${req?.type}")
  }

  override fun onResp(resp: BaseResp?) {
    if (resp == null) {
      Log.w(TAG, "onResp null")
      return
    }

    Log.i(TAG, "onResp type=${resp.type} errCode=${resp.errCode}")

    if (resp is SendAuth.Resp) {
      // Success needs both ERR_OK and a non-blank code, so an OK response with a blank code falls
      // through to rejectLogin, still carrying errCode ERR_OK.
      if (resp.errCode == BaseResp.ErrCode.ERR_OK && !resp.code.isNullOrBlank()) {
        WeChatBridgeModule.resolveLogin(resp.code, resp.state)
        return
      }

      val loginMessage = when (resp.errCode) {
        BaseResp.ErrCode.ERR_USER_CANCEL -> "微信登录已取消"
        BaseResp.ErrCode.ERR_AUTH_DENIED -> "微信登录配置未通过：请检查开放平台 Android 应用 AppID、包名和签名"
        BaseResp.ErrCode.ERR_UNSUPPORT -> "当前微信版本不支持该登录方式"
        else -> "微信登录失败：请检查开放平台 Android 应用 AppID、包名和签名"
      }
      // A non-null errStr from the SDK wins over the local message, even for a cancel.
      WeChatBridgeModule.rejectLogin(resp.errCode, resp.errStr ?: loginMessage, resp.state)
      return
    }

    if (resp is PayResp) {
      val message = when (resp.errCode) {
        BaseResp.ErrCode.ERR_OK -> "支付成功"
        BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消支付"
        else -> resp.errStr ?: "微信支付失败"
      }
      // Every PayResp, failed or cancelled too, goes through resolvePay, and errCode carries the
      // outcome.
      WeChatBridgeModule.resolvePay(resp.errCode, message, resp.prepayId, resp.extData)
      return
    }

    Log.w(TAG, "Ignoring unsupported response type=${resp.type}")
  }
}
