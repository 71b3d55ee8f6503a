/*
 * Exercises the response-playback bridge: a playback is started for an owner, base64 PCM chunks
 * are appended in sequence, then it is finished with a total and digest or stopped early. A
 * listener on the shadowed AudioTrack captures the bytes actually written, and the context's sink
 * keeps only onResponsePlaybackV2 events, so tests compare both with what was sent. Calls after
 * start carry authority(), the owner plus the generation and lease that start returned. The last
 * test drives ResponsePlaybackManagerV2 directly, using a focus controller that loses focus during
 * start.
 */
package com.pririnix.app.audio

import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.pririnix.app.TestPromise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class ResponsePlaybackV2Test {
    /**
     * Only onResponsePlaybackV2 payloads, appended from the module's threads while the test reads
     * them.
     */
    private val events = CopyOnWriteArrayList<ReadableMap>()
    private val played = ByteArrayOutputStream()
    /**
     * Synchronized on played because writes arrive from the playback side while the test reads the
     * buffer.
     */
    private val trackListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        synchronized(played) { played.write(data) }
    }
    private lateinit var module: AudioStreamModule

    @Before
    fun setUp() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        context.setEventSink { name, data -> if (name == "onResponsePlaybackV2") events += data as ReadableMap }
        module = AudioStreamModule(context)
        // Added on ShadowAudioTrack's class and removed in tearDown, so it does not outlive the
        // test.
        ShadowAudioTrack.addAudioDataListener(trackListener)
    }

    @After
    fun tearDown() {
        module.invalidate()
        ShadowAudioTrack.removeAudioDataListener(trackListener)
    }

    @Test
    fun capabilitiesReturnExactlyTheContractKeys() {
        val capabilities = module.getResponsePlaybackV2CapabilitiesSync()
        assertEquals(ResponsePlaybackNativeContractV2.CAPABILITY_KEYS, keys(capabilities))
        assertEquals(2, capabilities.getInt("contractVersion"))
        assertTrue(capabilities.getBoolean("physicalFinishPromise"))
        assertEquals("onResponsePlaybackV2", capabilities.getString("eventName"))
    }

    @Test
    fun startResolvesNewThenReplaysTheSameOwner() {
        // The first start answers NEW with a generation of at least 1; an identical start then
        // REPLAYs with the same lease.
        val first = call { module.startResponsePlaybackV2(start(), it) }.resolved()
        assertEquals(ResponsePlaybackNativeContractV2.START_RESULT_KEYS, keys(first))
        assertEquals("NEW", first.getString("decision"))
        assertTrue(first.getDouble("nativePlaybackGeneration") >= 1.0)
        val again = call { module.startResponsePlaybackV2(start(), it) }.resolved()
        assertEquals("REPLAY", again.getString("decision"))
        assertEquals(first.getString("playbackLeaseId"), again.getString("playbackLeaseId"))
    }

    @Test
    fun finishPlaysTheAppendedPcmAndSettlesAfterRelease() {
        val handle = call { module.startResponsePlaybackV2(start(), it) }.resolved()
        // 9,600 bytes split into three 3,200-byte chunks with seq 0, 1 and 2; accepted bytes grow
        // 3,200, 6,400, 9,600.
        val pcm = tone(9_600)
        pcm.toList().chunked(3_200).forEachIndexed { seq, chunk ->
            val result = call { module.appendResponsePlaybackV2(append(handle, seq, chunk.toByteArray()), it) }.resolved()
            assertEquals(ResponsePlaybackNativeContractV2.APPEND_RESULT_KEYS, keys(result))
            assertEquals(seq.toDouble(), result.getDouble("acceptedThroughResponseAudioSeq"), 0.0)
            assertEquals(3_200.0 * (seq + 1), result.getDouble("acceptedResponseAudioBytes"), 0.0)
        }
        // lastResponseAudioSeq 2 with the full size and SHA-256 resolves and reports the device
        // physically released.
        val finished = call { module.finishResponsePlaybackV2(finish(handle, 2, pcm.size, sha256(pcm)), it) }.resolved()
        assertEquals(ResponsePlaybackNativeContractV2.FINISH_RESULT_KEYS, keys(finished))
        assertTrue(finished.getBoolean("physicalReleased"))
        // Exactly these three events in this order, each with only the contract's event keys.
        assertEquals(listOf("STARTED", "NEAR_END", "FINISHED"), events.map { it.getString("event") })
        events.forEach { assertEquals(ResponsePlaybackNativeContractV2.EVENT_KEYS, keys(it)) }
        // Once finish has resolved, the track has received every appended byte unchanged and in
        // order.
        assertArrayEquals(pcm, synchronized(played) { played.toByteArray() })
    }

    @Test
    fun stopDuringPlaybackResolvesAndEmitsStopped() {
        val handle = call { module.startResponsePlaybackV2(start(), it) }.resolved()
        call { module.appendResponsePlaybackV2(append(handle, 0, tone(3_200)), it) }.resolved()
        // Stops after a single chunk; the last event is STOPPED and carries the caller's reason.
        val stopped = call { module.stopResponsePlaybackV2(stop(handle, "user-barge-in"), it) }.resolved()
        assertEquals(ResponsePlaybackNativeContractV2.STOP_RESULT_KEYS, keys(stopped))
        assertTrue(stopped.getBoolean("physicalReleased"))
        assertEquals("STOPPED", events.last().getString("event"))
        assertEquals("user-barge-in", events.last().getString("reason"))
    }

    @Test
    fun wrongDigestAndOutOfSequenceAppendRejectWithoutSpoilingTheStream() {
        val handle = call { module.startResponsePlaybackV2(start(), it) }.resolved()
        val pcm = tone(3_200)
        call { module.appendResponsePlaybackV2(append(handle, 0, pcm), it) }.resolved()
        // Seq 2 right after 0 skips 1 and is rejected, so the stream stays at seq 0.
        val gap = call { module.appendResponsePlaybackV2(append(handle, 2, pcm), it) }
        assertEquals("RESPONSE_PLAYBACK_V2_INVALID_REQUEST", gap.code)
        // A zero digest with otherwise correct totals is rejected; the correct finish that follows
        // still succeeds, so neither rejection ended the playback.
        val wrong = call { module.finishResponsePlaybackV2(finish(handle, 0, pcm.size, "0".repeat(64)), it) }
        assertEquals("RESPONSE_PLAYBACK_V2_INVALID_REQUEST", wrong.code)
        val right = call { module.finishResponsePlaybackV2(finish(handle, 0, pcm.size, sha256(pcm)), it) }.resolved()
        assertTrue(right.getBoolean("physicalReleased"))
    }

    @Test
    fun invalidStartRequestsReject() {
        // 44,100 Hz is rejected, and so is a request carrying one key outside the contract.
        val unsupported = call { module.startResponsePlaybackV2(start(sampleRateHz = 44_100), it) }
        assertEquals("RESPONSE_PLAYBACK_V2_INVALID_REQUEST", unsupported.code)
        val extraKey = start().apply { putString("unexpected", "x") }
        assertEquals("RESPONSE_PLAYBACK_V2_INVALID_REQUEST", call { module.startResponsePlaybackV2(extraKey, it) }.code)
    }

    // Focus is lost while start() is still acquiring it, so start() fails and retires the
    // session that the focus loss already retired; the next start must not wait on it forever.
    @Test
    fun aStartAfterOneThatLostFocusWhileStartingGoesAhead() {
        val retired = CountDownLatch(1)
        // Only the first acquire loses focus; any later acquire grants at once.
        var loseFocus = true
        val manager = ResponsePlaybackManagerV2(
            AudioTrackResponsePlaybackDeviceFactoryV2,
            { retired.countDown() },
            focusController = object : ResponsePlaybackFocusControllerV2 {
                override fun acquire(ownerToken: String, onFocusLoss: () -> Unit): Boolean {
                    if (loseFocus) {
                        loseFocus = false
                        // Reports the loss from inside acquire, then waits up to 5 s for the
                        // retire callback and 200 ms more before granting.
                        onFocusLoss()
                        retired.await(5, TimeUnit.SECONDS)
                        Thread.sleep(200)
                    }
                    return true
                }

                override fun abandon(ownerToken: String) = true
            },
        )
        val format = ResponsePlaybackFormatV2(16_000)
        val owner = ResponsePlaybackOwnerV2("session-1", "page-1", "turn-1", 0L, "request-1", "item-1", 1L, "response-1")
        // The first start throws because focus was lost while it was starting.
        assertThrows(IllegalStateException::class.java) { manager.start(owner, format) }
        // The second start runs on a daemon thread behind a 5 s get, so a hang fails the test
        // rather than blocking it; its new responseRequestId makes it NEW, not a replay.
        val next = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
            .submit<ResponsePlaybackDecisionV2> { manager.start(owner.copy(responseRequestId = "request-2"), format).first }
        assertEquals(ResponsePlaybackDecisionV2.NEW, next.get(5, TimeUnit.SECONDS))
    }

    private fun owner() = JavaOnlyMap().apply {
        putString("sessionId", "session-1")
        putString("pageLeaseId", "page-1")
        putString("clientTurnId", "turn-1")
        putDouble("turnGeneration", 0.0)
        putString("responseRequestId", "request-1")
        putString("providerItemId", "item-1")
        putDouble("responseAttemptOrdinal", 1.0)
        putString("providerResponseId", "response-1")
    }

    private fun start(sampleRateHz: Int = 16_000) = owner().apply {
        putDouble("sampleRateHz", sampleRateHz.toDouble())
        putDouble("channelCount", 1.0)
        putDouble("frameBytes", 2.0)
        putString("encoding", "pcm_s16le")
    }

    /**
     * The owner plus the nativePlaybackGeneration and playbackLeaseId taken from the start result.
     */
    private fun authority(handle: ReadableMap) = owner().apply {
        putDouble("nativePlaybackGeneration", handle.getDouble("nativePlaybackGeneration"))
        putString("playbackLeaseId", handle.getString("playbackLeaseId"))
    }

    private fun append(handle: ReadableMap, seq: Int, pcm: ByteArray) = authority(handle).apply {
        putDouble("responseAudioSeq", seq.toDouble())
        putString("audioBase64", Base64.encodeToString(pcm, Base64.NO_WRAP))
        putDouble("audioByteLength", pcm.size.toDouble())
    }

    private fun finish(handle: ReadableMap, lastSeq: Int, bytes: Int, sha256: String) = authority(handle).apply {
        putDouble("lastResponseAudioSeq", lastSeq.toDouble())
        putDouble("totalResponseAudioBytes", bytes.toDouble())
        putString("responseAudioSha256", sha256)
    }

    private fun stop(handle: ReadableMap, reason: String) = authority(handle).apply { putString("reason", reason) }

    // A 440 Hz PCM16LE tone at 16 kHz.
    private fun tone(bytes: Int) = ByteArray(bytes).also { out ->
        for (i in 0 until bytes / 2) {
            // An amplitude of 8,000 fits a signed 16-bit sample; the low byte goes first, and shr
            // 8 keeps the sign in the high byte.
            val sample = (8_000 * Math.sin(2 * Math.PI * 440 * i / 16_000.0)).toInt()
            out[2 * i] = sample.toByte()
            out[2 * i + 1] = (sample shr 8).toByte()
        }
    }

    private fun call(invoke: (Promise) -> Unit) = TestPromise().also(invoke).await()
}
