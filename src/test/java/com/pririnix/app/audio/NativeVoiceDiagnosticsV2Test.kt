/*
 * Tests the native voice diagnostics outbox of the audio module: partition rotation on login,
 * schema checks on queued events, paged reads with receipt-checked acks, native-scheduled events,
 * a recorder turn's own diagnostics, and persistence across a simulated process restart. Each test
 * first rotates to a partition whose artifact fields come from the build block the module reports,
 * so the binding matches the running build. Maps cross the bridge through RecorderBridgeJsonV2 in
 * both directions, and numbers read back as Long. The process-wide diagnostics state is ended in
 * tearDown, and closeWriter is called before any assertion on natively scheduled events.
 */
package com.pririnix.app.audio

import android.Manifest
import android.app.Activity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.pririnix.app.TestPromise
import com.pririnix.stubs.keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class NativeVoiceDiagnosticsV2Test {
    private lateinit var context: ReactApplicationContext
    private lateinit var module: AudioStreamModule
    private lateinit var build: Map<String, Any?>

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        module = newModule()
        // The build block supplies the artifact identity that partitionBinding must repeat for a
        // rotation to be accepted.
        build = plain(module.getNativeVoiceDiagnosticsV2StatusSync()).getValue("build") as Map<String, Any?>
    }

    @After
    fun tearDown() {
        module.invalidate()
        ShadowAudioRecord.clearSource()
        // The diagnostics process state is shared across module instances, so it is ended after
        // each test.
        NativeVoiceProcessStateV2.endProcess(2_000L)
    }

    @Test
    fun statusIsNotReadyUntilLoginRotatesToAPartition() {
        // Before any rotation, the status is not ready.
        assertEquals(false, plain(module.getNativeVoiceDiagnosticsV2StatusSync())["ready"])
        val rotation = resolved(call { module.rotateNativeVoiceDiagnosticsPartitionV2(login(), it) })
        assertEquals("ROTATED", rotation["decision"])
        val status = plain(module.getNativeVoiceDiagnosticsV2StatusSync())
        assertEquals(true, status["ready"])
        assertEquals(true, status["durable"])
        assertEquals(rotation["activePartitionBinding"], status["activePartitionBinding"])
    }

    @Test
    fun aRepeatedRotationReplaysAndAChangedOneIsRejected() {
        resolved(call { module.rotateNativeVoiceDiagnosticsPartitionV2(login(), it) })
        // Repeating the same rotation yields REPLAY rather than a second rotation.
        assertEquals("REPLAY", resolved(call { module.rotateNativeVoiceDiagnosticsPartitionV2(login(), it) })["decision"])
        // Same rotationId with a different principal is an invalid rotation, not a new one.
        val changed = call { module.rotateNativeVoiceDiagnosticsPartitionV2(login(principal = "principal-2"), it) }
        assertEquals("NATIVE_DIAGNOSTICS_INVALID", changed.code)
    }

    @Test
    fun aContractDiagnosticIsAcceptedAndAnUnknownEventRefused() {
        resolved(call { module.rotateNativeVoiceDiagnosticsPartitionV2(login(), it) })
        assertEquals(true, resolved(call { module.enqueueNativeVoiceDiagnosticV2(jsDiagnostic("voice_turn_begin", 1), it) })["accepted"])
        // An unknown event name resolves with accepted false rather than rejecting.
        val refused = resolved(call { module.enqueueNativeVoiceDiagnosticV2(jsDiagnostic("voice_turn_unknown", 2), it) })
        assertEquals(false, refused["accepted"])
        val status = refused["status"] as Map<*, *>
        // The queue holds only the accepted event, one schema reject is counted, and that reject
        // alone makes the status not ready.
        assertEquals(1L, status["queueDepth"])
        assertEquals(1L, status["schemaRejectCount"])
        assertEquals(false, status["ready"])
    }

    @Test
    fun readAckAndReadAgainGiveTheNextEventsAndStaleReceiptsOrCursorsReject() {
        val partition = resolved(call { module.rotateNativeVoiceDiagnosticsPartitionV2(login(), it) })["activePartitionBinding"]
        resolved(call { module.enqueueNativeVoiceDiagnosticV2(jsDiagnostic("voice_turn_begin", 1), it) })
        resolved(call { module.enqueueNativeVoiceDiagnosticV2(jsDiagnostic("voice_turn_terminal", 2), it) })
        // With a limit of 1, the read returns only sequence 1 and reports that more remain.
        val first = resolved(call { module.readNativeVoiceDiagnosticsV2(read(partition, 0L, 1), it) })
        assertEquals(listOf("voice_turn_begin"), names(first))
        assertEquals(true, first["hasMore"])
        // An ack whose receipt does not match the batch is rejected.
        val wrong = call { module.ackNativeVoiceDiagnosticsV2(ack(partition, "diagbatch-wrong", first["batchEndSequence"]), it) }
        assertEquals("NATIVE_DIAGNOSTICS_INVALID", wrong.code)
        val status = resolved(call { module.ackNativeVoiceDiagnosticsV2(ack(partition, first["batchReceipt"], first["batchEndSequence"]), it) })
        // Acking through batchEndSequence moves the ack point to 1.
        assertEquals(1L, status["ackThroughSequence"])
        // Reading again from 0, behind the ack point, is rejected, so a reader must continue from
        // nextSequence.
        assertEquals("NATIVE_DIAGNOSTICS_INVALID", call { module.readNativeVoiceDiagnosticsV2(read(partition, 0L, 16), it) }.code)
        val next = resolved(call { module.readNativeVoiceDiagnosticsV2(read(partition, first["nextSequence"], 16), it) })
        assertEquals(listOf("voice_turn_terminal"), names(next))
        assertEquals(false, next["hasMore"])
    }

    @Test
    fun scheduledNativeDiagnosticsReachTheOutboxFromTheWriter() {
        resolved(call { module.rotateNativeVoiceDiagnosticsPartitionV2(login(), it) })
        // A diagnostic with no scope is refused with false.
        assertFalse(module.scheduleNativeVoiceDiagnostic(null, "native_capture_command", mapOf("command" to module.diagText("X"))))
        val open = RecorderOpenTelemetryV2(
            actualSource = 6, route = "BUILTIN_MIC", audioSessionId = 7, sampleRateHz = 16_000,
            minBufferSizeBytes = 640, bufferSizeBytes = 1_280, initializationState = 1, recordingState = 3,
        )
        // Built from positional values only to have a monitor fact to schedule. The test asserts
        // none of them.
        val monitor = RecorderMonitorTelemetryV2(
            1L, 640L, 640L, 20L, 900, 300, 900, 300, 0, 1_000, 0, null, "UNSUPPORTED", false, "OBSERVED", 5L,
        )
        val events = listOf(
            "native_capture_opened" to module.recorderOpenDiagnosticFields(open, null),
            "native_capture_monitor_fact" to module.recorderMonitorTelemetryFields(monitor),
            // The release result the listener sends when the adapter reported none: latency and attempts unknown.
            "native_capture_recorder_release_result" to mapOf(
                "result" to module.diagText("RELEASED"),
                "latencyMs" to module.diagMissing(),
                "attempts" to module.diagMissing(),
                "physicalResourceOpen" to module.diagFlag(false),
                "quarantined" to module.diagFlag(false),
            ),
        )
        // The three events use the same turn identity as the JS diagnostics, and each must be
        // scheduled.
        events.forEach { (name, fields) -> assertTrue(module.scheduleNativeVoiceDiagnostic(turnScope, name, fields)) }
        // Scheduled events reach the outbox on a writer. Closing it here lets the following status
        // and read see all three.
        NativeVoiceProcessStateV2.closeWriter(5_000L)
        val status = plain(module.getNativeVoiceDiagnosticsV2StatusSync())
        assertEquals(true, status["ready"])
        assertEquals(3L, status["queueDepth"])
        val partition = status["activePartitionBinding"]
        val batch = resolved(call { module.readNativeVoiceDiagnosticsV2(read(partition, 0L, 16), it) })
        // Events read back in the order they were scheduled.
        assertEquals(events.map { it.first }, names(batch))
        val opened = (batch["events"] as List<Map<String, Any?>>).first()
        assertEquals("ANDROID_NATIVE", opened["origin"])
        // Fields keep the values from the open telemetry, so route comes through as BUILTIN_MIC.
        assertEquals("BUILTIN_MIC", (opened["fields"] as Map<*, *>)["route"])
    }

    // The diagnostics a Recorder V2 turn writes, its capture rollup among them, all pass the schema.
    @Test
    fun aRecorderTurnsOwnDiagnosticsAreAllAccepted() {
        val partition = resolved(call { module.rotateNativeVoiceDiagnosticsPartitionV2(login(), it) })["activePartitionBinding"]
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Recording events are dropped. Only the diagnostics outbox is checked here.
        context.setEventSink { _, _ -> }
        // A silent microphone, paced in real time at 16 kHz mono.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // 16 kHz mono 16-bit is 32 bytes per millisecond, so a 640-byte read sleeps 20 ms.
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
        // The resume gives the context a current activity before recording begins.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val turn = mapOf(
            "coordinatorId" to "coordinator-1", "clientTurnId" to "turn-1", "turnGeneration" to 1L,
            "nativeCaptureGeneration" to 1L, "leaseId" to "lease-1", "pageEpoch" to 1L,
        )
        val begin = turn + mapOf(
            "audioFormat" to mapOf("sampleRateHz" to 16_000L, "channelCount" to 1L, "frameBytes" to 2L, "encoding" to "pcm_s16le"),
            "initialAudioCursor" to mapOf("acceptedThroughAudioSeq" to null, "totalAudioBytes" to 0L, "audioSha256" to null),
            "sourcePlan" to listOf(mapOf("source" to 6L, "gain1000" to 1_000L)),
            "calibrationSourceKey" to null, "calibratedPeakFloorRawInt16" to 12L, "calibratedNoisePeakP75RawInt16" to 3L,
            "recoveryPolicy" to null, "sessionKey" to "session-1", "policyAssignmentId" to "assignment-1",
            "diagnosticContext" to mapOf(
                "voiceSessionId" to "voice-session-1", "pageLeaseId" to "page-lease-1", "surface" to "CHAT_LIVE",
                "transport" to "turntxn_v2", "socketEpoch" to 0L, "policyEpoch" to 0L, "policyRevision" to 0L,
                "policyDigestPrefix" to "abcdef12", "policyCohortId" to "cohort-1", "matchedRuleIds" to emptyList<String>(),
                "captureAttemptOrdinal" to 1L, "telemetryPrincipalId" to "principal-1", "telemetryPrincipalEpoch" to 1L,
            ),
            "sourceHealthPolicy" to null, "prewarm" to false, "minVoicedMs" to 300L,
        )
        // beginRecordingV2 may settle after the call returns, so await waits for the promise
        // before resolved checks it.
        resolved(call { module.beginRecordingV2(writable(begin), it) }.await())
        // Lets capture run for 300 ms of paced frames before the stop.
        Thread.sleep(300)
        // The stop carries only the turn identity keys from begin.
        resolved(call { module.stopAndSnapshot(writable(turn), it) }.await())
        // Closing the writer makes every diagnostic from the turn visible before the reject count
        // and rollup are checked.
        NativeVoiceProcessStateV2.closeWriter(5_000L)
        assertEquals(0L, plain(module.getNativeVoiceDiagnosticsV2StatusSync())["schemaRejectCount"])
        // A limit of 128 gives room for every diagnostic the turn wrote to fit in one read.
        val batch = resolved(call { module.readNativeVoiceDiagnosticsV2(read(partition, 0L, 128), it) })
        assertTrue("native_capture_rollup" in names(batch))
    }

    @Test
    fun afterAProcessRestartTheOutboxReadsBackWhatWasCommitted() {
        val partition = resolved(call { module.rotateNativeVoiceDiagnosticsPartitionV2(login(), it) })["activePartitionBinding"]
        resolved(call { module.enqueueNativeVoiceDiagnosticV2(jsDiagnostic("voice_turn_begin", 1), it) })
        // The module is invalidated and the process state ended, then a new module and context
        // stand in for a restarted process.
        module.invalidate()
        NativeVoiceProcessStateV2.endProcess(2_000L)
        module = newModule()
        val status = plain(module.getNativeVoiceDiagnosticsV2StatusSync())
        assertEquals(true, status["ready"])
        assertEquals(1L, status["queueDepth"])
        // The partition from before the restart is restored, and the committed event is still
        // queued.
        assertEquals(partition, status["activePartitionBinding"])
        val batch = resolved(call { module.readNativeVoiceDiagnosticsV2(read(partition, 0L, 16), it) })
        assertEquals(listOf("voice_turn_begin"), names(batch))
    }

    private fun newModule(): AudioStreamModule {
        // The context field is replaced too, so tests that touch context afterwards reach the
        // module now in use.
        context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        return AudioStreamModule(context).also { it.initialize() }
    }

    /**
     * The two 64-character digests are fixed values the test supplies. The other artifact fields
     * and the schema digest must match the build block.
     */
    private fun partitionBinding(principal: String): Map<String, Any?> = mapOf(
        "principalBinding" to mapOf("telemetryPrincipalId" to principal, "telemetryPrincipalEpoch" to 1L),
        "artifactBinding" to mapOf(
            "artifactId" to build["artifactId"],
            "appBuild" to build["appBuild"],
            "releaseChannel" to build["releaseChannel"],
            "bundleInputSha256" to "1".repeat(64),
            "nativeInputSha256" to build["nativeInputSha256"],
            "artifactManifestSha256" to "2".repeat(64),
        ),
        "nativeSchemaDigestSha256" to build["nativeSchemaDigestSha256"],
    )

    /**
     * previousPartitionBinding is null for a first login. The fixed rotationId makes a repeated
     * call a replay.
     */
    private fun login(principal: String = "principal-1"): ReadableMap = writable(
        mapOf(
            "rotationId" to "rotation-1",
            "previousPartitionBinding" to null,
            "nextPartitionBinding" to partitionBinding(principal),
            "reason" to "LOGIN",
        ),
    )

    /**
     * The same identity values as the JS scope and the recorder turn, so native and JS events
     * share one turn scope.
     */
    private val turnScope = NativeVoiceDiagnosticScopeV2(
        scopeKind = NativeVoiceDiagnosticScopeKindV2.TURN, sessionKey = "session-1", voiceSessionId = "voice-session-1",
        pageLeaseId = "page-lease-1", pageEpoch = 1L, clientTurnId = "turn-1", turnGeneration = 1L,
        coordinatorId = "coordinator-1", captureLeaseId = "lease-1", nativeCaptureGeneration = 1L, socketEpoch = 0L,
        surface = "CHAT_LIVE", transport = "turntxn_v2", policyEpoch = 0L, policyRevision = 0L,
        policyDigestPrefix = "abcdef12", policyAssignmentId = "assignment-1", policyCohortId = "cohort-1",
        captureAttemptOrdinal = 1L, telemetryPrincipalId = "principal-1", telemetryPrincipalEpoch = 1L,
    )

    /**
     * Every field except eventName and the sequence-derived values is fixed. Only the event name
     * decides whether the schema accepts it.
     */
    private fun jsDiagnostic(eventName: String, sequence: Long): ReadableMap = writable(
        mapOf(
            "eventName" to eventName,
            "deliveryClass" to "UNSAMPLED_CORE",
            "scope" to mapOf(
                "scopeKind" to "TURN", "sessionKey" to "session-1", "voiceSessionId" to "voice-session-1",
                "pageLeaseId" to "page-lease-1", "pageEpoch" to 1L, "clientTurnId" to "turn-1", "turnGeneration" to 1L,
                "coordinatorId" to "coordinator-1", "captureLeaseId" to "lease-1", "nativeCaptureGeneration" to 1L,
                "socketEpoch" to 0L, "surface" to "CHAT_LIVE", "transport" to "turntxn_v2", "policyEpoch" to 0L,
                "policyRevision" to 0L, "policyDigestPrefix" to "abcdef12", "policyAssignmentId" to "assignment-1",
                "policyCohortId" to "cohort-1", "matchedRuleIds" to emptyList<String>(), "captureAttemptOrdinal" to 1L,
                "telemetryPrincipalId" to "principal-1", "telemetryPrincipalEpoch" to 1L,
            ),
            "originWallTimeMs" to 1_700_000_000_000L + sequence,
            "originMonotonicTimeMs" to 1_000L + sequence,
            "originMonotonicSupported" to true,
            "originEventSequence" to sequence,
            "fields" to mapOf(
                "mode" to "PTT", "stage" to "BEGIN", "outcome" to "OK", "plannedFirstSource" to 1L, "sourcePlan" to "1",
                "routeId" to "route-1", "vadPhase" to "IDLE", "rawFrameCount" to 0L, "rawAudioBytes" to 0L,
                "transportChunkCount" to 0L, "transportAudioBytes" to 0L, "frameGapCount" to 0L, "missingFrameCount" to 0L,
                "maxPeakRawInt16" to 0L, "networkClass" to "WIFI",
            ),
        ),
    )

    /**
     * maxBytes is 262 144 bytes (256 KiB), so only limit bounds these small batches.
     */
    private fun read(partition: Any?, afterSequence: Any?, limit: Long): ReadableMap = writable(
        mapOf("partitionBinding" to partition, "afterSequence" to afterSequence, "limit" to limit, "maxBytes" to 262_144L),
    )

    private fun ack(partition: Any?, receipt: Any?, through: Any?): ReadableMap = writable(
        mapOf("partitionBinding" to partition, "batchReceipt" to receipt, "ackThroughSequence" to through),
    )

    private fun names(read: Map<String, Any?>): List<Any?> = (read["events"] as List<Map<String, Any?>>).map { it["eventName"] }

    private fun writable(map: Map<String, Any?>): ReadableMap = RecorderBridgeJsonV2.writableMap(map)

    private fun plain(map: ReadableMap): Map<String, Any?> = RecorderBridgeJsonV2.plain(map)

    /**
     * Unlike the legacy test, this does not require settlement. resolved and await check that
     * later.
     */
    private fun call(block: (Promise) -> Unit): TestPromise = TestPromise().also(block)

    /**
     * Fails with the promise's code and message when it rejected, then returns the value as a
     * plain map.
     */
    private fun resolved(promise: TestPromise): Map<String, Any?> {
        assertTrue("settled", promise.settled)
        assertNull("${promise.code} ${promise.message}", promise.code)
        return plain(promise.value as ReadableMap)
    }
}
