/*
 * Bridges React Native to the BDConvert conversion SDK, gating device-identifier access on a
 * consent flag and reporting progress to JavaScript. Each entry point checks consent, then checks
 * it again on the main looper, where the reading flag, waiter list and SDK start are handled. The
 * OAID lookup runs on a single background thread; its result, an error, a throw or a 1,500 ms
 * timeout all end in finishOaidRead, which stores one value and resolves every queued promise. SDK
 * lifecycle callbacks update the volatile status fields and push a status event. The SDK's OAID
 * callback returns only what getOaid has already cached, so the OAID must be read before
 * attribution starts for the SDK to receive it.
 */
package com.pririnix.app.attribution

import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.depend.CustomAndroidIDCallback
import com.bytedance.ads.convert.depend.CustomOaidCallback
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// 抖音转化追踪 SDK 的 Android 桥接层。
//
// 顺序约束：
//   1. consent 还没给之前，不做任何与设备标识相关的事情。
//   2. grantAttributionConsent 之后，才能读取 OAID、ANDROID_ID，并交给抖音 SDK。
@Suppress("unused")
class PririnixAttributionModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String = "PririnixAttribution"

    /**
     * Blocks posted here run one after another, which is why reading and waiters need no volatile
     * or lock: they are touched only inside posted blocks.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs OAID lookups off the main thread, one at a time.
     */
    private val identityExecutor = Executors.newSingleThreadExecutor()

    @Volatile private var consent = false
    /**
     * Empty means not read yet, rejected, timed out or read without consent.
     */
    @Volatile private var oaid: String = ""
    @Volatile private var sdkStarted = false
    @Volatile private var sdkReady = false
    @Volatile private var sdkLaunchDelivered = false
    /**
     * Stays 0 until some failure; -1 records an exception thrown by init, and any other value is a
     * status code the SDK reported.
     */
    @Volatile private var lastSdkError = 0
    /**
     * True while a lookup is in flight, so concurrent getOaid calls join waiters instead of
     * starting a second lookup.
     */
    private var reading = false
    private val waiters = ArrayList<Promise>()

    @ReactMethod
    fun grantAttributionConsent(revision: String, promise: Promise) {
        // Only an exact match of the expected revision grants consent. Any other revision
        // withdraws consent that was granted earlier, and the promise reports the resulting flag.
        consent = revision == "douyin-20260908"
        promise.resolve(consent)
    }

    @ReactMethod
    fun getOaid(promise: Promise) {
        if (!consent) {
            promise.resolve("")
            return
        }
        main.post {
            // Consent can be withdrawn between the first check and this posted block running.
            if (!consent) {
                promise.resolve("")
                return@post
            }
            // A cached value answers at once; an empty one starts a fresh lookup, so a timed-out
            // read is retried on the next call.
            if (oaid.isNotEmpty()) {
                promise.resolve(oaid)
                return@post
            }
            waiters.add(promise)
            if (reading) return@post
            reading = true
            val completer = AtomicBoolean(false)
            // If no result arrives within 1,500 ms, waiters get an empty string, and the completer
            // drops any result that arrives later.
            main.postDelayed({ finishOaidRead(completer, "") }, 1_500)
            identityExecutor.execute {
                if (!consent) {
                    finishOaidRead(completer, "")
                    return@execute
                }
                try {
                    // Success, error and a synchronous throw below all funnel into the same
                    // completer, and whichever posted block runs first wins.
                    DeviceID.getOAID(context, object : IGetter {
                        override fun onOAIDGetComplete(result: String) {
                            finishOaidRead(completer, result.trim())
                        }

                        override fun onOAIDGetError(error: Exception) {
                            finishOaidRead(completer, "")
                        }
                    })
                } catch (_: Throwable) {
                    finishOaidRead(completer, "")
                }
            }
        }
    }

    /**
     * Runs on the main looper. It stores the OAID and resolves waiters once per lookup; later
     * calls with the same completer do nothing.
     */
    private fun finishOaidRead(completer: AtomicBoolean, candidate: String) {
        main.post {
            if (!completer.compareAndSet(false, true)) return@post
            // 长度不在 8..256 或全是 '0'/'-' 的值视为无效
            val safeValue = if (consent) {
                // For example, "0000-0000" has length 9 but holds only '0' and '-', so it is
                // rejected, and any 7-character value fails the length check.
                val rejected = candidate.length !in 8..256 || candidate.all { it == '0' || it == '-' }
                if (rejected) "" else candidate
            } else {
                ""
            }
            // A rejected value still overwrites the cache with an empty string.
            oaid = safeValue
            reading = false
            // The list is copied and cleared before resolving, so a resolve that triggers another
            // getOaid starts with an empty list.
            val pending = waiters.toList()
            waiters.clear()
            pending.forEach { it.resolve(oaid) }
            emitStatus()
        }
    }

    @ReactMethod
    fun startAttributionAfterConsent(promise: Promise) {
        if (!consent) {
            promise.resolve(false)
            return
        }
        main.post {
            if (!consent) {
                promise.resolve(false)
                return@post
            }
            // A repeat call does not re-init. It reports whether init has succeeded so far, which
            // is false while init is still pending.
            if (sdkStarted) {
                promise.resolve(sdkReady)
                return@post
            }
            val activity = currentActivity
            // Init needs an activity. Nothing is marked started here, so the caller can retry once
            // an activity exists.
            if (activity == null) {
                promise.resolve(false)
                return@post
            }
            try {
                val config = BDConvertConfig().apply {
                    enableLog = false
                    // Both callbacks read consent when the SDK calls them, so withdrawn consent
                    // yields empty strings. The OAID callback never starts a lookup.
                    customOaidCallback = CustomOaidCallback { if (consent) oaid else "" }
                    customAndroidIDCallback = CustomAndroidIDCallback {
                        if (consent) {
                            Settings.Secure.getString(
                                context.contentResolver,
                                Settings.Secure.ANDROID_ID,
                            ).orEmpty()
                        } else {
                            ""
                        }
                    }
                    lifecycleCallback = object : BDConvertLifecycleCallback {
                        override fun onInitSuccess() {
                            sdkReady = true
                            emitStatus()
                        }

                        override fun onInitFailure(statusCode: Int, throwable: Throwable?) {
                            lastSdkError = statusCode
                            // Clearing sdkStarted lets a later start call retry init; sdkReady is
                            // left as it was.
                            sdkStarted = false
                            emitStatus()
                        }

                        override fun onEventSendSuccess(event: String, requestId: String) {
                            // Only these event names count as a delivered launch, but every
                            // successful send still emits status.
                            if (event == "active" || event == "launch" ||
                                event == "launch_app3" || event == "launch_app"
                            ) {
                                sdkLaunchDelivered = true
                            }
                            emitStatus()
                        }

                        override fun onEventSendFailure(
                            event: String, statusCode: Int, requestId: String, throwable: Throwable?,
                        ) {
                            lastSdkError = statusCode
                            emitStatus()
                        }

                        override fun onOtherError(statusCode: Int, throwable: Throwable?) {
                            lastSdkError = statusCode
                            emitStatus()
                        }
                    }
                }
                // Set before init so a callback fired during init sees the SDK as started; the
                // catch undoes it.
                sdkStarted = true
                BDConvert.init(context, config, activity)
                promise.resolve(true)
            } catch (_: Throwable) {
                sdkStarted = false
                lastSdkError = -1
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun getDeviceIds(promise: Promise) {
        val out = Arguments.createMap()
        // Without consent the map is empty, with no keys. With consent, ANDROID_ID is read fresh
        // on each call, while the OAID comes only from the cache.
        if (consent) {
            out.putString("oaid", oaid)
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            ).orEmpty()
            out.putString("androidId", androidId)
        }
        promise.resolve(out)
    }

    // 状态对象只用来回答"SDK 是不是真的在工作"，不放任何标识。
    private fun status(): WritableMap {
        val out = Arguments.createMap()
        out.putBoolean("consent", consent)
        // Needs consent as well as a cached value.
        out.putBoolean("oaidAvailable", consent && oaid.isNotEmpty())
        out.putBoolean("sdkStarted", sdkStarted)
        out.putBoolean("sdkReady", sdkReady)
        out.putBoolean("sdkLaunchDelivered", sdkLaunchDelivered)
        out.putInt("sdkError", lastSdkError)
        return out
    }

    private fun emitStatus() {
        // Changes made while consent is off or no React instance is active are not queued; the
        // next emission carries the current state.
        if (!consent) return
        if (!context.hasActiveReactInstance()) return
        try {
            context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("PririnixAttributionStatus", status())
        } catch (_: Throwable) {
            // 当前实例不可用时，下一次状态变化会再发。
        }
    }

    @ReactMethod
    fun getAttributionStatus(promise: Promise) {
        // Same snapshot as the event, but answered even without consent, in which case consent
        // reads false.
        promise.resolve(status())
    }
}
