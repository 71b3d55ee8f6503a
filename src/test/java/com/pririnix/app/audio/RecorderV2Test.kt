/*
 * Drives the recorder's React Native bridge methods end to end under Robolectric, with a shadowed
 * microphone feeding synthetic PCM in real time. Each test calls a module method with a promise
 * and blocks until it settles. It then polls the events collected by the context's sink to check
 * states, frames, acknowledgements and the final manifest. The shared identity map ties every
 * request to one coordinator, turn, lease and page epoch, and begin() extends it into a full begin
 * request. Two tests work below the bridge: one on how the capture buffer seals chunks, one on the
 * bridge worker's idle wait.
 */
package com.pririnix.app.audio

import android.Manifest
import android.app.Activity
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.pririnix.app.TestPromise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.pririnix.stubs.keystore.AndroidKeyStoreProvider
import java.io.ByteArrayOutputStream
import java.lang.management.ManagementFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecorderV2Test {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The context's event sink fills this from the module's own threads while the test thread
     * polls it, hence a copy-on-write list; nothing is removed from it within a test.
     */
    private val events = CopyOnWriteArrayList<Pair<String, ReadableMap>>()
    private lateinit var context: ReactApplicationContext
    private lateinit var module: AudioStreamModule
    /**
     * Written by the test thread and read on the audio read thread inside Microphone, hence
     * volatile; false makes the microphone emit silence.
     */
    @Volatile private var voiced = true

    @Before
    fun setUp() {
        // The keystore stub, the microphone permission and the audio source are all in place
        // before the module is built and before any begin.
        AndroidKeyStoreProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(Microphone())
        context = ReactApplicationContext(app)
        // Records each event with its name; the data is cast to ReadableMap, so an event carrying
        // another type would throw here.
        context.setEventSink { name, data -> events += name to data as ReadableMap }
        module = AudioStreamModule(context)
        module.initialize()
        // Resumes the host with a Robolectric activity, so the context has a resumed activity
        // before any test runs.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    @After
    fun tearDown() {
        // Invalidate the module first, then clear the source set on ShadowAudioRecord's class, so
        // the next test starts with a fresh Microphone.
        module.invalidate()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun beginResolvesMonitoringAndEmitsLeaseMonitorFramesAndTelemetry() {
        // A begin without prewarm goes straight to MONITORING; a capture lease, monitor frames and
        // telemetry carrying the request's sessionKey must all follow.
        val started = call { module.beginRecordingV2(begin(), it) }.resolved()
        assertEquals("MONITORING", started.getString("state"))
        assertTrue(await(RecorderNativeContractV2.Event.CAPTURE_LEASE).getBoolean("captureOwned"))
        // Monitor frames must carry exactly the contract's key set, no more and no fewer.
        assertEquals(RecorderNativeContractV2.MONITOR_FRAME_KEYS, keys(await(RecorderNativeContractV2.Event.MONITOR_FRAME)))
        assertEquals("session-1", await(RecorderNativeContractV2.Event.TELEMETRY).getString("sessionKey"))
        assertEquals(RecorderNativeContractV2.CONTRACT_VERSION, module.constants["contractVersion"])
    }

    @Test
    fun aPrewarmedBeginResolvesWarmAndStartMonitoringResolvesMonitoring() {
        // With prewarm the recorder sits in WARM_PAUSED until startMonitoringV2 is called with the
        // same identity.
        assertEquals("WARM_PAUSED", call { module.beginRecordingV2(begin(prewarm = true), it) }.resolved().getString("state"))
        assertEquals("MONITORING", call { module.startMonitoringV2(identity(), it) }.resolved().getString("state"))
        await(RecorderNativeContractV2.Event.MONITOR_FRAME)
    }

    @Test
    fun markedTurnFramesAreAcknowledgedAndTheStopManifestTotalsThem() {
        call { module.beginRecordingV2(begin(), it) }.resolved()
        await(RecorderNativeContractV2.Event.MONITOR_FRAME)
        // Marks with a 600 ms pre-roll and a 1,500 ms mark deadline; the first mark named mark-1
        // is NEW.
        val mark = call { module.markTurnStartV2(identity().apply { markFields("mark-1", 600) }, it) }.resolved()
        assertEquals("NEW", mark.getString("decision"))
        val activation = identity().apply {
            putString("markRequestId", "mark-1")
            putString("activationRequestId", "activation-1")
        }
        // Activation names the mark it promotes; the ACTIVE_FRAME and TURN_FRAME events are
        // awaited after it.
        assertEquals("ACTIVATED", call { module.activateMarkedTurnV2(activation, it) }.resolved().getString("decision"))
        await(RecorderNativeContractV2.Event.ACTIVE_FRAME)
        val frame = await(RecorderNativeContractV2.Event.TURN_FRAME)
        assertEquals(RecorderNativeContractV2.TURN_FRAME_KEYS, keys(frame))
        // The acknowledgement echoes the first turn frame's own cumulative cursor: its audioSeq,
        // the byte total through it and the running SHA-256 through it.
        val ack = identity().apply {
            putDouble("acceptedThroughAudioSeq", frame.getDouble("audioSeq"))
            putDouble("totalAudioBytes", frame.getDouble("acceptedThroughTotalAudioBytes"))
            putString("audioSha256", frame.getString("acceptedThroughAudioSha256"))
        }
        assertTrue(call { module.acknowledgeAudioV2(ack, it) }.resolved().getBoolean("accepted"))
        // Lets capture run on past the acknowledged frame before the stop.
        Thread.sleep(400)
        val manifest = call { module.stopAndSnapshot(identity(), it) }.resolved()
        val sent = await(RecorderNativeContractV2.Event.STOP_MANIFEST)
        assertEquals(manifest.getString("audioSha256"), sent.getString("audioSha256"))
        // The delivered turn frames and the chunks still draining make up the whole turn.
        val chunks = (frames(RecorderNativeContractV2.Event.TURN_FRAME) + drained(manifest)).associateBy { it.getDouble("audioSeq") }
        // associateBy keeps one chunk per audioSeq, so a chunk that was both delivered and drained
        // counts only once; sorting by seq restores the order the manifest hashed.
        val pcm = ByteArrayOutputStream()
        chunks.toSortedMap().values.forEach { pcm.write(Base64.decode(it.getString("audioBase64"), Base64.NO_WRAP)) }
        // A dropped or doubled chunk fails either this byte count or the hash check below.
        assertEquals(manifest.getDouble("totalAudioBytes"), pcm.size().toDouble(), 0.0)
        assertEquals(manifest.getString("audioSha256"), sha256(pcm.toByteArray()))
        assertEquals("SPEECH", manifest.getString("classification"))
    }

    @Test
    fun cancelTurnMarkCancelsTheMarkAndEndsTheCapture() {
        call { module.beginRecordingV2(begin(), it) }.resolved()
        await(RecorderNativeContractV2.Event.MONITOR_FRAME)
        // Cancelling with TOUCH_CANCEL reports that the mark physically happened, and still ends
        // capture with a stop manifest.
        val mark = call { module.markTurnStartV2(identity().apply { markFields("mark-1", 300) }, it) }.resolved()
        assertEquals("NEW", mark.getString("decision"))
        val cancel = identity().apply {
            putString("markRequestId", "mark-1")
            putString("reason", "TOUCH_CANCEL")
        }
        val cancelled = call { module.cancelTurnMarkV2(cancel, it) }.resolved()
        assertEquals("CANCELLED", cancelled.getString("decision"))
        assertTrue(cancelled.getBoolean("physicalTurnMarked"))
        await(RecorderNativeContractV2.Event.STOP_MANIFEST)
    }

    @Test
    fun forceReleaseReleasesTheMicrophone() {
        call { module.beginRecordingV2(begin(), it) }.resolved()
        await(RecorderNativeContractV2.Event.MONITOR_FRAME)
        // A forced release reports the physical release settled and no physical resource still
        // held.
        val released = call { module.forceReleaseAndSnapshot(identity(), it) }.resolved()
        assertTrue(released.getBoolean("accepted"))
        assertTrue(released.getBoolean("physicalReleaseSettled"))
        assertFalse(released.getBoolean("hasPhysicalResource"))
    }

    // Before source health is proven (silence here) a mark is parked; the revoke settles it.
    @Test
    fun privacyRevokeSettlesAParkedMarkAndReleasesTheMicrophone() {
        // Silence keeps source health unproven, and the 5,000 ms pre-mark window outlasts the
        // test, so the mark below is left parked.
        voiced = false
        val request = begin().apply {
            putMap("sourceHealthPolicy", JavaOnlyMap().apply {
                putBoolean("enabled", true)
                putDouble("preMarkZeroSignalMs", 5_000.0)
                putDouble("maxSourceAttempts", 1.0)
            })
        }
        call { module.beginRecordingV2(request, it) }.resolved()
        // The parked promise is not awaited: it is still pending when privacyRevoke runs, and the
        // revoke must reject it.
        val parked = TestPromise()
        module.markTurnStartV2(identity().apply { markFields("mark-1", 300) }, parked)
        val revoked = call { module.privacyRevoke(it) }.resolved()
        assertEquals(1, revoked.getInt("revokedSessions"))
        assertTrue(revoked.getBoolean("physicalReleaseSettled"))
        assertEquals("RECORDER_V2_PRIVACY_REVOKED", parked.await().code)
    }

    @Test
    fun anotherTurnsIdentityAndAMissingKeyAreRejected() {
        call { module.beginRecordingV2(begin(), it) }.resolved()
        val other = identity().apply {
            // The same identity except for clientTurnId.
            putString("clientTurnId", "turn-9")
            markFields("mark-1", 300)
        }
        assertEquals("RECORDER_V2_OWNERSHIP_MISMATCH", call { module.markTurnStartV2(other, it) }.code)
        // prewarm = null leaves the prewarm key out entirely, which is rejected as an invalid
        // request.
        val missing = begin(prewarm = null)
        assertEquals("RECORDER_V2_INVALID_REQUEST", call { module.beginRecordingV2(missing, it) }.code)
    }

    @Test
    fun beginWithoutTheMicrophonePermissionIsRefused() {
        // Revokes the permission that setUp granted, so the gate check at begin refuses.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("RECORDER_V2_GATES_NOT_ARMED", call { module.beginRecordingV2(begin(), it) }.code)
    }

    @Test
    fun secureRandomIdIsFreshAndRefusesABadPrefix() {
        val first = module.secureRandomIdV2Sync("turn")
        // The prefix, a dash and 24 characters from the URL-safe base64 alphabet; a second call
        // must differ.
        assertTrue(first.matches(Regex("turn-[A-Za-z0-9_-]{24}")))
        assertNotEquals(first, module.secureRandomIdV2Sync("turn"))
        try {
            // A prefix with a space and '!' must throw IllegalArgumentException; reaching fail()
            // means it was accepted.
            module.secureRandomIdV2Sync("bad prefix!")
            fail("a bad prefix was accepted")
        } catch (expected: IllegalArgumentException) {
        }
    }

    // The module's pump is held so the pause's stop-and-drain stays outstanding.
    @Test
    fun anAcknowledgementWhileAPauseStopIsOutstandingIsRefused() {
        call { module.beginRecordingV2(begin(), it) }.resolved()
        await(RecorderNativeContractV2.Event.MONITOR_FRAME)
        call { module.markTurnStartV2(identity().apply { markFields("mark-1", 300) }, it) }.resolved()
        val activation = identity().apply {
            putString("markRequestId", "mark-1")
            putString("activationRequestId", "activation-1")
        }
        call { module.activateMarkedTurnV2(activation, it) }.resolved()
        val frame = await(RecorderNativeContractV2.Event.TURN_FRAME)
        // The latch task is handed, via reflection, to the module's effect executor, holding that
        // pump until the finally block.
        val pump = CountDownLatch(1)
        (field("recorderV2EffectExecutor") as ExecutorService).execute { pump.await() }
        try {
            // pause() is accepted at once even though its stop-and-drain cannot yet run.
            assertTrue((field("recorderV2Session") as RecorderSessionV2).pause().accepted)
            val ack = identity().apply {
                putDouble("acceptedThroughAudioSeq", frame.getDouble("audioSeq"))
                putDouble("totalAudioBytes", frame.getDouble("acceptedThroughTotalAudioBytes"))
                putString("audioSha256", frame.getString("acceptedThroughAudioSha256"))
            }
            // An ack in this window is refused with INVALID_PHASE, although its cursor matches a
            // delivered frame.
            assertEquals("RECORDER_V2_INVALID_PHASE", call { module.acknowledgeAudioV2(ack, it) }.code)
        } finally {
            // Always released, so the held effects can run and tearDown's invalidate is not stuck
            // behind the latch.
            pump.countDown()
        }
    }

    @Test
    fun aFullReadAfterAnEarlySealStaysPendingUntilTheNextSeal() {
        val empty = RecorderAudioCursorV2(null, 0L, null)
        // 16 kHz mono 16-bit with 640-byte transport chunks, which is 20 ms of audio.
        val buffer = RecorderCaptureBufferV2(RecorderAudioFormatV2(16_000, 1, 2), empty, transportChunkBytes = 640)
        // Trace: 320 bytes is under a chunk and returns nothing; the 640-byte read returns a
        // 320-byte chunk, sealing the earlier bytes alone; the 2-byte read returns the pending
        // 640; the snapshot counts 320 + 640 + 2 = 962, including the 2 still held.
        assertNull(buffer.appendRead(ByteArray(320), 320))
        assertEquals(320L, buffer.appendRead(ByteArray(640), 640)!!.audioByteLength)
        assertEquals(640L, buffer.appendRead(ByteArray(2), 2)!!.audioByteLength)
        assertEquals(962L, buffer.snapshot(empty).totalAudioBytes)
    }

    // A worker that spins instead of waiting burns the CPU of the whole pause.
    @Test
    fun anInterruptedIdleBridgeWorkerKeepsWaiting() {
        var worker: Thread? = null
        // The factory keeps the thread the dispatcher creates, so the test can interrupt it and
        // read its CPU time.
        val bridge = NativeVoiceBridgeDispatcherV2 { task -> Thread(task).apply { isDaemon = true }.also { worker = it } }
        worker!!.interrupt()
        val cpu = ManagementFactory.getThreadMXBean()
        val before = cpu.getThreadCpuTime(worker!!.id)
        Thread.sleep(300)
        // Below 100,000,000 ns, that is 100 ms of CPU, across a 300 ms sleep.
        assertTrue(cpu.getThreadCpuTime(worker!!.id) - before < 100_000_000L)
        // Closing must join the worker within the 1_000 bound.
        assertTrue(bridge.closeAndJoin(1_000))
    }

    /**
     * Reads a private field of the module by name, so renaming that field breaks the test that
     * uses it.
     */
    private fun field(name: String): Any? =
        AudioStreamModule::class.java.getDeclaredField(name).apply { isAccessible = true }.get(module)

    /**
     * Identity shared by every request; changing clientTurnId alone is enough for the module to
     * refuse an operation as not owned.
     */
    private fun identity() = JavaOnlyMap().apply {
        putString("coordinatorId", "coordinator-1")
        putString("clientTurnId", "turn-1")
        putDouble("turnGeneration", 1.0)
        putDouble("nativeCaptureGeneration", 1.0)
        putString("leaseId", "lease-1")
        putDouble("pageEpoch", 1.0)
    }

    private fun JavaOnlyMap.markFields(markRequestId: String, preRollMs: Int) {
        putString("markRequestId", markRequestId)
        putDouble("preRollMs", preRollMs.toDouble())
        putDouble("markDeadlineAfterMs", 1_500.0)
    }

    /**
     * The default prewarm = false writes the key; null leaves it out.
     */
    private fun begin(prewarm: Boolean? = false) = identity().apply {
        putMap("audioFormat", JavaOnlyMap().apply {
            putDouble("sampleRateHz", 16_000.0)
            putDouble("channelCount", 1.0)
            putDouble("frameBytes", 2.0)
            putString("encoding", "pcm_s16le")
        })
        putMap("initialAudioCursor", JavaOnlyMap().apply {
            putNull("acceptedThroughAudioSeq")
            putDouble("totalAudioBytes", 0.0)
            putNull("audioSha256")
        })
        putArray("sourcePlan", JavaOnlyArray().apply {
            pushMap(JavaOnlyMap().apply {
                putDouble("source", 6.0)
                putDouble("gain1000", 1_000.0)
            })
        })
        putNull("calibrationSourceKey")
        putDouble("calibratedPeakFloorRawInt16", 12.0)
        putDouble("calibratedNoisePeakP75RawInt16", 3.0)
        putNull("recoveryPolicy")
        putString("sessionKey", "session-1")
        putString("policyAssignmentId", "assignment-1")
        putNull("diagnosticContext")
        putNull("sourceHealthPolicy")
        if (prewarm != null) putBoolean("prewarm", prewarm)
        putDouble("minVoicedMs", 300.0)
    }

    private fun frames(name: String) = events.filter { it.first == name }.map { it.second }

    private fun drained(manifest: ReadableMap) = manifest.getArray("drainedChunks")!!.let { array ->
        (0 until array.size()).map { array.getMap(it)!! }
    }

    /**
     * Polls every 20 ms for up to 5 s and returns the earliest matching event, not the newest, so
     * repeated awaits of one name get the same event.
     */
    private fun await(name: String): ReadableMap {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            events.firstOrNull { it.first == name }?.let { return it.second }
            Thread.sleep(20)
        }
        throw AssertionError("no $name event")
    }

    /**
     * Hands a fresh TestPromise to the bridge call and returns it once await() has returned.
     */
    private fun call(invoke: (Promise) -> Unit) = TestPromise().also(invoke).await()

    /** The microphone: a 200 Hz sawtooth (voiced) or silence, paced in real time at 16 kHz mono. */
    private inner class Microphone : ShadowAudioRecord.AudioRecordSource {
        // Keeps counting across reads, so the sawtooth stays continuous from one read to the next.
        private var sample = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val out = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
            repeat(sizeInBytes / 2) {
                // sample % 80 runs from 0 to 79, so times 200 minus 8,000 spans -8,000 to 7,800.
                out.putShort(if (voiced) ((sample++ % 80) * 200 - 8_000).toShort() else 0)
            }
            // 16 kHz mono 16-bit is 32 bytes per ms, so a 640-byte read sleeps 20 ms, pacing reads
            // to real time.
            Thread.sleep(sizeInBytes / 32L)
            // Reports whole 16-bit samples only: a 641-byte request returns 640.
            return sizeInBytes / 2 * 2
        }
    }

}
