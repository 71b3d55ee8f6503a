package com.pririnix.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.pririnix.app.wechat.WeChatBridgeModule

/** WeChat's callback activity for pay answers: hands the answer to WeChatBridgeModule and finishes. */
class WXPayEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pay answers go through the same handleIntent call as login answers, and this activity
        // also finishes right away.
        WeChatBridgeModule.handleIntent(intent, this)
        finish()
    }
}
