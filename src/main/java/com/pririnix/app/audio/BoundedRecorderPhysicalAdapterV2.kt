package com.pririnix.app.audio

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class BoundedRecorderPhysicalAdapterV2(
    private val format: RecorderAudioFormatV2,
    private val nativeCaptureGeneration: Long,
    initialCursor: RecorderAudioCursorV2,
    private val calibratedPeakFloor: Int = 12,
    private val calibratedNoisePeakP75: Int = 3,
    private val calibrationSourceKey: String? = null,
    private val initiallyTurnMarked: Boolean = true,
    private val turnMarkOwnership: RecorderTurnMarkOwnershipV2? = null,
    private val deviceFactory: RecorderDeviceFactoryV2,
    private val proofAuthenticator: RecorderReleaseProofAuthenticatorV2,
    private val callbacks: RecorderPhysicalAdapterCallbacksV2,
    private val clock: RecorderWallClockV2 = RecorderWallClockV2 { System.nanoTime() / 1_000_000L },
    private val readChunkMs: Int = 100,
    private val transportChunkBytes: Int = 64_000,
    private val recoveryPolicy: RecorderRecoveryPolicyV2 = RecorderRecoveryPolicyV2.DISABLED,
    private val sourceHealthPolicy: RecorderSourceHealthPolicyV2 =
        RecorderSourceHealthPolicyV2.DISABLED,
    private val sourcePlan: List<RecorderSourcePlanEntryV2> = emptyList(),
    private val minVoicedMs: Long = 300L,
    private val maxStopWaitMs: Long = 800L,
    private val markProcessingCapMs: Long = MARK_PROCESSING_CAP_MS,
    private val beforeTurnMarkCommitForTest: (() -> Unit)? = null,
    private val beforeInternalPhysicalStartForTest: (() -> Unit)? = null,
    private val beforePcmProcessingForTest: (() -> Unit)? = null
) : RecorderPhysicalEffectAdapterV2 {

    init {
        // The source plan allows at most eight entries, and no source may appear twice.
        require(sourcePlan.size <= 8 && sourcePlan.map { it.source }.toSet().size == sourcePlan.size)
        // Source health checks only work before the first mark, so they cannot be combined with a
        // recorder that starts already marked.
        require(!sourceHealthPolicy.enabled || !initiallyTurnMarked)
        // A non-empty plan must hold at least as many sources as health checks may try.
        require(
            !sourceHealthPolicy.enabled ||
                sourcePlan.isEmpty() ||
                sourceHealthPolicy.maxSourceAttempts <= sourcePlan.size
        )
        // The upper bounds are exclusive: minVoicedMs runs from 100 to 15000 and
        // markProcessingCapMs from 10 to 2000.
        require(minVoicedMs in 100L..<15_001L)
        require(markProcessingCapMs in 10L..<2_001L)
    }

    private val physicalLock = Any()
    private val recorderSequence = AtomicLong(0L)
    private val recoveryAttempts = AtomicInteger(0)
    private val captureStopping = AtomicBoolean(false)
    // Health counts as validated from the start when the policy is off or the recorder starts
    // already marked, so marks are not parked in those cases.
    private val sourceHealthValidated = AtomicBoolean(!sourceHealthPolicy.enabled || initiallyTurnMarked)
    private var resource: Resource? = null
    private var reader: Reader? = null
    private var captureBuffer: RecorderCaptureBufferV2? = null
    private var captureBoundary: RecorderCaptureBoundaryV2? = null
    private var captureSourceKey: String? = null
    private var cancelledMarkRequestId: String? = null
    private var cancelledPhysicalTurnMarked = false
    private var pendingTurnMark: PendingTurnMark? = null
    private var preActivationTransportDispatchCount = 0
    private var preparedTurnMarkRequest: RecorderTurnMarkRequestV2? = null
    private var preparedTurnMarkResponse: RecorderTurnMarkResponseV2? = null
    // A copy is stored so later changes to the caller's cursor do not reach this adapter.
    private val initialCursor: RecorderAudioCursorV2 = initialCursor.copy()
    // A recorder that starts already marked gets internal ids, so it reads as activated before any
    // request arrives.
    private var activatedMarkRequestId: String? =
        if (initiallyTurnMarked) INTERNAL_ALREADY_ACTIVE_MARK_ID else null
    private var activationRequestId: String? =
        INTERNAL_ALREADY_ACTIVE_ACTIVATION_ID.takeIf { initiallyTurnMarked }
    private val preActivationFrames = ArrayDeque<RecorderActiveFrameV2>()

    override fun hasPhysicalResource(): Boolean = synchronized(physicalLock) { resource != null }

    // Audio is acknowledged only while a capture buffer exists; otherwise the result is false.
    override fun acknowledgeAudio(cursor: RecorderAudioCursorV2): Boolean =
        synchronized(physicalLock) { captureBuffer }?.acknowledge(cursor) == true

    // Before a capture boundary exists, the answer falls back to the constructor flag.
    override fun isTurnMarked(): Boolean =
        synchronized(physicalLock) { captureBoundary }?.isTurnMarked() ?: initiallyTurnMarked

    override fun markTurnStart(request: RecorderTurnMarkRequestV2): RecorderTurnMarkResponseV2 {
        // Ownership is checked before the lock is taken; a mismatched owner never touches capture
        // state.
        if (request.ownership != turnMarkOwnership) {
            return RecorderTurnMarkResponseV2(RecorderTurnMarkDecisionV2.OWNERSHIP_MISMATCH, null)
        }
        var scheduleTimeout = false
        val response =
            synchronized(physicalLock) {
                // After a mark has been cancelled, every later mark conflicts.
                if (cancelledMarkRequestId != null) {
                    return@synchronized RecorderTurnMarkResponseV2(
                        RecorderTurnMarkDecisionV2.CONFLICT,
                        null
                    )
                }
                val boundary =
                    captureBoundary
                        ?: return@synchronized RecorderTurnMarkResponseV2(
                            RecorderTurnMarkDecisionV2.NOT_READY,
                            null
                        )
                // Once the boundary is marked, later requests go straight to it with
                // healthCommitted false, so a repeated or late request never recommits health.
                if (boundary.isTurnMarked()) {
                    return@synchronized boundary.markTurnStart(
                        request.markRequestId,
                        request.preRollMs,
                        healthCommitted = false
                    )
                }
                // Only a request equal to the parked one reports PENDING; any other request
                // conflicts until the parked mark resolves or times out.
                pendingTurnMark?.let {
                    return@synchronized if (it.request == request) {
                        RecorderTurnMarkResponseV2(RecorderTurnMarkDecisionV2.PENDING, null)
                    } else {
                        RecorderTurnMarkResponseV2(RecorderTurnMarkDecisionV2.CONFLICT, null)
                    }
                }
                // A reader counts only while it still belongs to the current resource and is not
                // revoked, so a reader left over from an earlier resource cannot accept a mark.
                val currentReader = reader?.takeIf { it.resource === resource && !it.revoked.get() }
                if (currentReader == null) {
                    return@synchronized RecorderTurnMarkResponseV2(
                        RecorderTurnMarkDecisionV2.NOT_READY,
                        null
                    )
                }
                val currentResource = checkNotNull(resource)
                if (!sourceHealthValidated.get()) {
                    // Source health is not proven yet: park the mark until the premark probe decides.
                    currentReader.resetPremarkProbe()
                    pendingTurnMark =
                        PendingTurnMark(
                            request,
                            clock.nowMs() + request.markDeadlineAfterMs,
                            boundary.nextMonitorSequence()
                        )
                    scheduleTimeout = true
                    return@synchronized RecorderTurnMarkResponseV2(
                        RecorderTurnMarkDecisionV2.PENDING,
                        null
                    )
                }
                // The mark is committed inside the bounded processing call.
                val processedResponse =
                    currentResource.processing.call(markProcessingCapMs) { tryCommit ->
                        beforeTurnMarkCommitForTest?.invoke()
                        // If the commit slot is refused inside the bounded call, the boundary is
                        // left unmarked and the caller sees NOT_READY.
                        if (!tryCommit()) {
                            return@call RecorderTurnMarkResponseV2(
                                RecorderTurnMarkDecisionV2.NOT_READY,
                                null
                            )
                        }
                        boundary.markTurnStart(request.markRequestId, request.preRollMs, true)
                    }
                        ?: return@synchronized RecorderTurnMarkResponseV2(
                            RecorderTurnMarkDecisionV2.NOT_READY,
                            null
                        )
                // Only a NEW decision records the prepared request and response and counts its
                // promoted chunks toward pre-activation dispatches.
                if (processedResponse.decision == RecorderTurnMarkDecisionV2.NEW) {
                    val result = checkNotNull(processedResponse.result)
                    val readyAt = clock.nowMs()
                    currentReader.resource.telemetry.turnMarked(readyAt)
                    preparedTurnMarkRequest = request
                    preparedTurnMarkResponse = processedResponse
                    preActivationTransportDispatchCount += result.promotedChunkCount
                }
                processedResponse
            }
        // The timeout thread starts only after the lock is released, so it never waits on a lock
        // this call still holds.
        if (scheduleTimeout) schedulePendingMarkTimeout(request)
        if (response.decision == RecorderTurnMarkDecisionV2.NEW) {
            // The snapshot is taken under the lock, but the callback runs outside it so callback
            // code cannot block capture or marking.
            val telemetry = synchronized(physicalLock) { resource?.snapshot() }
            telemetry?.let(callbacks::telemetry)
        }
        return response
    }

    private fun schedulePendingMarkTimeout(request: RecorderTurnMarkRequestV2) {
        Thread(
            {
                try {
                    Thread.sleep(request.markDeadlineAfterMs)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return@Thread
                }
                // Clearing the pending mark under the lock means only one path reports an outcome
                // for this request.
                val shouldFail =
                    synchronized(physicalLock) {
                        val pending = pendingTurnMark
                        // The request must match and the deadline must have passed, so a mark that
                        // was resolved or replaced during the sleep is not failed.
                        if (pending?.request == request && clock.nowMs() >= pending.deadlineAtMs) {
                            pendingTurnMark = null
                            true
                        } else {
                            false
                        }
                    }
                if (shouldFail) {
                    callbacks.turnMarkFailed(request, "TURN_MARK_TIMEOUT")
                }
            },
            "pririnix-recorder-v2-mark-timeout"
        ).apply {
            // The timeout thread is a daemon, so a pending sleep never keeps the process alive.
            isDaemon = true
            start()
        }
    }

    private companion object {
        const val TELEMETRY_HEARTBEAT_MS = 1_000L
        const val LATE_FINALIZER_POLL_MS = 100L
        const val MARK_PROCESSING_CAP_MS = 2_000L
        const val POST_RELEASE_READER_JOIN_CAP_MS = 1_000L
        const val PROCESSING_DRAIN_CAP_MS = 1_000L
        const val PROCESSING_CLOSE_CAP_MS = 500L
        const val ORDERED_CALL_COMMITTED_COMPLETION_CAP_MS = 250L
        const val MAX_PHYSICAL_RELEASE_ATTEMPTS = 3
        const val PHYSICAL_RELEASE_RETRY_DELAY_MS = 50L
        const val MAX_PREACTIVATION_FRAMES = 64
        const val INTERNAL_ALREADY_ACTIVE_MARK_ID = "internal-already-active"
        const val INTERNAL_ALREADY_ACTIVE_ACTIVATION_ID = "internal-already-active"
        const val MIN_PREMARK_HEALTH_MS = 250L
        const val MAX_PREMARK_UNIQUE_FINGERPRINTS = 8
        const val MIN_PREMARK_UNIQUE_FRAMES = 3
        const val MIN_PREMARK_SAMPLE_TRANSITIONS = 4
        const val AUDIO_PROCESSING_QUEUE_CAPACITY = 32
        const val INVALID_PCM_ALIGNMENT_RESULT = -10_001
    }
}
