/*
 * Drives RNLiveAudioStreamModule under Robolectric through init, start and stop, and observes it
 * only through the events it emits and the promises it settles. Each test builds a fresh module on
 * a ReactApplicationContext whose event sink appends (name, data) pairs to a list. Microphone
 * input comes from a ShadowAudioRecord source that each test installs itself. Granting or
 * withholding RECORD_AUDIO on the application shadow picks the path under test.
 */
package com.pririnix.app.rnliveaudiostream

import android.Manifest
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.pririnix.app.TestPromise
import com.zenvabex.rnliveaudiostream.RNLiveAudioStreamModule
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RNLiveAudioStreamModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A CopyOnWriteArrayList lets the reader thread add events while the test thread polls and
     * filters the list, without a ConcurrentModificationException.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    private val module = RNLiveAudioStreamModule(ReactApplicationContext(app).apply {
        setEventSink(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events.add(name to data) })
    })
    /**
     * Options for every good init: 16000 Hz with a 640-byte buffer.
     */
    private val options = Arguments.createMap().apply {
        putInt("sampleRate", 16000)
        putInt("bufferSize", 640)
    }

    @Test
    fun startSendsTheMicrophonePcmAsBase64DataEvents() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each read fills the requested span with byte 7 and takes about 5 ms, so data arrives at
        // a steady pace and every decoded byte can be checked against 7.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                audioData.fill(7, offsetInBytes, offsetInBytes + sizeInBytes)
                Thread.sleep(5)
                return sizeInBytes
            }
        })
        module.init(options)
        module.start()
        val deadline = System.currentTimeMillis() + 5000
        // Waits for two events or five seconds, whichever comes first, so a stalled reader fails
        // the assertions below instead of hanging the run.
        while (events.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val stopped = TestPromise()
        module.stop(stopped)
        // The check runs as soon as stop returns, so stop must settle its promise before
        // returning.
        assertTrue(stopped.settled)
        // first throws if no data event arrived, which also fails the test.
        val pcm = Base64.decode(events.first { it.first == "data" }.second as String, Base64.NO_WRAP)
        assertTrue(pcm.isNotEmpty() && pcm.all { it == 7.toByte() })
    }

    // The first reader is still inside a read when stop() and init(), or stop() and start(), run;
    // when it ends it must leave the recorder in use alone and stop reading.
    @Test
    fun anOldReaderLeavesTheRecorderOfALaterInitOrStartAlone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val readers = CopyOnWriteArrayList<Thread>()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Records every thread that enters a read, so the check below can count distinct
                // readers.
                readers += Thread.currentThread()
                Thread.sleep(100)
                return sizeInBytes
            }
        })
        module.init(options)
        module.start()
        // With 100 ms reads, the first reader is still mid-read when stop and init run at about 50
        // ms. The reader of the start at about 350 ms is still mid-read when stop and start run at
        // about 400 ms.
        Thread.sleep(50)
        module.stop(TestPromise())
        module.init(options)
        Thread.sleep(300)
        module.start()
        Thread.sleep(50)
        module.stop(TestPromise())
        module.start()
        Thread.sleep(150)
        // By about 550 ms every earlier read has ended, so only threads that read after this point
        // are counted.
        readers.clear()
        val deadline = System.currentTimeMillis() + 5000
        while (events.none { it.first == "data" } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        module.stop(TestPromise())
        assertEquals(emptyList<Pair<String, Any?>>(), events.filter { it.first == "error" })
        // Exactly one distinct thread means the earlier readers did not go on reading once their
        // reads ended.
        assertEquals(1, readers.toSet().size)
        assertTrue(events.any { it.first == "data" })
    }

    @Test
    fun withoutThePermissionInitAndStartReportMicPermissionMissing() {
        module.init(options)
        module.start()
        // Idling the main looper runs posted work, so errors delivered through the main thread are
        // in the list before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // Each of init and start emits one MIC_PERMISSION_MISSING error, in that order.
        assertEquals(listOf("error" to "MIC_PERMISSION_MISSING", "error" to "MIC_PERMISSION_MISSING"), events)
    }

    @Test
    fun startWithoutARecorderReportsRecorderNotReady() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        module.init(options)
        // A second init with sampleRate -1 and no bufferSize follows a good one, and start is then
        // expected to report RECORDER_NOT_READY. The failed init must not leave the earlier
        // recorder in use.
        module.init(Arguments.createMap().apply { putInt("sampleRate", -1) })
        // Clears whatever the two inits emitted, so that only start's events are compared.
        events.clear()
        module.start()
        assertEquals(listOf("error" to "RECORDER_NOT_READY"), events)
    }
}
