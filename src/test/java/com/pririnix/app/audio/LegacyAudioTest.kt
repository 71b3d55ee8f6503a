/*
 * Exercises the legacy capture and playback paths of the audio module on Robolectric, with a
 * shadowed microphone and speaker. Owned recording is checked for its 16 kHz mono chunks, owner
 * checks, revoke and zero-latch recovery. Playback is checked for resampling, early stop,
 * push-to-talk file capture, and host lifecycle teardown. Events emitted from the module's worker
 * threads land in a thread-safe list. awaitEvent polls that list, while call requires each promise
 * to settle before it returns. setUp grants the permission and installs the microphone before the
 * module exists. tearDown invalidates the module before it removes the shadows.
 */
package com.pririnix.app.audio

import android.Manifest
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.pririnix.app.TestPromise
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LegacyAudioTest.EncodingMediaRecorder::class])
class LegacyAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Capture and playback events arrive on worker threads while the test thread reads the list,
     * hence the copy-on-write list.
     */
    private val events = CopyOnWriteArrayList<Pair<String, ReadableMap>>()
    private var played = 0
    /**
     * Counts every PCM byte any AudioTrack writes. Inside the lambda, `this` is the test instance,
     * so the same lock guards the read in the playback test.
     */
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(this) { played += data.size } }
    private lateinit var context: ReactApplicationContext
    private lateinit var module: AudioStreamModule

    @Before
    fun setUp() {
        // The permission and microphone must be in place before the module is built and
        // initialized, since a recorder may be opened at any later call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        microphone(amplitude = 8_000)
        ShadowAudioTrack.addAudioDataListener(speaker)
        context = ReactApplicationContext(app)
        context.setEventSink { name, data -> events += name to data as ReadableMap }
        module = AudioStreamModule(context)
        module.initialize()
    }

    @After
    fun tearDown() {
        // The module is invalidated first, while the source and listener its threads use are still
        // installed.
        module.invalidate()
        ShadowAudioTrack.removeAudioDataListener(speaker)
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun ownedRecordingSendsSixteenKilohertzMonoChunksUntilItsOwnerStops() {
        // The owner map gets a source profile of MIC. The resolved value must report the 16 kHz
        // output rate.
        val started = call { module.startRecordingOwned(owner("chat-1", captureSourceProfile = "MIC"), it) }
        assertEquals(16_000, (started.value as ReadableMap).getInt("outputSampleRateHz"))
        val chunk = awaitEvent("onRecordingData") { true }
        assertEquals(16_000, chunk.getInt("sampleRateHz"))
        assertEquals(1, chunk.getInt("channelCount"))
        val pcm = Base64.decode(chunk.getString("audioBase64"), Base64.NO_WRAP)
        assertEquals(chunk.getInt("audioByteLength"), pcm.size)
        // The microphone writes a 440 Hz sine of amplitude 8 000. At 16 kHz there are about 36
        // samples per cycle, so the highest sample sits just under the crest (cos(π·440/16 000) ≈
        // 0.996, about 7 970). The range allows for that.
        assertTrue(peak(pcm) in 7_000..8_000)

        // A stop from a different owner id is rejected with a code, and capture must keep running.
        val foreign = call { module.stopRecordingOwned(owner("chat-2"), it) }
        assertEquals("E_LEGACY_NOT_OWNER", foreign.code)
        val seen = count("onRecordingData")
        // The predicate ignores the event and checks the total count, so this waits until at least
        // two more chunks arrive after the refused stop.
        awaitEvent("onRecordingData") { count("onRecordingData") > seen + 1 }

        assertTrue((call { module.stopRecordingOwned(owner("chat-1"), it) }.value as ReadableMap).getBoolean("stopped"))
        // Only the first SNAPSHOT telemetry event matches, and none exists before the owner's stop
        // in this test.
        val snapshot = awaitEvent("onRecordingTelemetry") { it.getString("kind") == "SNAPSHOT" }
        assertEquals("OWNER_STOP", snapshot.getString("terminalReason"))
        assertTrue(snapshot.getDouble("framesEmitted") > 0)
        assertFalse(module.isRecording)
    }

    @Test
    fun revokeEndsTheRunningCaptureWhoeverOwnsIt() {
        call { module.startRecordingOwned(owner("chat-1"), it) }
        awaitEvent("onRecordingData") { true }
        // Revoke takes no owner argument and ends capture started by chat-1.
        assertTrue((call { module.revokeLegacyOwnedRecording(it) }.value as ReadableMap).getBoolean("revoked"))
        assertEquals("REVOKED", awaitEvent("onRecordingTelemetry") { it.getString("kind") == "SNAPSHOT" }.getString("terminalReason"))
        assertFalse(module.isRecording)
    }

    @Test
    fun unknownProfileNamesAndControlsAreRejected() {
        // An unknown IO profile name is rejected before capture starts.
        assertEquals("E_LEGACY_INVALID_ARGUMENT", call { module.startRecordingOwned(owner("chat-1", captureIoProfile = "NO_SUCH_IO"), it) }.code)
        val controls = JavaOnlyMap().apply { putDouble("readySignalFrames", 2.0) }
        // adaptiveControls with only readySignalFrames set is refused as a whole.
        val partial = owner("chat-1").apply { putMap("adaptiveControls", controls) }
        assertEquals("E_LEGACY_INVALID_ARGUMENT", call { module.startRecordingOwned(partial, it) }.code)
        // An unknown playback profile is refused just like an unknown capture profile. The
        // isRecording check below shows no rejected call left a recorder running.
        val playback = JavaOnlyMap().apply { putInt("sampleRateHz", 24_000); putString("playbackProfile", "LOUD") }
        assertEquals("E_LEGACY_INVALID_ARGUMENT", call { module.startPlayback(playback, it) }.code)
        assertFalse(module.isRecording)
    }

    @Test
    fun zeroLatchReopensASilentMicrophoneOnAnotherSource() {
        // Every read returns zeros from this point, including reads from any recorder opened
        // later, because each new recorder gets its own silent Microphone.
        microphone(amplitude = 0)
        // Only this test asks for FAST_ZERO_LATCH. The others use NO_ZERO_LATCH from owner().
        call { module.startRecordingOwned(owner("chat-1", captureSourceProfile = "MIC", captureRecoveryProfile = "FAST_ZERO_LATCH"), it) }
        val latched = awaitEvent("onRecordingTelemetry") { it.getString("kind") == "SNAPSHOT" }
        assertEquals("ZERO_LATCH", latched.getString("terminalReason"))
        assertEquals(MediaRecorder.AudioSource.MIC, latched.getInt("actualSource"))
        // Exactly one recovery has fired by the time the first snapshot is sent.
        assertEquals(1, latched.getInt("recoveryTriggerCount"))
        // recorderGeneration above 1 marks data from a reopened recorder. It keeps arriving even
        // though the new microphone is also silent.
        val reopened = awaitEvent("onRecordingData") { it.getInt("recorderGeneration") > 1 }
        assertEquals(16_000, reopened.getInt("sampleRateHz"))
        assertTrue(module.isRecording)
    }

    @Test
    fun playbackAt24KilohertzIsResampledAndEndsWithItsSnapshot() {
        val options = JavaOnlyMap().apply {
            putInt("sampleRateHz", 24_000)
            putString("playbackProfile", "RESILIENT_FOCUS")
            putString("turnId", "turn-1")
        }
        val started = call { module.startPlayback(options, it) }.value as ReadableMap
        assertEquals("RESAMPLE_DRAIN", started.getString("playbackPath"))
        // A RESILIENT_FOCUS stream at 24 kHz reports the resample path, and the device side runs
        // at 48 kHz.
        assertEquals(48_000, started.getInt("sampleRateHz"))
        val tone = tone(24_000, 12_000)
        // 12 000 samples are 24 000 bytes, split into five 4 800-byte pieces, each sent as its own
        // enqueue call.
        tone.toList().chunked(4_800).forEach { part -> call { module.enqueuePlayback(Base64.encodeToString(part.toByteArray(), Base64.NO_WRAP), it) } }
        call { module.finishPlayback(it) }
        val snapshot = awaitEvent("onPlaybackTelemetry") { true }
        assertEquals("COMPLETED", snapshot.getString("terminalReason"))
        assertEquals(24_000.0, snapshot.getDouble("inputBytes"), 0.0)
        // Doubling the rate doubles the bytes, from 24 000 in to 48 000 out. Four bytes of slack
        // cover rounding at the edges of the resampled stream.
        assertEquals(48_000.0, snapshot.getDouble("bytesWritten"), 4.0)
        assertEquals("turn-1", snapshot.getMap("evidenceOwner")!!.getString("turnId"))
        // What the module reports as written must match exactly what the shadow AudioTrack
        // received.
        assertEquals(snapshot.getDouble("bytesWritten").toInt(), synchronized(this) { played })
    }

    @Test
    fun stopEndsPlaybackEarlyAndLaterAudioIsRefused() {
        // With no playback profile, the stream takes the plain loop path checked below.
        call { module.startPlayback(JavaOnlyMap().apply { putInt("sampleRateHz", 24_000) }, it) }
        call { module.enqueuePlayback(Base64.encodeToString(tone(24_000, 4_800), Base64.NO_WRAP), it) }
        assertTrue((call { module.stopPlayback(it) }.value as ReadableMap).getBoolean("stopped"))
        val snapshot = awaitEvent("onPlaybackTelemetry") { true }
        assertEquals("STOPPED", snapshot.getString("terminalReason"))
        assertEquals("STREAM_LOOP", snapshot.getString("playbackPath"))
        // Once playback is stopped, any further enqueue is rejected, whatever payload it carries.
        assertEquals("E_LEGACY_PLAYBACK_NOT_OPEN", call { module.enqueuePlayback("AAAA", it) }.code)
    }

    @Test
    fun pushToTalkReturnsTheEncodedFileAndStopWithoutStartIsNotRecording() {
        // A stop with no prior start resolves with reason not_recording rather than rejecting.
        val idle = call { module.stopPushToTalkCaptureV2(it) }.value as ReadableMap
        assertEquals("not_recording", idle.getString("reason"))
        assertTrue((call { module.startPushToTalkCaptureV2(it) }.value as ReadableMap).getBoolean("ok"))
        val finished = call { module.stopPushToTalkCaptureV2(it) }.value as ReadableMap
        assertEquals("ok", finished.getString("reason"))
        // The returned audio must be exactly the bytes the shadow recorder wrote on stop.
        assertEquals(ENCODED.toList(), Base64.decode(finished.getString("audioBase64"), Base64.NO_WRAP).toList())
        assertEquals("audio/mp4", finished.getString("mimeType"))
        // The temporary capture file must be gone from the cache directory after stop returns.
        assertTrue(app.cacheDir.listFiles().orEmpty().none { it.name.startsWith("fq_ptt_") })
    }

    @Test
    fun hostLifecycleReachesTheEnvironmentAndDestroyEndsCaptureAndPlayback() {
        // Pause and resume reach the module's audio environment through the context's lifecycle
        // listeners.
        context.onHostPause()
        assertEquals(false, module.audioEnvironment.snapshot().observedFlag("hostForeground"))
        context.onHostResume(null)
        assertEquals(true, module.audioEnvironment.snapshot().observedFlag("hostForeground"))
        call { module.startRecordingOwned(owner("chat-1"), it) }
        call { module.startPlayback(JavaOnlyMap().apply { putInt("sampleRateHz", 16_000) }, it) }
        // A single host destroy must end both capture and playback, each with HOST_DESTROY in its
        // snapshot, and close the environment's observer thread.
        context.onHostDestroy()
        assertEquals("HOST_DESTROY", awaitEvent("onRecordingTelemetry") { it.getString("kind") == "SNAPSHOT" }.getString("terminalReason"))
        assertEquals("HOST_DESTROY", awaitEvent("onPlaybackTelemetry") { true }.getString("terminalReason"))
        assertTrue(module.audioEnvironment.snapshot().observerThreadClosed)
        assertFalse(module.isRecording)
    }

    private fun owner(
        id: String,
        captureSourceProfile: String? = null,
        captureIoProfile: String? = null,
        captureRecoveryProfile: String = "NO_ZERO_LATCH",
    ) = JavaOnlyMap().apply {
        // ownerGeneration is put as a double, the type JS numbers take in a bridge map.
        putString("ownerId", id)
        putDouble("ownerGeneration", 1.0)
        // Source and IO profiles are left out entirely unless given, so the module's own defaults
        // apply.
        captureSourceProfile?.let { putString("captureSourceProfile", it) }
        captureIoProfile?.let { putString("captureIoProfile", it) }
        putString("captureRecoveryProfile", captureRecoveryProfile)
    }

    // Robolectric asks the provider on every read, so each recorder keeps its own microphone.
    private fun microphone(amplitude: Int) {
        // A fresh map on each call discards every microphone made for earlier recorders.
        val microphones = HashMap<AudioRecord, Microphone>()
        // Keying by recorder keeps each recorder's frame counter, so its sine stays continuous
        // across reads. The lock covers reads from several capture threads.
        ShadowAudioRecord.setSourceProvider { record -> synchronized(microphones) { microphones.getOrPut(record) { Microphone(record, amplitude) } } }
    }

    /**
     * Requires the promise to have settled before call returns, so every module method used here
     * must resolve or reject synchronously.
     */
    private fun call(block: (Promise) -> Unit): TestPromise = TestPromise().also(block).also { assertTrue(it.settled) }

    private fun count(name: String) = events.count { it.first == name }

    /**
     * Returns the first matching event ever received, not the first new one. Callers that need
     * later events pass a predicate that tells them apart.
     */
    private fun awaitEvent(name: String, match: (ReadableMap) -> Boolean): ReadableMap {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            events.firstOrNull { it.first == name && match(it.second) }?.let { return it.second }
            Thread.sleep(20)
        }
        throw AssertionError("no $name event; saw ${events.map { it.first }.distinct()}")
    }

    /**
     * Rebuilds each little-endian 16-bit sample. The low byte is masked to avoid sign extension,
     * and toShort restores the sign before abs.
     */
    private fun peak(pcm: ByteArray) = (0 until pcm.size / 2).maxOf {
        kotlin.math.abs(((pcm[2 * it + 1].toInt() shl 8) or (pcm[2 * it].toInt() and 0xFF)).toShort().toInt())
    }

    private fun tone(rate: Int, samples: Int) = ByteArray(samples * 2).also { out ->
        for (i in 0 until samples) {
            // Same 440 Hz sine at amplitude 8 000 as the microphone, written little-endian, two
            // bytes per sample.
            val value = (8_000 * sin(2 * PI * 440 * i / rate)).toInt()
            out[2 * i] = value.toByte()
            out[2 * i + 1] = (value shr 8).toByte()
        }
    }

    /** The device's microphone: a 440 Hz tone of [amplitude] at the recorder's format, paced in real time. */
    class Microphone(record: AudioRecord, private val amplitude: Int) : ShadowAudioRecord.AudioRecordSource {
        private val rate = record.sampleRate
        private val channels = record.channelCount
        private var frame = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            // Only whole frames are produced, so a size that is not a multiple of the frame size
            // is rounded down.
            val frames = sizeInBytes / (2 * channels)
            for (i in 0 until frames * channels) {
                // i / channels gives each channel of a frame the same sample value.
                val value = (amplitude * sin(2 * PI * 440 * (frame + i / channels) / rate)).toInt()
                audioData[offsetInBytes + 2 * i] = value.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
            }
            frame += frames
            // Sleeping for the audio's own duration paces reads in real time. For example, 640
            // bytes of 16 kHz mono is 320 frames, so the read sleeps 20 ms.
            Thread.sleep(frames * 1000L / rate)
            return frames * channels * 2
        }
    }

    /** The device's AAC encoder: Robolectric's MediaRecorder writes no file, so stop writes one. */
    @Implements(MediaRecorder::class)
    class EncodingMediaRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            // outputPath is the path the module passed to the shadow, so the module reads these
            // bytes back after stop.
            super.stop()
            File(outputPath).writeBytes(ENCODED)
        }
    }

    companion object {
        /**
         * The bytes the push-to-talk test expects to get back in the resolved audioBase64.
         */
        val ENCODED = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112, 77, 52, 65, 32)
    }
}
