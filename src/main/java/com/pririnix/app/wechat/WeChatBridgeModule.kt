/*
 * Bridges React Native to the WeChat SDK for OAuth login and payment, and settles each JS promise
 * when WeChat calls back. A JS call is checked, then a begin step claims the attempt state, stores
 * the promise and posts a timeout before sendReq opens WeChat. Replies come back through
 * handleIntent and WeChatEventHandler to resolveLogin, rejectLogin or resolvePay, which settle the
 * promise only when the attempt state accepts the reply. All of this state lives in the companion,
 * so every module instance and incoming intent shares it under the companion's lock. Every path
 * that settles a promise also clears its field, so a later path finds nothing to settle.
 */
package com.pririnix.app.wechat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.security.SecureRandom

/**
 * Exposed to JS as "WeChatBridge"; instance methods only check input and forward to the companion,
 * and the lifecycle listener lets host teardown reject pending promises.
 */
class WeChatBridgeModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    override fun getName(): String = "WeChatBridge"

    @ReactMethod
    fun isInstalled(promise: Promise) {
        // Resolves with a boolean; getApi creates and registers the IWXAPI on first use.
        promise.resolve(getApi(reactContext).isWXAppInstalled)
    }

    @ReactMethod
    fun login(promise: Promise) {
        // Passes a null owner to the shared login path, unlike loginWithAttempt.
        loginOwned(owner = null, promise)
    }

    @ReactMethod
    fun loginWithAttempt(owner: String, promise: Promise) {
        // An owner must be non-blank and at most 160 characters, e.g. "" or a 161-character string
        // is rejected before WeChat is even checked.
        if (owner.isBlank() || owner.length > 160) {
            promise.reject("WECHAT_LOGIN_INVALID_OWNER", "Invalid login attempt")
            return
        }
        loginOwned(owner, promise)
    }

    @ReactMethod
    fun cancelLogin(owner: String, promise: Promise) {
        // Locks the same monitor as the companion's @Synchronized functions, so this cannot
        // interleave with resolveLogin or an expiry. The stored promise is rejected only when
        // cancelOwner returns true, while the caller's own promise resolves with that boolean
        // either way.
        synchronized(Companion) {
            val cancelled = loginAttempts.cancelOwner(owner)
            if (cancelled) {
                loginPromise?.reject("WECHAT_LOGIN_CANCELLED", "WeChat login cancelled")
                loginPromise = null
            }
            promise.resolve(cancelled)
        }
    }

    private fun loginOwned(owner: String?, promise: Promise) {
        val api = getApi(reactContext)
        // Checked before an attempt is begun so a missing app never claims the login slot or
        // schedules a timeout.
        if (!api.isWXAppInstalled) {
            promise.reject("WECHAT_NOT_INSTALLED", "WeChat is not installed")
            return
        }
        // A null here means beginLoginAttempt already rejected this promise as busy.
        val attempt = beginLoginAttempt(promise, owner) ?: return
        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // WeChat returns this state with its auth response, and resolveLogin passes it to
            // loginAttempts.complete for matching.
            state = attempt.state
        }
        val sent = api.sendReq(request)
        Log.i(TAG, "sendAuth appId=$APP_ID sent=$sent")
        // Cancels only if state and generation still name this attempt, so a failed send cannot
        // reject a promise from a different attempt.
        if (!sent) {
            cancelLoginAttemptIfCurrent(attempt, "WECHAT_LOGIN_SEND_FAILED", "Unable to open WeChat login")
        }
    }

    @ReactMethod
    fun pay(params: ReadableMap, promise: Promise) {
        // A missing appId falls back to APP_ID and any other value is rejected, so payments only
        // use the one registered app.
        val appId = params.getString("appId") ?: APP_ID
        if (appId != APP_ID) {
            promise.reject("WECHAT_PAY_APP_ID_MISMATCH", "Unexpected WeChat Pay application")
            return
        }
        val api = getApi(reactContext, appId)
        if (!api.isWXAppInstalled) {
            promise.reject("WECHAT_NOT_INSTALLED", "WeChat is not installed")
            return
        }
        val request = PayReq().apply {
            this.appId = appId
            partnerId = params.getString("partnerId").orEmpty()
            prepayId = params.getString("prepayId").orEmpty()
            packageValue = params.getString("packageValue") ?: "Sign=WXPay"
            nonceStr = params.getString("nonceStr").orEmpty()
            timeStamp = params.getString("timeStamp").orEmpty()
            sign = params.getString("sign").orEmpty()
        }
        // packageValue and timeStamp are not checked here; a blank timeStamp is sent as is.
        if (request.partnerId.isBlank() || request.prepayId.isBlank() || request.nonceStr.isBlank() || request.sign.isBlank()) {
            promise.reject("WECHAT_PAY_BAD_PARAMS", "Incomplete WeChat pay parameters")
            return
        }
        // The attempt is begun before extData is set because its correlation value is what
        // resolvePay later receives alongside the prepayId.
        val attempt = beginPayAttempt(request.prepayId, promise) ?: return
        request.extData = attempt.correlation
        val sent = api.sendReq(request)
        Log.i(TAG, "sendPay appId=${request.appId} prepayIdLength=${request.prepayId.length} sent=$sent")
        if (!sent) {
            cancelPayAttemptIfCurrent(attempt, "WECHAT_PAY_SEND_FAILED", "Unable to open WeChat Pay")
        }
    }

    override fun initialize() {
        super.initialize()
        // Registering here is what makes onHostDestroy run for this module.
        reactContext.addLifecycleEventListener(this)
    }

    override fun invalidate() {
        reactContext.removeLifecycleEventListener(this)
        // Cancels unconditionally, whatever attempt is active, before the base class tears down.
        cancelLoginAttempt("WECHAT_LOGIN_CONTEXT_DESTROYED", "Login context destroyed")
        cancelPayAttempt("WECHAT_PAY_CONTEXT_DESTROYED", "Payment context destroyed")
        super.invalidate()
    }

    override fun onHostResume() {}
    override fun onHostPause() {}
    override fun onHostDestroy() {
        // Same unconditional cancel as invalidate, with host-specific error codes.
        cancelLoginAttempt("WECHAT_LOGIN_HOST_DESTROYED", "Login host destroyed")
        cancelPayAttempt("WECHAT_PAY_HOST_DESTROYED", "Payment host destroyed")
    }

    companion object {
        private const val TAG = "PririnixWeChat"
        private const val APP_ID = "YOUR_WECHAT_APP_ID"
        /**
         * Timeout runnables run on the main looper and take the companion lock through the expire
         * functions.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private val secureRandom = SecureRandom()
        /**
         * Both attempt states get a monotonic clock, unaffected by wall-clock changes, and a
         * SecureRandom byte source of the requested size.
         */
        private val loginAttempts = WeChatAuthAttemptState(
            SystemClock::elapsedRealtime,
            { size -> ByteArray(size).also(secureRandom::nextBytes) },
        )
        private val payAttempts = WeChatPayAttemptState(
            SystemClock::elapsedRealtime,
            { size -> ByteArray(size).also(secureRandom::nextBytes) },
        )
        /**
         * Keyed by appId; read and written only inside the synchronized getApi.
         */
        private val apis = mutableMapOf<String, IWXAPI>()
        /**
         * Hold the one pending promise per flow, null when nothing is pending.
         */
        private var loginPromise: Promise? = null
        private var payPromise: Promise? = null

        /**
         * One IWXAPI is kept per appId and registerApp runs only when it is first created. The
         * bridge thread and the main thread (incoming intents) both call this, so the map is
         * guarded by the companion's lock.
         */
        @Synchronized
        fun getApi(context: Context, appId: String = APP_ID): IWXAPI = apis[appId] ?: WXAPIFactory.createWXAPI(context.applicationContext, appId, true).also {
            val registered = it.registerApp(appId)
            Log.i(TAG, "registerApp appId=$appId registered=$registered")
            apis[appId] = it
        }

        fun handleIntent(intent: Intent, context: Context) {
            // Dispatches through the default-appId API, so replies reach WeChatEventHandler.
            val handledLogin = getApi(context).handleIntent(intent, WeChatEventHandler)
            Log.i(TAG, "handleIntent action=${intent.action} handledLogin=$handledLogin handledPay=false")
        }

        @Synchronized
        fun resolveLogin(code: String, state: String?) {
            // Only MATCHED resolves with code and state; EXPIRED rejects whatever promise is still
            // stored; any other result returns without touching loginPromise.
            val completion = loginAttempts.complete(state)
            Log.i(TAG, "resolveLogin completion=$completion codeLength=${code.length}")
            if (completion != WeChatAuthAttemptState.Completion.MATCHED) {
                if (completion == WeChatAuthAttemptState.Completion.EXPIRED) {
                    loginPromise?.reject("WECHAT_LOGIN_EXPIRED", "WeChat login attempt expired")
                    loginPromise = null
                }
                return
            }
            // The promise may already be gone, e.g. cleared by cancelLogin, in which case the
            // reply is dropped.
            val promise = loginPromise ?: return
            loginPromise = null
            val result = Arguments.createMap()
            result.putString("code", code)
            result.putString("state", state)
            promise.resolve(result)
        }

        @Synchronized
        fun rejectLogin(code: Int, message: String, state: String?) {
            // MATCHED and EXPIRED both reject with the WeChat code in the error name, e.g. code -2
            // gives "WECHAT_LOGIN_-2".
            val completion = loginAttempts.complete(state)
            Log.w(TAG, "rejectLogin code=$code completion=$completion")
            if (completion != WeChatAuthAttemptState.Completion.MATCHED &&
                completion != WeChatAuthAttemptState.Completion.EXPIRED
            ) return
            val promise = loginPromise ?: return
            loginPromise = null
            promise.reject("WECHAT_LOGIN_$code", message)
        }

        @Synchronized
        private fun beginLoginAttempt(promise: Promise, owner: String? = null): WeChatAuthAttemptState.Attempt? {
            val attempt = loginAttempts.tryBegin(owner)
            if (attempt == null) {
                promise.reject("WECHAT_LOGIN_BUSY", "Another WeChat login attempt is already active")
                return null
            }
            loginPromise = promise
            // The runnable holds this attempt, and expireLoginAttempt acts only if expireIfCurrent
            // returns true for its state and generation.
            mainHandler.postDelayed({ expireLoginAttempt(attempt) }, LOGIN_TIMEOUT_MS)
            return attempt
        }

        @Synchronized
        private fun expireLoginAttempt(attempt: WeChatAuthAttemptState.Attempt) {
            if (!loginAttempts.expireIfCurrent(attempt.state, attempt.generation)) return
            loginPromise?.reject("WECHAT_LOGIN_EXPIRED", "WeChat login attempt expired")
            loginPromise = null
        }

        @Synchronized
        private fun cancelLoginAttempt(code: String, message: String) {
            // Unlike cancelLoginAttemptIfCurrent, this ignores which attempt is active; only
            // teardown paths call it.
            loginAttempts.cancel()
            loginPromise?.reject(code, message)
            loginPromise = null
        }

        @Synchronized
        private fun cancelLoginAttemptIfCurrent(
            attempt: WeChatAuthAttemptState.Attempt,
            code: String,
            message: String,
        ) {
            if (!loginAttempts.cancelIfCurrent(attempt.state, attempt.generation)) return
            loginPromise?.reject(code, message)
            loginPromise = null
        }

        @Synchronized
        fun resolvePay(code: Int, message: String, prepayId: String?, correlation: String?) {
            // Matching uses both prepayId and correlation. EXPIRED rejects as expired; MATCHED
            // with code 0 resolves errCode and errMsg, and any other code rejects, e.g. -2 gives
            // "WECHAT_PAY_-2".
            val completion = payAttempts.complete(prepayId, correlation)
            Log.i(TAG, "resolvePay code=$code completion=$completion")
            if (completion != WeChatPayAttemptState.Completion.MATCHED &&
                completion != WeChatPayAttemptState.Completion.EXPIRED
            ) return
            val promise = payPromise ?: return
            payPromise = null
            if (completion == WeChatPayAttemptState.Completion.EXPIRED) {
                promise.reject("WECHAT_PAY_EXPIRED", "WeChat payment callback expired")
                return
            }
            val result = Arguments.createMap()
            result.putInt("errCode", code)
            result.putString("errMsg", message)
            if (code == 0) promise.resolve(result) else promise.reject("WECHAT_PAY_$code", message)
        }

        @Synchronized
        private fun beginPayAttempt(prepayId: String, promise: Promise): WeChatPayAttemptState.Attempt? {
            val attempt = payAttempts.tryBegin(prepayId)
            if (attempt == null) {
                promise.reject("WECHAT_PAY_BUSY", "Another WeChat payment attempt is already active")
                return null
            }
            payPromise = promise
            // Payment waits twice as long as login before expiring.
            mainHandler.postDelayed({ expirePayAttempt(attempt) }, PAY_TIMEOUT_MS)
            return attempt
        }

        @Synchronized
        private fun expirePayAttempt(attempt: WeChatPayAttemptState.Attempt) {
            // Keyed on correlation rather than state, mirroring the login expiry check.
            if (!payAttempts.expireIfCurrent(attempt.correlation, attempt.generation)) return
            payPromise?.reject("WECHAT_PAY_EXPIRED", "WeChat payment attempt expired")
            payPromise = null
        }

        @Synchronized
        private fun cancelPayAttempt(code: String, message: String) {
            // Unconditional, like cancelLoginAttempt, and used only from teardown.
            payAttempts.cancel()
            payPromise?.reject(code, message)
            payPromise = null
        }

        @Synchronized
        private fun cancelPayAttemptIfCurrent(
            attempt: WeChatPayAttemptState.Attempt,
            code: String,
            message: String,
        ) {
            // A false result means the attempt was already settled or replaced, so the stored
            // promise is left alone.
            if (!payAttempts.cancelIfCurrent(attempt.correlation, attempt.generation)) return
            payPromise?.reject(code, message)
            payPromise = null
        }

        /**
         * 5 × 60 × 1,000 = 300,000 ms (five minutes); PAY_TIMEOUT_MS is 600,000 ms (ten minutes).
         */
        private const val LOGIN_TIMEOUT_MS = 5 * 60 * 1_000L
        private const val PAY_TIMEOUT_MS = 10 * 60 * 1_000L
    }
}
