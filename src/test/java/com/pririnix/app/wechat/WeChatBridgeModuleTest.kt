/*
 * Tests WeChatBridgeModule under Robolectric against a fake WeChat. Installing a package named
 * WeChatApp.PACKAGE makes WeChat present, and launchWeChatAnswer starts the callback activity
 * carrying the fake's answer. Login and pay calls stay pending until that answer, a matching
 * WeChatEventHandler.onResp call, a cancel or an expiry settles them. A response whose state or
 * extData is not the pending attempt's leaves the attempt pending. tearDown settles leftovers
 * through onHostDestroy and resets the fake's paid flag.
 */
package com.pririnix.app.wechat

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.pririnix.app.TestPromise
import com.tencent.mm.WeChatApp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeChatBridgeModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = WeChatBridgeModule(ReactApplicationContext(app))

    /** Attempts live in the module's companion: settle whatever a test left pending. */
    @After
    fun tearDown() {
        module.onHostDestroy()
        WeChatApp.setPaid(false)
    }

    /**
     * Hands a fresh TestPromise to one module call and returns it, so a test can check a
     * settlement that arrives later.
     */
    private fun call(block: (TestPromise) -> Unit): TestPromise = TestPromise().also(block)

    private fun installWeChat() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = WeChatApp.PACKAGE })

    /** Plays Android: launches the callback activity WeChat started with its answer. */
    private fun launchWeChatAnswer() {
        // Takes the intent the fake WeChat started; with none started, or with no component, the
        // test fails here.
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
    }

    /**
     * A complete order; tests pass an empty sign to make it incomplete.
     */
    private fun order(sign: String = "C380BEC2BFD727A4B6845133519F3AD6") = JavaOnlyMap().apply {
        putString("appId", "YOUR_WECHAT_APP_ID")
        putString("partnerId", "1900000109")
        putString("prepayId", "wx201410272009395522657a690389285100")
        putString("packageValue", "Sign=WXPay")
        putString("nonceStr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS")
        putString("timeStamp", "1412000000")
        putString("sign", sign)
    }

    @Test
    fun isInstalledFollowsTheWeChatPackage() {
        assertEquals(false, call { module.isInstalled(it) }.value)
        installWeChat()
        assertEquals(true, call { module.isInstalled(it) }.value)
    }

    @Test
    fun loginResolvesWeChatsCodeUnderTheAttemptsState() {
        installWeChat()
        val login = call { module.login(it) }
        // The login stays pending until WeChat's answer arrives as an activity.
        assertFalse(login.settled)
        launchWeChatAnswer()
        val answer = login.value as ReadableMap
        assertTrue(answer.getString("code")!!.isNotBlank())
        // The state must be exactly 64 lowercase hex characters.
        assertTrue(Regex("[0-9a-f]{64}").matches(answer.getString("state")!!))
    }

    @Test
    fun loginRefusesWithoutWeChatAndForABlankOwner() {
        assertEquals("WECHAT_NOT_INSTALLED", call { module.login(it) }.code)
        installWeChat()
        // A blank owner is refused before any attempt starts.
        assertEquals("WECHAT_LOGIN_INVALID_OWNER", call { module.loginWithAttempt(" ", it) }.code)
    }

    @Test
    fun aPendingLoginIsBusyForOthersAndCancelledOnlyByItsOwner() {
        installWeChat()
        val owned = call { module.loginWithAttempt("checkout", it) }
        // While an owned attempt is pending, a plain login is refused as busy.
        assertEquals("WECHAT_LOGIN_BUSY", call { module.login(it) }.code)
        // A different owner cannot cancel: false, and the attempt stays pending. Its own owner's
        // cancel returns true and rejects the pending promise.
        assertEquals(false, call { module.cancelLogin("profile", it) }.value)
        assertEquals(true, call { module.cancelLogin("checkout", it) }.value)
        assertEquals("WECHAT_LOGIN_CANCELLED", owned.code)
        // Once the cancelled attempt is gone, a new login can start and stays pending.
        assertFalse(call { module.login(it) }.settled)
    }

    @Test
    fun aForeignStateLeavesTheLoginPendingUntilItExpires() {
        installWeChat()
        val login = call { module.login(it) }
        // The all-zero state is not the pending attempt's, so this response is ignored.
        WeChatEventHandler.onResp(SendAuth.Resp().apply { code = "forged"; state = "0".repeat(64) })
        assertFalse(login.settled)
        // Advancing the main looper by five minutes runs the expiry, which rejects the login with
        // WECHAT_LOGIN_EXPIRED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals("WECHAT_LOGIN_EXPIRED", login.code)
    }

    @Test
    fun payResolvesWhenTheUserPays() {
        installWeChat()
        WeChatApp.setPaid(true)
        val pay = call { module.pay(order(), it) }
        launchWeChatAnswer()
        assertEquals(0, (pay.value as ReadableMap).getInt("errCode"))
    }

    @Test
    fun payRefusesIncompleteOrdersAndAnOverlapAndRejectsWhenUnpaid() {
        installWeChat()
        assertEquals("WECHAT_PAY_BAD_PARAMS", call { module.pay(order(sign = ""), it) }.code)
        val pay = call { module.pay(order(), it) }
        assertEquals("WECHAT_PAY_BUSY", call { module.pay(order(), it) }.code)
        // The prepayId matches but extData does not, so this response is ignored.
        WeChatEventHandler.onResp(PayResp().apply { prepayId = "wx201410272009395522657a690389285100"; extData = "0".repeat(64) })
        assertFalse(pay.settled)
        launchWeChatAnswer()
        // Unpaid, the fake's answer carries error code -2, which the rejection code ends with.
        assertEquals("WECHAT_PAY_-2", pay.code)
    }
}
