/*
 * Tests the attribution bridge module against a Robolectric application: consent must be granted
 * for one exact revision string before the module reads or reports any device identifier, and
 * starting attribution also needs a current activity. Each test drives the module only through its
 * promise methods. The private call helper runs the main looper until the promise settles, and
 * events captures whatever the module emits. setUp seeds fixed ANDROID_ID and OAID values so the
 * assertions can compare exact strings.
 */
package com.pririnix.app.attribution

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.github.gzuliyujiang.oaid.DeviceID
import com.pririnix.app.TestPromise
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PririnixAttributionModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = ReactApplicationContext(app)
    private val module = PririnixAttributionModule(context)
    /**
     * Collects every payload the module emits, in order, so a test can read the newest one with
     * last().
     */
    private val events = mutableListOf<ReadableMap>()

    @Before
    fun setUp() {
        context.setEventSink(DeviceEventManagerModule.RCTDeviceEventEmitter { _, data -> events.add(data as ReadableMap) })
        // Fixed values let the ID assertions compare exact strings. Robolectric's secure settings
        // keep this for the current test only.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3f8a2c6e91d04b57")
        DeviceID.setDeviceOaid("f3c2a1b0-5d6e-4f70-8a9b-0c1d2e3f4a5b")
    }

    /**
     * The OAID lives in the library's static state, so it would carry into the next test unless it
     * is cleared here.
     */
    @After
    fun tearDown() = DeviceID.setDeviceOaid(null)

    /** Calls a method and runs the main looper until its promise settles. */
    private fun call(block: (TestPromise) -> Unit): Any? {
        // The module may settle on a posted main-thread task rather than inside the call, so the
        // main looper is advanced in 10 ms steps until the promise settles. The short sleep gives
        // any background work time to post.
        val promise = TestPromise().also(block)
        // After 3 seconds the loop gives up and returns whatever value the promise holds, which is
        // null if it never settled, so a hang fails as a mismatch rather than blocking.
        val end = System.currentTimeMillis() + 3_000
        while (!promise.settled && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return promise.value
    }

    /**
     * Grants the revision the module accepts. The other tests call this before expecting any
     * identifier.
     */
    private fun consent() = call { module.grantAttributionConsent("douyin-20260908", it) }

    @Test
    fun consentIsGrantedOnlyForTheCurrentRevision() {
        // A revision other than the current one is refused with false, not rejected with an error.
        assertEquals(false, call { module.grantAttributionConsent("douyin-20250101", it) })
        assertEquals(true, consent())
        // Retrying a stale revision after a successful grant still returns false. The getOaid
        // check below shows that the ID is not readable after this sequence.
        assertEquals(false, call { module.grantAttributionConsent("douyin-20250101", it) })
        assertEquals("", call { module.getOaid(it) })
    }

    @Test
    fun getOaidReadsTheDevicesIdOnlyAfterConsent() {
        assertEquals("", call { module.getOaid(it) })
        consent()
        assertEquals("f3c2a1b0-5d6e-4f70-8a9b-0c1d2e3f4a5b", call { module.getOaid(it) })
    }

    @Test
    fun anAllZeroOrMissingOaidCountsAsNone() {
        consent()
        DeviceID.setDeviceOaid("00000000-0000-0000-0000-000000000000")
        assertEquals("", call { module.getOaid(it) })
        DeviceID.setDeviceOaid(null)
        assertEquals("", call { module.getOaid(it) })
    }

    @Test
    fun startNeedsConsentAndAnActivityThenTheLaunchIsDelivered() {
        context.setCurrentActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Consent is checked before the activity: this call has an activity but no consent and
        // gets false.
        assertEquals(false, call { module.startAttributionAfterConsent(it) })
        consent()
        // Clearing the activity after consent shows that consent alone is not enough.
        context.setCurrentActivity(null)
        assertEquals(false, call { module.startAttributionAfterConsent(it) })
        context.setCurrentActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(true, call { module.startAttributionAfterConsent(it) })
        val status = call { module.getAttributionStatus(it) } as ReadableMap
        // Started, ready and launch-delivered must all be true in the status after a successful
        // start.
        assertTrue(status.getBoolean("sdkStarted") && status.getBoolean("sdkReady") && status.getBoolean("sdkLaunchDelivered"))
        // The same launch-delivered flag must also reach JS as the newest emitted event.
        assertTrue(events.last().getBoolean("sdkLaunchDelivered"))
    }

    @Test
    fun getDeviceIdsCarriesIdsOnlyAfterConsent() {
        // Before consent the map has no keys at all, not keys with empty values.
        assertFalse((call { module.getDeviceIds(it) } as ReadableMap).keySetIterator().hasNextKey())
        consent()
        // The OAID is read once after consent, before the IDs are requested.
        call { module.getOaid(it) }
        val ids = call { module.getDeviceIds(it) } as ReadableMap
        assertEquals("f3c2a1b0-5d6e-4f70-8a9b-0c1d2e3f4a5b", ids.getString("oaid"))
        assertEquals("3f8a2c6e91d04b57", ids.getString("androidId"))
    }
}
