package com.pririnix.app.audio

import java.util.ArrayDeque
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/** Physical recorder adapter that owns one recorder resource and at most one reader thread. */
internal class BoundedRecorderPhysicalAdapterV2(
    private val format: RecorderAudioFormatV2,
    private val nativeCaptureGeneration: Long,
    initialCursor: RecorderAudioCursorV2,
    /** Calibrated thresholds; used only when the capture source key matches
     * the calibration key, else fixed defaults. */
    private val calibratedPeakFloor: Int = RecorderCaptureBufferV2.DEFAULT_PEAK_FLOOR,
    private val calibratedNoisePeakP75: Int = RecorderCaptureBufferV2.DEFAULT_NOISE_PEAK_P75,
    private val calibrationSourceKey: String? = null,
    private val initiallyTurnMarked: Boolean = true,
    private val turnMarkOwnership: RecorderTurnMarkOwnershipV2? = null,
    private val deviceFactory: RecorderDeviceFactoryV2,
    private val proofAuthenticator: RecorderReleaseProofAuthenticatorV2,
    private val callbacks: RecorderPhysicalAdapterCallbacksV2,
    private val clock: RecorderWallClockV2 = RecorderWallClockV2 { System.nanoTime() / 1_000_000L },
    private val readChunkMs: Int = 100,
    private val transportChunkBytes: Int = RecorderCaptureBufferV2.DEFAULT_TRANSPORT_CHUNK_BYTES,
    private val recoveryPolicy: RecorderRecoveryPolicyV2 = RecorderRecoveryPolicyV2.DISABLED,
    private val sourceHealthPolicy: RecorderSourceHealthPolicyV2 =
        RecorderSourceHealthPolicyV2.DISABLED,
    private val sourcePlan: List<RecorderSourcePlanEntryV2> = emptyList(),
    private val minVoicedMs: Long = RecorderCaptureBufferV2.DEFAULT_MIN_VOICED_MS,
    private val maxStopWaitMs: Long = 800L,
    private val markProcessingCapMs: Long = MARK_PROCESSING_CAP_MS,
    private val beforeTurnMarkCommitForTest: (() -> Unit)? = null,
    private val beforeInternalPhysicalStartForTest: (() -> Unit)? = null,
    private val beforePcmProcessingForTest: (() -> Unit)? = null
) : RecorderPhysicalEffectAdapterV2 {

    // Construction rejects: a source plan longer than eight entries or with a repeated source;
    // source-health supervision combined with an already turn-marked start; a health attempt
    // budget larger than a non-empty plan; minVoicedMs outside 100 through 15 000 ms; and
    // markProcessingCapMs outside 10 through 2 000 ms. For example, a markProcessingCapMs of 2 001
    // fails because the open range stops before 2 001, and a plan listing the same source twice
    // fails because the set of sources is then smaller than the list.
    init {
        require(sourcePlan.size <= 8 && sourcePlan.map { it.source }.toSet().size == sourcePlan.size)
        require(!sourceHealthPolicy.enabled || !initiallyTurnMarked)
        require(
            !sourceHealthPolicy.enabled ||
                sourcePlan.isEmpty() ||
                sourceHealthPolicy.maxSourceAttempts <= sourcePlan.size
        )
        require(minVoicedMs in 100L..<15_001L)
        require(markProcessingCapMs in 10L..<2_001L)
    }

    // Guards every var slot below and preActivationFrames; callbacks are mostly invoked after
    // leaving it, so the lock covers state checks and swaps rather than outside work.
    private val physicalLock = Any()
    // Source of recorderId values: incremented once for each open that gets past source selection,
    // so ids run 1, 2, 3, and an open whose Resource build then fails still uses up a number.
    // Rotation and recovery reuse the existing id.
    private val recorderSequence = AtomicLong(0L)
    // Counts stall-recovery reopen attempts over the adapter's whole life; nothing resets it, so
    // recoveryPolicy.maxAttempts is one budget shared by every stall of every reader.
    private val recoveryAttempts = AtomicInteger(0)
    // Set by stopAndDrain and never cleared in this class; once true, processRead stops forwarding
    // capture frames, activation and pending-mark completion are refused, and watchdog, rotation
    // and recovery loops give up.
    private val captureStopping = AtomicBoolean(false)
    // Starts true when health supervision is off or the turn is already marked, so marks commit at
    // once; otherwise false until evaluatePremarkSourceHealth sees a live frame, and set false
    // again whenever a source is condemned for rotation.
    private val sourceHealthValidated = AtomicBoolean(!sourceHealthPolicy.enabled || initiallyTurnMarked)
    // The installed physical recorder: open sets it, rotation and recovery swap it, and
    // finalizeStop, close and resolveCancelledOpen clear it only if it still holds the same
    // instance they worked on.
    private var resource: Resource? = null
    // The reader currently allowed to feed capture; it is compared by identity throughout, because
    // rotation and recovery create new readers that share the old one's lease.
    private var reader: Reader? = null
    // Kept after the resource is cleared, so acknowledgeAudio and manifestAfterAcknowledgedCursor
    // still work after a stop, and a later open reuses this buffer instead of making a new one.
    private var captureBuffer: RecorderCaptureBufferV2? = null
    // Paired with captureBuffer; while null, markTurnStart answers NOT_READY and isTurnMarked
    // falls back to initiallyTurnMarked.
    private var captureBoundary: RecorderCaptureBoundaryV2? = null
    /** Source key the retained capture buffer was created for.
     * null ⇒ no capture established yet. */
    private var captureSourceKey: String? = null
    // Once set by cancelTurnMark it is never cleared here, so every later mark and activation
    // request gets CONFLICT and only a cancel for the same id replays.
    private var cancelledMarkRequestId: String? = null
    // Whether the cancelled mark had already been accepted by the boundary; repeated in replayed
    // cancel responses.
    private var cancelledPhysicalTurnMarked = false
    // A mark parked until source health is proven; at most one exists, and completion, timeout,
    // cancel or stop clears it.
    private var pendingTurnMark: PendingTurnMark? = null
    // Transport chunks that arrived while frames were held before activation.
    private var preActivationTransportDispatchCount = 0
    // Set when the boundary accepts a new mark; while it is set and no activation exists,
    // processRead holds capture frames in preActivationFrames for activateMarkedTurn.
    private var preparedTurnMarkRequest: RecorderTurnMarkRequestV2? = null
    private var preparedTurnMarkResponse: RecorderTurnMarkResponseV2? = null
    // Copied once at construction; every capture buffer made by open or by rotation starts from
    // this copy.
    private val initialCursor: RecorderAudioCursorV2 = initialCursor.copy()
    // Pre-filled with the internal id when the adapter starts already marked, so the turn counts
    // as active and activation calls get REPLAY only with the internal ids and CONFLICT otherwise.
    private var activatedMarkRequestId: String? =
        if (initiallyTurnMarked) INTERNAL_ALREADY_ACTIVE_MARK_ID else null
    // Paired with activatedMarkRequestId: a replay needs both ids to match, so a fresh activation
    // id for the same mark is a conflict.
    private var activationRequestId: String? =
        INTERNAL_ALREADY_ACTIVE_ACTIVATION_ID.takeIf { initiallyTurnMarked }
    // Capture frames held while a turn mark is prepared but not yet activated.
    private val preActivationFrames = ArrayDeque<RecorderActiveFrameV2>()

    override fun hasPhysicalResource(): Boolean = synchronized(physicalLock) { resource != null }

    // The buffer is read under the lock but acknowledged outside it; with no buffer yet the answer
    // is false.
    override fun acknowledgeAudio(cursor: RecorderAudioCursorV2): Boolean =
        synchronized(physicalLock) { captureBuffer }?.acknowledge(cursor) == true

    override fun isTurnMarked(): Boolean =
        synchronized(physicalLock) { captureBoundary }?.isTurnMarked() ?: initiallyTurnMarked

    // Decides a turn-mark request in a fixed order: ownership, an earlier cancel, a missing
    // boundary, an already marked boundary, an existing parked mark, a live reader, then source
    // health. With health proven, the mark is committed through the processing queue, so it lands
    // after every PCM frame already queued there. With health unproven, the request is parked and
    // a timeout thread is started after the lock is released; completePendingTurnMark finishes it
    // later from the processing worker.
    override fun markTurnStart(request: RecorderTurnMarkRequestV2): RecorderTurnMarkResponseV2 {
        // Ownership is checked before taking the lock; a mismatch is answered without touching any
        // state.
        if (request.ownership != turnMarkOwnership) {
            return RecorderTurnMarkResponseV2(RecorderTurnMarkDecisionV2.OWNERSHIP_MISMATCH, null)
        }
        // Set inside the lock; the timeout thread is started only once the lock has been released.
        var scheduleTimeout = false
        // processing.call below can throw IllegalStateException when a committed mark overruns its
        // grace period or the task throws; that exception leaves this method directly.
        val response =
            synchronized(physicalLock) {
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
                // allowNew false, so a repeated or late request never recommits health.
                if (boundary.isTurnMarked()) {
                    return@synchronized boundary.markTurnStart(
                        request.markRequestId,
                        request.preRollMs,
                        allowNew = false
                    )
                }
                // A request equal to the parked one replays PENDING; any other request conflicts
                // while a mark is parked.
                pendingTurnMark?.let {
                    return@synchronized if (it.request == request) {
                        RecorderTurnMarkResponseV2(RecorderTurnMarkDecisionV2.PENDING, null)
                    } else {
                        RecorderTurnMarkResponseV2(RecorderTurnMarkDecisionV2.CONFLICT, null)
                    }
                }
                // The installed reader must belong to the installed resource and not be revoked;
                // stop, rotation and recovery revoke readers, so any of them in progress gives
                // NOT_READY.
                val currentReader = reader?.takeIf { it.resource === resource && !it.revoked.get() }
                if (currentReader == null) {
                    return@synchronized RecorderTurnMarkResponseV2(
                        RecorderTurnMarkDecisionV2.NOT_READY,
                        null
                    )
                }
                // Cannot fail here: currentReader was only kept when its resource is the installed
                // one.
                val currentResource = checkNotNull(resource)
                if (!sourceHealthValidated.get()) {
                    // Source health is not proven yet: park the mark until the premark probe decides.
                    currentReader.resetPremarkProbe()
                    // The deadline is absolute, for example nowMs 10 000 plus markDeadlineAfterMs
                    // 3 000 gives 13 000; probeStartMonitorSeq is the boundary's next monitor
                    // sequence, so monitor frames already seen are excluded from the probe.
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
                        // tryCommit loses when the caller has already timed out and cancelled the
                        // permit; the boundary is then left untouched and the task returns
                        // NOT_READY to no one, since the caller has stopped waiting.
                        if (!tryCommit()) {
                            return@call RecorderTurnMarkResponseV2(
                                RecorderTurnMarkDecisionV2.NOT_READY,
                                null
                            )
                        }
                        // allowNew true lets the boundary create the mark; completePendingTurnMark
                        // is the only other caller that passes true.
                        boundary.markTurnStart(request.markRequestId, request.preRollMs, true)
                    }
                        ?: return@synchronized RecorderTurnMarkResponseV2(
                            RecorderTurnMarkDecisionV2.NOT_READY,
                            null
                        )
                // Only a NEW decision records the mark time and the prepared request; the result's
                // promotedChunkCount is added to the pending dispatch count, so activation later
                // sends that many ReaderFrameAvailable commands.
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
        if (scheduleTimeout) schedulePendingMarkTimeout(request)
        // The snapshot is taken under the lock but delivered after it, and only for a new mark.
        if (response.decision == RecorderTurnMarkDecisionV2.NEW) {
            val telemetry = synchronized(physicalLock) { resource?.snapshot() }
            telemetry?.let(callbacks::telemetry)
        }
        return response
    }

    // Sleeps on a daemon thread for the mark's relative deadline, then fails the mark only if an
    // equal request is still parked and the clock has reached its deadline; a mark completed,
    // cancelled or replaced meanwhile is left alone. An interrupt ends the thread without failing
    // anything.
    private fun schedulePendingMarkTimeout(request: RecorderTurnMarkRequestV2) {
        Thread(
            {
                try {
                    Thread.sleep(request.markDeadlineAfterMs)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return@Thread
                }
                val shouldFail =
                    synchronized(physicalLock) {
                        val pending = pendingTurnMark
                        // The sleep uses the thread timer while the deadline uses the injected
                        // clock, so both must agree the time is up before the mark is failed.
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
            isDaemon = true
            start()
        }
    }


    // Called by evaluatePremarkSourceHealth on the processing worker once a live frame proves the
    // source. It expires a mark past its deadline, otherwise commits it directly on this reader's
    // boundary, since it already runs on the processing worker and going through processing.call
    // would queue behind itself. Failure or preparation is reported through callbacks after the
    // lock is released.
    private fun completePendingTurnMark(worker: Reader) {
        var prepared: Pair<RecorderTurnMarkRequestV2, RecorderTurnMarkResponseV2?>? = null
        var reason: String? = null
        synchronized(physicalLock) {
            val pending = pendingTurnMark ?: return
            // Only a clock strictly past the deadline expires the mark here, while the timeout
            // thread also fails it at exactly the deadline.
            if (clock.nowMs() > pending.deadlineAtMs) {
                pendingTurnMark = null
                reason = "TURN_MARK_TIMEOUT"
                prepared = pending.request to null
                return@synchronized
            }
            // The mark is only taken while this reader still owns a healthy, running capture.
            if (reader !== worker || resource !== worker.resource || worker.revoked.get() || captureStopping.get() || !sourceHealthValidated.get()) return
            val response = worker.resource.boundary.markTurnStart(
                pending.request.markRequestId,
                pending.request.preRollMs,
                allowNew = true,
            )
            // Any decision other than NEW fails the parked request as TURN_MARK_CONFLICT and
            // leaves the boundary's own state as it is.
            pendingTurnMark = null
            reason = if (response.decision != RecorderTurnMarkDecisionV2.NEW) {
                prepared = pending.request to null
                "TURN_MARK_CONFLICT"
            } else {
                val result = checkNotNull(response.result)
                worker.resource.telemetry.turnMarked(clock.nowMs())
                preparedTurnMarkRequest = pending.request
                preparedTurnMarkResponse = response
                preActivationTransportDispatchCount += result.promotedChunkCount
                prepared = pending.request to response
                null
            }
        }
        // Nothing is reported when the lock section returned early; a null response in prepared
        // stands for either failure reason.
        val completed = prepared ?: return
        val response = completed.second
        if (response == null) callbacks.turnMarkFailed(completed.first, checkNotNull(reason))
        else {
            callbacks.telemetry(worker.resource.snapshot())
            callbacks.turnMarkPrepared(completed.first, response)
        }
    }

    // Activates a prepared mark exactly once. Cancel wins over everything, an existing activation
    // replays only for the same mark and activation ids, and otherwise the prepared mark id and
    // ownership must match with a live, current reader and no stop in progress. On success the
    // held capture frames are emitted first to last and one ReaderFrameAvailable per counted
    // transport chunk is dispatched, all outside the lock; a refused dispatch becomes an incident,
    // not a failed activation.
    override fun activateMarkedTurn(request: RecorderTurnActivationRequestV2): RecorderTurnActivationResponseV2 {
        if (request.ownership != turnMarkOwnership) return RecorderTurnActivationResponseV2(RecorderTurnActivationDecisionV2.OWNERSHIP_MISMATCH, "TURN_NOT_READY")
        var frames = emptyList<RecorderActiveFrameV2>()
        var transportDispatch: RecorderReaderLeaseV2? = null
        var transportDispatchCount = 0
        val response = synchronized(physicalLock) {
            when {
                cancelledMarkRequestId != null -> RecorderTurnActivationResponseV2(RecorderTurnActivationDecisionV2.CONFLICT, "TURN_ACTIVATION_CONFLICT")
                activatedMarkRequestId != null -> {
                    if (activatedMarkRequestId == request.markRequestId && activationRequestId == request.activationRequestId) RecorderTurnActivationResponseV2(RecorderTurnActivationDecisionV2.REPLAY, "TURN_ACTIVE")
                    else RecorderTurnActivationResponseV2(RecorderTurnActivationDecisionV2.CONFLICT, "TURN_ACTIVATION_CONFLICT")
                }
                else -> {
                    val prepared = preparedTurnMarkRequest
                    val worker = reader
                    if (prepared?.markRequestId == request.markRequestId && prepared.ownership == request.ownership && worker != null && !worker.revoked.get() && resource === worker.resource && !captureStopping.get()) {
                        // From here on processRead emits capture frames directly instead of
                        // holding them, and a repeat of this call with the same ids replays.
                        activatedMarkRequestId = request.markRequestId
                        activationRequestId = request.activationRequestId
                        // Hand over frames and dispatches buffered before activation, then reset them.
                        frames = ArrayList(preActivationFrames)
                        preActivationFrames.clear()
                        transportDispatchCount = preActivationTransportDispatchCount
                        preActivationTransportDispatchCount = 0
                        transportDispatch = worker.lease
                        RecorderTurnActivationResponseV2(RecorderTurnActivationDecisionV2.ACTIVATED, "TURN_ACTIVE")
                    } else RecorderTurnActivationResponseV2(RecorderTurnActivationDecisionV2.NOT_READY, "TURN_NOT_READY")
                }
            }
        }
        if (response.decision == RecorderTurnActivationDecisionV2.ACTIVATED) {
            frames.forEach(callbacks::emitActiveFrame)
            val activeLease = checkNotNull(transportDispatch)
            repeat(transportDispatchCount) {
                if (!callbacks.dispatch(RecorderCommandV2.ReaderFrameAvailable(activeLease)))
                    callbacks.incident("turn-activation", "TRANSPORT_DISPATCH_REJECTED")
            }
        }
        return response
    }

    // Cancels the parked or prepared mark named by the request. An activation already made turns
    // cancel into CONFLICT, and an earlier cancel replays only for the same mark id. The boolean
    // in each response says whether the boundary had accepted the mark; cancel does not undo that
    // on the boundary, it only freezes the adapter's mark and activation state and drops held
    // frames.
    override fun cancelTurnMark(request: RecorderTurnMarkCancelRequestV2): RecorderTurnMarkCancelResponseV2 {
        if (request.ownership != turnMarkOwnership) return RecorderTurnMarkCancelResponseV2(RecorderTurnMarkCancelDecisionV2.OWNERSHIP_MISMATCH, false)
        return synchronized(physicalLock) {
            when {
                activatedMarkRequestId != null -> RecorderTurnMarkCancelResponseV2(RecorderTurnMarkCancelDecisionV2.CONFLICT, true)
                cancelledMarkRequestId != null -> RecorderTurnMarkCancelResponseV2(
                    if (cancelledMarkRequestId == request.markRequestId) RecorderTurnMarkCancelDecisionV2.REPLAY else RecorderTurnMarkCancelDecisionV2.CONFLICT,
                    cancelledPhysicalTurnMarked,
                )
                else -> {
                    val pending = pendingTurnMark
                    val prepared = preparedTurnMarkRequest
                    val preparedMatch = prepared?.markRequestId == request.markRequestId
                    // Neither the parked nor the prepared mark carries this id: conflict,
                    // reporting whether some other mark is prepared.
                    if (pending?.request?.markRequestId != request.markRequestId && !preparedMatch) RecorderTurnMarkCancelResponseV2(
                        RecorderTurnMarkCancelDecisionV2.CONFLICT,
                        prepared != null,
                    ) else {
                        pendingTurnMark = null
                        cancelledMarkRequestId = request.markRequestId
                        cancelledPhysicalTurnMarked = preparedMatch
                        preActivationFrames.clear()
                        preActivationTransportDispatchCount = 0
                        RecorderTurnMarkCancelResponseV2(RecorderTurnMarkCancelDecisionV2.CANCELLED, preparedMatch)
                    }
                }
            }
        }
    }

    // Rebuilds the snapshot from the retained buffer at its acknowledged cursor and refuses a
    // manifest whose sequence, byte count, hash, durations or classification differ, then returns
    // the caller's manifest with drainedChunks replaced by the buffer's own chunks. Throws when no
    // buffer has ever been created.
    override fun manifestAfterAcknowledgedCursor(manifest: RecorderStopManifestV2): RecorderStopManifestV2 {
        val sealed = synchronized(physicalLock) { captureBuffer } ?: throw IllegalStateException("sealed capture buffer is unavailable")
        val trusted = sealed.snapshot(sealed.acknowledgedCursor())
        if (
            trusted.lastAudioSeq != manifest.lastAudioSeq ||
            trusted.totalAudioBytes != manifest.totalAudioBytes ||
            trusted.audioSha256 != manifest.audioSha256 ||
            trusted.capturedDurationMs != manifest.capturedDurationMs ||
            trusted.voicedEvidenceMs != manifest.voicedEvidenceMs ||
            trusted.classification != manifest.classification
        ) throw IllegalStateException("sealed manifest no longer matches retained immutable PCM")
        return manifest.copy(drainedChunks = trusted.chunks)
    }

    // Routes each effect to its handler; the deadline matters only to effects that wait on
    // physical calls, and several handlers report their real outcome later through dispatched
    // commands while returning STARTED.
    override fun execute(effect: RecorderEffectV2, permit: RecorderEffectPermitV2, deadlineAtMs: Long): RecorderEffectRunResultV2 =
        when (effect) {
            is RecorderEffectV2.OpenRecorder -> open(effect.request, permit)
            is RecorderEffectV2.StartReader -> startReader(effect.lease, permit, deadlineAtMs)
            is RecorderEffectV2.DeliverFrame -> deliver(effect.frame, permit)
            is RecorderEffectV2.StopAndDrain -> stopAndDrain(effect.operation, permit, deadlineAtMs)
            is RecorderEffectV2.ResolveCancelledOpen -> resolveCancelledOpen(effect.request, permit, deadlineAtMs)
            is RecorderEffectV2.CloseRecorder -> close(effect.request, permit, deadlineAtMs)
            is RecorderEffectV2.CaptureLeaseSignal -> signal(effect, permit)
        }

    // Tries the source plan in order until one device opens with consistent telemetry, then binds
    // it to the capture buffer and boundary and installs a new Resource. Failure of every source,
    // a retained-buffer mismatch or a failed Resource build is dispatched as RecorderOpenFailed
    // while the effect returns STARTED; only an owned slot or a revoked permit returns failed.
    // Each rejected device is released before the next attempt.
    private fun open(request: RecorderOpenRequestV2, permit: RecorderEffectPermitV2): RecorderEffectRunResultV2 {
        val slotOwned = synchronized(physicalLock) { resource != null }
        if (slotOwned) return RecorderEffectRunResultV2.failed("physical recorder slot already owned")
        // Bytes per read: at 16 000 Hz, one channel, 2 frame bytes and 100 ms this is 16 000 × 1 ×
        // 2 × 100 / 1 000 = 3 200. The device buffer is the larger of two reads and sampleRateHz ×
        // frameBytes, here max(6 400, 32 000) = 32 000.
        val readChunkBytes = format.sampleRateHz * format.channelCount * format.frameBytes * readChunkMs / 1000
        val bufferBytes = maxOf(
            readChunkBytes * 2,
            format.sampleRateHz * format.frameBytes,
        )
        // The permit is committed before any device is opened, so a revoked permit never leaves a
        // device behind.
        if (!permit.tryCommit()) return RecorderEffectRunResultV2.failed("open permit revoked")
        // An empty plan falls back to the request's desired source at a gain1000 of 1000.
        val plan = sourcePlan.ifEmpty { listOf(RecorderSourcePlanEntryV2(request.desiredSource, 1000)) }
        // Without health supervision every plan entry may be tried; with it, at most
        // maxSourceAttempts, which init bounds by the plan size when a plan exists. Entries after
        // the chosen one stay available to rotatePremarkSource.
        val maxAttempts = if (sourceHealthPolicy.enabled) sourceHealthPolicy.maxSourceAttempts else plan.size
        var chosen: Pair<RecorderDeviceV2, RecorderSourcePlanEntryV2>? = null
        var chosenPlanIndex = -1
        var chosenAttemptOrdinal = 0
        var chosenSourceKey: String? = null
        var chosenObservation: RecorderObservationV2<RecorderRouteObservationValueV2>? = null
        // Each candidate source re-checks open authority before the device is
        // opened; a revoked authority ends the plan without opening anything.
        for ((index, entry) in plan.take(maxAttempts).withIndex()) {
            val attemptOrdinal = index + 1
            callbacks.diagnostic(
                "native_capture_open_attempt",
                mapOf(
                    "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(index.toLong()),
                    "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(attemptOrdinal.toLong()),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(entry.source.toLong()),
                    "appliedGain1000" to NativeVoiceDiagnosticValueV2.Integer(entry.gain1000.toLong()),
                    "result" to NativeVoiceDiagnosticValueV2.Text("ATTEMPT"),
                ),
            )
            // A callback that throws counts as revoked authority.
            val live = runCatching { callbacks.openPlanStillAuthorized(request) }.getOrDefault(false)
            if (!live) {
                callbacks.diagnostic(
                    "native_capture_open_attempt",
                    mapOf(
                        "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(index.toLong()),
                        "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(attemptOrdinal.toLong()),
                        "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(entry.source.toLong()),
                        "result" to NativeVoiceDiagnosticValueV2.Text("AUTHORITY_REVOKED"),
                    ),
                )
                callbacks.incident("open-plan", "authority revoked before source=${entry.source}")
                break
            }
            // An open that throws is reported as an incident and treated like an unavailable
            // source.
            val opened = runCatching {
                deviceFactory.open(entry.source, format, bufferBytes)
            }.getOrElse {
                callbacks.incident("open-source", "source=${entry.source}:${it.message ?: it.javaClass.simpleName}")
                null
            }
            if (opened == null) {
                callbacks.diagnostic(
                    "native_capture_open_attempt",
                    mapOf(
                        "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(index.toLong()),
                        "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(attemptOrdinal.toLong()),
                        "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(entry.source.toLong()),
                        "result" to NativeVoiceDiagnosticValueV2.Text("UNAVAILABLE"),
                    ),
                )
                continue
            }
            // The route at open and the source that actually opened; together
            // they form the calibration source key.
            val routeObservation: RecorderObservationV2<RecorderRouteObservationValueV2> = try {
                opened.routeObservation()
            } catch (e: Throwable) {
                RecorderObservationV2.failed("AudioRecord.getRoutedDevice", e)
            }
            val attemptRoute = (routeObservation as? RecorderObservationV2.Observed<RecorderRouteObservationValueV2>)
                ?.value?.routeDeviceType
                ?: "UNREPORTED"
            // An actualSource getter that throws yields -1, which fails the 0..10 check below.
            val attemptActualSource = runCatching { opened.actualSource }.getOrDefault(-1)
            // A key that cannot be built is null and also fails initialization.
            val attemptSourceKey = runCatching {
                RecorderCalibrationSourceKeyV2.of(attemptActualSource, attemptRoute)
            }.getOrNull()
            // The device is accepted only at the requested rate, with a non-negative session id, a
            // source in 0..10, positive buffer sizes and initialization state, and a buildable
            // calibration key.
            val initialized = opened.sampleRateHz == format.sampleRateHz &&
                opened.audioSessionId >= 0 &&
                attemptActualSource in 0..10 &&
                opened.minBufferSizeBytes > 0 &&
                opened.bufferSizeBytes > 0 &&
                opened.initializationState > 0 &&
                attemptSourceKey != null
            if (initialized) {
                chosen = opened to entry
                chosenPlanIndex = index
                chosenAttemptOrdinal = attemptOrdinal
                chosenSourceKey = attemptSourceKey
                chosenObservation = routeObservation
                callbacks.diagnostic(
                    "native_capture_open_attempt",
                    mapOf(
                        "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(index.toLong()),
                        "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(attemptOrdinal.toLong()),
                        "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(entry.source.toLong()),
                        "actualSource" to NativeVoiceDiagnosticValueV2.Integer(attemptActualSource.toLong()),
                        "minBufferSizeBytes" to NativeVoiceDiagnosticValueV2.Integer(opened.minBufferSizeBytes.toLong()),
                        "bufferSizeBytes" to NativeVoiceDiagnosticValueV2.Integer(opened.bufferSizeBytes.toLong()),
                        "initializationState" to NativeVoiceDiagnosticValueV2.Integer(opened.initializationState.toLong()),
                        "result" to NativeVoiceDiagnosticValueV2.Text("INITIALIZED"),
                    ),
                )
                break
            }
            callbacks.diagnostic(
                "native_capture_open_attempt",
                mapOf(
                    "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(index.toLong()),
                    "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(attemptOrdinal.toLong()),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(entry.source.toLong()),
                    "result" to NativeVoiceDiagnosticValueV2.Text("INVALID_TELEMETRY"),
                ),
            )
            callbacks.incident("open-source", "source=${entry.source}:invalid physical telemetry")
            runCatching { opened.release() }
        }
        val selected = chosen
        val selectedSourceKey = chosenSourceKey
        val selectedObservation = chosenObservation
        // All three are set together on success, so any null means no source passed; a plan of
        // sources 1 and 6 that both fail reports "all requested audio sources unavailable:1,6".
        if (selected == null || selectedSourceKey == null || selectedObservation == null) {
            callbacks.dispatch(RecorderCommandV2.RecorderOpenFailed(
                request,
                "all requested audio sources unavailable:${plan.joinToString(",") { it.source.toString() }}",
            ))
            return RecorderEffectRunResultV2.STARTED
        }
        val (device, routePlan) = selected
        // Calibrated thresholds are used only for MATCHED; NOT_PROVIDED and
        // CALIBRATION_KEY_MISMATCH both fall back to the buffer defaults.
        val calibrationState = when {
            calibrationSourceKey == null -> "NOT_PROVIDED"
            calibrationSourceKey == selectedSourceKey -> "MATCHED"
            else -> "CALIBRATION_KEY_MISMATCH"
        }
        // The first open creates the buffer and boundary and stores them with the source key; an
        // open after a close reuses them, so the chosen source and gain must equal what they were
        // created with.
        val bufferAndBoundary = runCatching {
            synchronized(physicalLock) {
                val existing = captureBuffer
                if (existing != null) {
                    // A retained capture generation must be reopened with the
                    // same source key and gain it was created for.
                    check(
                        captureSourceKey == selectedSourceKey &&
                            existing.gain1000 == routePlan.gain1000,
                    ) { "audio source/route changed inside immutable capture generation" }
                    existing to checkNotNull(captureBoundary) { "capture boundary missing for retained capture buffer" }
                } else {
                    val generationBuffer = RecorderCaptureBufferV2(
                        format = format,
                        initialCursor = initialCursor,
                        calibratedPeakFloor = if (calibrationState == "MATCHED") calibratedPeakFloor else RecorderCaptureBufferV2.DEFAULT_PEAK_FLOOR,
                        calibratedNoisePeakP75 = if (calibrationState == "MATCHED") calibratedNoisePeakP75 else RecorderCaptureBufferV2.DEFAULT_NOISE_PEAK_P75,
                        transportChunkBytes = transportChunkBytes,
                        gain1000 = routePlan.gain1000,
                        minVoicedMs = minVoicedMs,
                    )
                    RecorderCaptureBoundaryV2(format, generationBuffer, initiallyTurnMarked = initiallyTurnMarked)
                        .also {
                            captureBuffer = generationBuffer
                            captureBoundary = it
                            captureSourceKey = selectedSourceKey
                        }.let { generationBuffer to it }
                }
            }
        }.getOrElse { runCatching { device.release() }; callbacks.dispatch(RecorderCommandV2.RecorderOpenFailed(request, it.message ?: "capture profile mismatch")); return RecorderEffectRunResultV2.STARTED }
        // This value becomes the recorderId that leases and stop operations use to name the
        // resource.
        val generation = recorderSequence.incrementAndGet()
        // Each resource gets its own processing queue and worker thread, with pooled frames sized
        // to one read.
        val captureQueue = AudioProcessingQueue(readChunkBytes)
        val ownedResource = runCatching {
            val now = clock.nowMs()
            // A route probe is pending only under source-health supervision
            // when the open is not already turn-marked.
            val routeFact = if (sourceHealthPolicy.enabled && !initiallyTurnMarked) "PROBING" else "NOT_REQUIRED"
            val state = TelemetryState(
                request,
                routePlan.source,
                generation,
                nativeCaptureGeneration,
                device,
                selectedSourceKey,
                calibrationState,
                format,
                readChunkMs,
                routePlan.gain1000,
                now,
                chosenPlanIndex,
                chosenAttemptOrdinal,
                routeFact,
                selectedObservation,
            )
            Resource(
                generation,
                request,
                device,
                bufferAndBoundary.first,
                bufferAndBoundary.second,
                routePlan,
                chosenPlanIndex,
                chosenAttemptOrdinal,
                state,
                captureQueue,
            )
        }.getOrElse {
            // The Resource build failed: the new queue's worker is shut down and the device
            // released before reporting.
            captureQueue.closeAndJoin(PROCESSING_CLOSE_CAP_MS)
            runCatching { device.release() }
            callbacks.dispatch(RecorderCommandV2.RecorderOpenFailed(request, it.message ?: "capture buffer failed"))
            return RecorderEffectRunResultV2.STARTED
        }
        // The slot was checked empty at the start without holding the lock through device opening;
        // this check throws if another open filled it meanwhile.
        synchronized(physicalLock) {
            check(resource == null) { "physical recorder overlap" }
            resource = ownedResource
        }
        // RecorderOpened carries the open telemetry; a separate runtime snapshot follows.
        callbacks.dispatch(RecorderCommandV2.RecorderOpened(request, generation, openTelemetry(ownedResource)))
        callbacks.telemetry(ownedResource.snapshot())
        return RecorderEffectRunResultV2.STARTED
    }

    // Starts recording on the opened resource and launches its read loop. Only the resource named
    // by the lease, with no reader yet, qualifies. device.start runs on PhysicalStartControl's
    // thread and is awaited until deadlineAtMs; a timeout or failure is dispatched as ReaderFailed
    // while the effect returns STARTED, and a timed-out start may still finish later, which close
    // checks through wasRequested. After a confirmed start the reader is installed under the lock,
    // then the read thread and, when enabled, the stall watchdog start.
    private fun startReader(
        lease: RecorderReaderLeaseV2,
        permit: RecorderEffectPermitV2,
        deadlineAtMs: Long
    ): RecorderEffectRunResultV2 {
        val owner = synchronized(physicalLock) {
            resource?.takeIf { it.recorderId == lease.recorderId && reader == null }
        } ?: return RecorderEffectRunResultV2.failed("reader does not own recorder")
        val worker = Reader(lease, owner, clock.nowMs())
        if (!permit.tryCommit()) return RecorderEffectRunResultV2.failed("reader permit revoked")
        callbacks.diagnostic(
            "native_capture_command",
            mapOf(
                "command" to NativeVoiceDiagnosticValueV2.Text("START_READER"),
                "recorderId" to NativeVoiceDiagnosticValueV2.Integer(owner.recorderId),
                "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(lease.readGeneration)
            )
        )
        owner.startControl.request(owner.device)
        // The remaining budget is clamped to zero; await with zero still returns an outcome that
        // has already completed.
        val outcome = owner.startControl.await(
            maxOf(0L, deadlineAtMs - clock.nowMs())
        )
        if (outcome == null) {
            callbacks.diagnostic(
                "native_capture_open_attempt",
                mapOf(
                    "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(owner.sourcePlanIndex.toLong()),
                    "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(owner.sourceAttemptOrdinal.toLong()),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(owner.sourcePlanEntry.source.toLong()),
                    "result" to NativeVoiceDiagnosticValueV2.Text("START_TIMEOUT")
                )
            )
            callbacks.dispatch(RecorderCommandV2.ReaderFailed(lease, "startRecording exceeded bounded deadline"))
            return RecorderEffectRunResultV2.STARTED
        }
        if (outcome == PhysicalStartOutcome.FAILED) {
            callbacks.diagnostic(
                "native_capture_open_attempt",
                mapOf(
                    "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(owner.sourcePlanIndex.toLong()),
                    "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(owner.sourceAttemptOrdinal.toLong()),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(owner.sourcePlanEntry.source.toLong()),
                    "result" to NativeVoiceDiagnosticValueV2.Text("START_FAILED")
                )
            )
            callbacks.dispatch(RecorderCommandV2.ReaderFailed(lease, owner.startControl.errorMessage))
            return RecorderEffectRunResultV2.STARTED
        }
        synchronized(physicalLock) {
            // Throws if the resource was replaced or another reader installed while the start was
            // pending.
            check(resource === owner && reader == null) { "reader ownership changed during start" }
            reader = worker
        }
        owner.telemetry.readerStarted(clock.nowMs())
        callbacks.dispatch(RecorderCommandV2.ReaderStarted(lease))
        callbacks.diagnostic(
            "native_capture_command",
            mapOf(
                "command" to NativeVoiceDiagnosticValueV2.Text("READER_STARTED"),
                "recorderId" to NativeVoiceDiagnosticValueV2.Integer(owner.recorderId),
                "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(lease.readGeneration),
                "recordingState" to NativeVoiceDiagnosticValueV2.Integer(owner.device.recordingState.toLong())
            )
        )
        // Same per-read size as open computes, e.g. 3 200 bytes for 16 kHz mono with 2 frame bytes
        // at 100 ms, and equal to the pooled frame size.
        val chunkBytes = format.sampleRateHz * format.channelCount * format.frameBytes * readChunkMs / 1_000
        val thread = Thread({ readLoop(worker, chunkBytes) }, "pririnix-recorder-v2-${lease.readGeneration}")
        worker.thread = thread
        thread.start()
        startRecoveryWatchdog(worker, chunkBytes)
        return RecorderEffectRunResultV2.STARTED
    }

    // Runs on the reader thread: takes a pooled frame, reads into it and hands it to the
    // processing queue until the reader is revoked or a terminal condition occurs. On each path
    // the frame is either submitted or handed back to the pool. The outcome is reported through
    // reportReaderTerminal on the processing queue, so it follows every frame already queued, with
    // a fresh daemon thread used when the queue refuses.
    private fun readLoop(worker: Reader, chunkBytes: Int) {
        val owner = worker.resource
        val device = owner.device
        var terminalError: String? = null
        try {
        // Stop, rotation, recovery and the failure paths below all end the loop by setting
        // revoked.
        while (!worker.revoked.get()) {
            val frame = owner.processing.acquireFrame()
            // No free frame means all pooled frames are queued, being processed or the queue is
            // closed; the reader revokes itself rather than block.
            if (frame == null) {
                owner.processing.recordFramePoolStarvation()
                owner.telemetry.pcmWorkerRejectedBeforeRead(chunkBytes)
                terminalError = "native PCM frame pool saturated"
                worker.revoked.set(true)
                break
            }
            val readStartedAtMs = clock.nowMs()
            val read = try {
                // A read that throws hands the frame back first and leaves the outer catch to
                // classify the failure.
                device.read(frame, 0, frame.size)
            } catch (error: Throwable) {
                owner.processing.releaseUnsubmittedFrame(frame)
                throw error
            }
            val readFinishedAtMs = clock.nowMs()
            if (read > 0) {
                // Refreshes the stall watchdog's clock on every positive read, including one then
                // rejected for alignment.
                worker.lastPositiveReadAtMs.set(readFinishedAtMs)
                // A count above the frame size or not a whole multiple of frameBytes ends the
                // reader; with frameBytes 2, a read of 3 201 is rejected.
                if (read > frame.size || read % format.frameBytes != 0) {
                    owner.processing.releaseUnsubmittedFrame(frame)
                    owner.telemetry.readError(INVALID_PCM_ALIGNMENT_RESULT)
                    terminalError = "AudioRecord.read returned invalid PCM alignment"
                    break
                }
                // The returned sequence and cumulative byte total are used only to record where
                // data was lost if the queue refuses the frame.
                val telemetryToken = owner.telemetry.pcmReadProduced(read)
                // Once submitted the frame belongs to the queue, which returns it to the pool
                // after processRead finishes.
                val submitted = owner.processing.submitFrame(frame) { immutable ->
                    processRead(worker, immutable, read, readStartedAtMs, readFinishedAtMs, chunkBytes)
                }
                if (!submitted) {
                    owner.telemetry.pcmWorkerRejected(telemetryToken.first, telemetryToken.second)
                    terminalError = "native PCM processing queue saturated"
                    worker.revoked.set(true)
                    break
                }
            } else if (read == 0) {
                // A zero-length read hands the frame back and backs off 5 ms; it does not refresh
                // the watchdog's last positive read.
                owner.processing.releaseUnsubmittedFrame(frame)
                owner.telemetry.zeroRead()
                try {
                    Thread.sleep(5)
                } catch (_: InterruptedException) {
                    // Interrupted while backing off: stop reading without an error.
                    Thread.currentThread().interrupt()
                    break
                }
            } else {
                // A negative result after revocation is taken as the effect of stopping the device
                // and ends the loop without an error.
                if (worker.revoked.get()) {
                    owner.processing.releaseUnsubmittedFrame(frame)
                    break
                }
                owner.processing.releaseUnsubmittedFrame(frame)
                owner.telemetry.readError(read)
                // The telemetry callback is queued behind pending frames rather than called from
                // the reader thread.
                owner.processing.submit { callbacks.telemetry(owner.snapshot()) }
                terminalError = "AudioRecord.read returned $read"
                break
            }
        }
        } catch (error: Throwable) {
            // An exception after revocation leaves terminalError unset, so the reader is reported
            // as REVOKED and, if dispatched, as ReaderTerminated.
            try {
                if (!worker.revoked.get()) {
                    owner.telemetry.readException(error.javaClass.name)
                    owner.processing.submit { callbacks.telemetry(owner.snapshot()) }
                    terminalError = error.message ?: error.javaClass.simpleName
                }
            } finally {
                if (!owner.processing.submit { reportReaderTerminal(worker, terminalError) }) {
                    Thread(
                        { reportReaderTerminal(worker, terminalError) },
                        "pririnix-recorder-v2-terminal-${worker.lease.readGeneration}"
                    ).apply { isDaemon = true }.start()
                }
            }
            // Returns so the terminal is not reported a second time below.
            return
        }
        // Report through the processing lane; fall back to a daemon thread when the lane rejects it.
        if (!owner.processing.submit { reportReaderTerminal(worker, terminalError) }) {
            Thread(
                { reportReaderTerminal(worker, terminalError) },
                "pririnix-recorder-v2-terminal-${worker.lease.readGeneration}"
            ).apply { isDaemon = true }.start()
        }
    }

    // Runs on the processing worker for each submitted frame: checks that the device's source and
    // route still match the frozen values, samples the client-silenced flag, lets the boundary
    // classify the read as monitor or capture, and forwards it. Monitor frames feed the pre-mark
    // health probe; capture frames are emitted live once a mark is activated, held while a mark is
    // only prepared, and not forwarded otherwise. Any exception, including a route change, too
    // many held frames or a size mismatch, revokes the reader once and dispatches ReaderFailed
    // unless a stop is underway.
    private fun processRead(
        worker: Reader,
        bytes: ByteArray,
        count: Int,
        readStartedAtMonotonicMs: Long,
        readFinishedAtMonotonicMs: Long,
        chunkSize: Int
    ) {
        val owned = worker.resource
        try {
            beforePcmProcessingForTest?.invoke()
            val frozen = owned.snapshot()
            val routeObservation = owned.device.routeObservation()
            owned.telemetry.routeObservation(routeObservation)
            when (routeObservation) {
                is RecorderObservationV2.Observed -> {
                    val routeSample = routeObservation.value
                    // A current source that cannot be read is reported once per reader and treated
                    // as still matching, so a failing getter alone does not end capture.
                    val sourceStillMatches = runCatching {
                        owned.device.actualSource == frozen.actualSource
                    }.getOrElse { error ->
                        if (
                            worker.routeObservationFailureReported.compareAndSet(
                                false,
                                true
                            )
                        ) {
                            emitObservationIncident(
                                "ACTUAL_SOURCE",
                                RecorderObservationV2.failed(
                                    api = "AudioRecord.getAudioSource",
                                    failure = error
                                )
                            )
                        }
                        true
                    }
                    // The route is compared only when the snapshot's observation state was
                    // OBSERVED, against the first route ever observed; a route change or a
                    // different actual source throws and ends the reader through the catch below.
                    check(
                        sourceStillMatches &&
                            (
                                frozen.routeObservationState != "OBSERVED" ||
                                    (
                                        routeSample.route == frozen.route &&
                                            routeSample.routeDeviceType ==
                                            frozen.routeDeviceType
                                    )
                                )
                    ) {
                        "capture route changed inside frozen generation"
                    }
                }
                is RecorderObservationV2.ObservationFailed ->
                    if (
                        worker.routeObservationFailureReported.compareAndSet(
                            false,
                            true
                        )
                    ) {
                        emitObservationIncident("ROUTE", routeObservation)
                    }
                else -> Unit
            }
            // A failed observation is reported once per reader and leaves clientSilenced null,
            // which the health probe treats as not silenced.
            val clientSilencedObservation =
                owned.device.clientSilencedObservation()
            owned.telemetry.clientSilencedObservation(
                clientSilencedObservation
            )
            val clientSilenced = when (clientSilencedObservation) {
                is RecorderObservationV2.Observed ->
                    clientSilencedObservation.value
                is RecorderObservationV2.ObservationFailed -> {
                    if (
                        worker.clientSilencedObservationFailureReported.compareAndSet(
                            false,
                            true
                        )
                    ) {
                        emitObservationIncident(
                            "CLIENT_SILENCED",
                            clientSilencedObservation
                        )
                    }
                    null
                }
                else -> null
            }

            // The boundary decides monitor versus capture from its own mark state, so one read
            // path serves both phases.
            when (
                val processed = owned.boundary.acceptRead(
                    bytes,
                    count,
                    readStartedAtMonotonicMs,
                    readFinishedAtMonotonicMs
                )
            ) {
                is RecorderBoundaryReadV2.Monitor -> {
                    val sample = processed.frame.copy(
                        clientSilenced = clientSilenced,
                        clientSilencedObservationState =
                            clientSilencedObservation.state
                    )
                    // Telemetry is pushed for the first usable frame and then at most once per
                    // second.
                    if (owned.telemetry.monitorFrame(
                            sample,
                            readStartedAtMonotonicMs,
                            readFinishedAtMonotonicMs
                        )
                    ) {
                        callbacks.telemetry(owned.snapshot())
                    }
                    // The probe runs only for a live reader, and while the source is being
                    // condemned the monitor frame is withheld from callbacks.
                    val readerLive =
                        !worker.revoked.get() &&
                            !captureStopping.get()
                    val sourceRotating =
                        readerLive &&
                            evaluatePremarkSourceHealth(worker, sample, chunkSize)
                    if (
                        readerLive &&
                            !sourceRotating &&
                            !worker.revoked.get()
                    ) {
                        callbacks.emitMonitorFrame(sample)
                    }
                    // The boundary must describe exactly the bytes read; a mismatch throws into
                    // the failure path after the frame was already emitted.
                    check(sample.audioByteLength == count.toLong())
                }
                is RecorderBoundaryReadV2.Capture -> {
                    val sample = processed.frame.copy(
                        clientSilenced = clientSilenced,
                        clientSilencedObservationState =
                            clientSilencedObservation.state
                    )
                    if (owned.telemetry.captureFrame(
                            sample,
                            readStartedAtMonotonicMs,
                            readFinishedAtMonotonicMs,
                            processed.chunk != null
                        )
                    ) {
                        callbacks.telemetry(owned.snapshot())
                    }
                    var emitActive = false
                    val eventToDispatch = if (
                        worker.revoked.get() || captureStopping.get()
                    ) {
                        null
                    } else {
                        // The routing decision is made under the lock so it sees activation state
                        // and the held-frame list consistently with activateMarkedTurn,
                        // cancelTurnMark and stopAndDrain.
                        synchronized(physicalLock) {
                            if (
                                resource !== owned ||
                                reader !== worker ||
                                worker.revoked.get() ||
                                captureStopping.get()
                            ) {
                                null
                            } else if (activatedMarkRequestId != null) {
                                emitActive = true
                                // A capture read that did not seal a transport chunk is still
                                // emitted but dispatches nothing.
                                if (processed.chunk == null) {
                                    null
                                } else {
                                    RecorderCommandV2.ReaderFrameAvailable(worker.lease)
                                }
                            } else if (preparedTurnMarkRequest != null) {
                                // At most 64 frames are held; the 65th throws and fails the
                                // reader. With full 100 ms reads that is about 6.4 s between
                                // preparation and activation.
                                check(preActivationFrames.size < MAX_PREACTIVATION_FRAMES) {
                                    "pre-activation PCM frame bound exceeded"
                                }
                                preActivationFrames.addLast(sample)
                                if (processed.chunk != null) {
                                    preActivationTransportDispatchCount += 1
                                }
                                null
                            } else {
                                null
                            }
                        }
                    }
                    if (emitActive) {
                        callbacks.emitActiveFrame(sample)
                    }
                    // Dispatch happens outside the lock and only when this read sealed a chunk and
                    // the frame was routed live.
                    processed.chunk?.let { chunk ->
                        check(chunk.audioByteLength <= RecorderCaptureBufferV2.MAX_TRANSPORT_CHUNK_BYTES)
                        eventToDispatch?.let { callbacks.dispatch(it) }
                    }
                }
            }
        } catch (error: Throwable) {
            owned.telemetry.readException(error.javaClass.name)
            // Only the first failure per reader reports; later failing frames still record the
            // exception class in telemetry but stay silent.
            if (worker.processingFailureReported.compareAndSet(false, true)) {
                worker.revoked.set(true)
                callbacks.telemetry(owned.snapshot())
                callbacks.incident(
                    "pcm-processing",
                    error.javaClass.simpleName.take(80)
                )
                if (!captureStopping.get()) {
                    callbacks.dispatch(
                        RecorderCommandV2.ReaderFailed(
                            lease = worker.lease,
                            message = "native PCM processing failed"
                        )
                    )
                }
            }
        }
    }

    // Reports one failed platform observation as a diagnostic carrying api, error class and result
    // code, and as an incident named observation:errorClass:resultCode; the api text is cut to 80
    // characters.
    private fun emitObservationIncident(
        observation: String,
        failure: RecorderObservationV2.ObservationFailed
    ) {
        callbacks.diagnostic(
            "native_capture_observation",
            mapOf(
                "observation" to
                    NativeVoiceDiagnosticValueV2.Text(observation),
                "state" to
                    NativeVoiceDiagnosticValueV2.Text("OBSERVATION_FAILED"),
                "api" to
                    NativeVoiceDiagnosticValueV2.Text(failure.api.take(80)),
                "errorClass" to
                    NativeVoiceDiagnosticValueV2.Text(failure.errorClass),
                "resultCode" to
                    NativeVoiceDiagnosticValueV2.Text(failure.resultCode)
            )
        )
        callbacks.incident(
            stage = "observation",
            message = "$observation:${failure.errorClass}:${failure.resultCode}"
        )
    }

    // Classifies how a reader ended and dispatches the matching command. The label checks recovery
    // handoff first, then processing failure, then revocation, then whether error text exists.
    // ReaderTerminated or ReaderFailed is dispatched only when neither recovery nor a processing
    // failure owns the outcome, because rotation, stall recovery and processRead dispatch their
    // own commands.
    private fun reportReaderTerminal(worker: Reader, terminal: String?) {
        val owned = worker.resource
        val generation = worker.lease.readGeneration
        val result = when {
            worker.recovering.get() -> "RECOVERY_HANDOFF"
            worker.processingFailureReported.get() -> "PROCESSING_FAILED"
            worker.revoked.get() -> "REVOKED"
            terminal == null -> "COMPLETED"
            else -> "READ_FAILED"
        }
        // Characters other than letters, digits, dot and underscore become underscores, so a class
        // name such as a$b is reported as a_b, capped at 160 characters.
        val exceptionClass = owned.snapshot().readExceptionClass
            ?.replace(Regex("[^A-Za-z0-9._]"), "_")
            ?.take(160)
        callbacks.diagnostic(
            "native_capture_reader_exit",
            mapOf(
                "readGeneration" to
                    NativeVoiceDiagnosticValueV2.Integer(generation),
                "result" to NativeVoiceDiagnosticValueV2.Text(result),
                "exceptionClass" to
                    (exceptionClass?.let {
                        NativeVoiceDiagnosticValueV2.Text(it)
                    } ?: NativeVoiceDiagnosticValueV2.Missing)
            )
        )
        if (
            !worker.recovering.get() &&
            !worker.processingFailureReported.get()
        ) {
            if (terminal == null) {
                callbacks.dispatch(RecorderCommandV2.ReaderTerminated(worker.lease))
            } else {
                callbacks.dispatch(
                    RecorderCommandV2.ReaderFailed(worker.lease, terminal)
                )
            }
        }
    }

    // Returns true while the source is being rotated away, so the monitor frame is not forwarded.
    private fun evaluatePremarkSourceHealth(
        worker: Reader,
        sample: RecorderMonitorFrameV2,
        chunkSize: Int
    ): Boolean {
        // The probe applies only under health supervision, before the boundary is marked, outside
        // a stop, and only while a mark is parked for this reader; without a parked mark nothing
        // accumulates.
        if (!sourceHealthPolicy.enabled ||
            worker.resource.boundary.isTurnMarked() ||
            captureStopping.get()
        ) return false
        val pending = synchronized(physicalLock) {
            pendingTurnMark?.takeIf {
                reader === worker && resource === worker.resource
            }
        } ?: return false
        // Frames processed before the mark was parked are ignored, so the probe measures only
        // audio that arrived after the request.
        if (sample.monitorSeq < pending.probeStartMonitorSeq) {
            return false
        }
        val sourceSilenced = sample.clientSilenced == true
        // Milliseconds of audio in this frame, at least 1: 3 200 bytes at 16 000 Hz, one channel
        // and 2 frame bytes gives 3 200 × 1 000 / 32 000 = 100 ms.
        val frameDuration = (
            sample.audioByteLength * 1_000L
            / (
                format.sampleRateHz.toLong() *
                    format.channelCount *
                    format.frameBytes
                )
            ).coerceAtLeast(1L)
        // Total probed time since resetPremarkProbe; it grows for every counted frame, live or
        // not.
        val observedArrivedMs =
            worker.premarkObservedMs.addAndGet(frameDuration)
        val distinctFingerprints =
            worker.observePremarkFingerprint(sample.signalFingerprint64)
        // A frame proves the source when audio is nonzero, it has at least 4 sample transitions,
        // at least 3 distinct fingerprints have been seen and at least 250 ms have been probed.
        // With 100 ms frames the earliest is the third counted frame: 300 ms and three
        // fingerprints.
        val live = sample.rawPeakInt16 > 0 &&
            sample.sampleTransitionCount >= MIN_PREMARK_SAMPLE_TRANSITIONS &&
            distinctFingerprints >= MIN_PREMARK_UNIQUE_FRAMES &&
            observedArrivedMs >= MIN_PREMARK_HEALTH_MS
        // A client-silenced frame sets the run straight to the threshold and condemns the source
        // on that frame; a live frame resets the run and returns, and any other frame adds its
        // duration.
        val zeroMs = if (sourceSilenced) {
            sourceHealthPolicy.preMarkZeroSignalMs
        } else if (live) {
            worker.consecutivePremarkZeroMs.set(0L)
            // Only the first live frame after validation was cleared announces health; later live
            // frames skip the reports but still try to complete a parked mark.
            if (sourceHealthValidated.compareAndSet(false, true)) {
                worker.resource.telemetry.sourceHealth("HEALTHY")
                callbacks.telemetry(worker.resource.snapshot())
                callbacks.sourceHealthValidated(openTelemetry(worker.resource))
                callbacks.diagnostic(
                    "native_source_health_result",
                    mapOf(
                        "sourcePlanIndex" to
                            NativeVoiceDiagnosticValueV2.Integer(
                                worker.resource.sourcePlanIndex.toLong()
                            ),
                        "sourceAttemptOrdinal" to
                            NativeVoiceDiagnosticValueV2.Integer(
                                worker.resource.sourceAttemptOrdinal.toLong()
                            ),
                        "requestedSource" to
                            NativeVoiceDiagnosticValueV2.Integer(
                                worker.resource.sourcePlanEntry.source.toLong()
                            ),
                        "actualSource" to
                            NativeVoiceDiagnosticValueV2.Integer(
                                worker.resource.snapshot().actualSource.toLong()
                            ),
                        "result" to
                            NativeVoiceDiagnosticValueV2.Text("HEALTHY"),
                        "zeroSignalMs" to
                            NativeVoiceDiagnosticValueV2.Integer(0L),
                        "rawPeakInt16" to
                            NativeVoiceDiagnosticValueV2.Integer(
                                sample.rawPeakInt16.toLong()
                            ),
                        "clientSilenced" to
                            NativeVoiceDiagnosticValueV2.Flag(false),
                        "appliedGain1000" to
                            NativeVoiceDiagnosticValueV2.Integer(
                                worker.resource.sourcePlanEntry.gain1000.toLong()
                            )
                    )
                )
                callbacks.incident(
                    "source-health",
                    "healthy:source=${worker.resource.sourcePlanEntry.source}" +
                        ":attempt=${worker.resource.sourceAttemptOrdinal}"
                )
            }
            completePendingTurnMark(worker)
            return false
        } else {
            worker.consecutivePremarkZeroMs.addAndGet(frameDuration)
        }
        // Example: with preMarkZeroSignalMs 1 000 and 100 ms frames, ten consecutive non-live
        // frames reach the threshold.
        if (zeroMs < sourceHealthPolicy.preMarkZeroSignalMs) return false
        // Both flags must flip here: the first stops repeated condemnations of this reader from
        // starting more rotations, the second claims the reader against the stall watchdog, which
        // uses the same flag. Losing either one only withholds the frame.
        if (!worker.sourceHealthRotating.compareAndSet(false, true)) {
            return true
        }
        if (!worker.recovering.compareAndSet(false, true)) return true
        // Validation goes to false so a mark stays parked until the replacement source proves
        // itself, and revoking ends this reader's loop.
        sourceHealthValidated.set(false)
        worker.revoked.set(true)
        // Silencing is named first; a frame whose samples are all zero is DIGITAL_ZERO; anything
        // else that failed the live test is FROZEN_SIGNAL.
        val reason = when {
            sourceSilenced -> "CLIENT_SILENCED"
            sample.zeroRatio1000 == 1_000 -> "DIGITAL_ZERO"
            else -> "FROZEN_SIGNAL"
        }
        worker.resource.telemetry.sourceHealth(reason)
        callbacks.telemetry(worker.resource.snapshot())
        callbacks.diagnostic(
            "native_source_health_result",
            mapOf(
                "sourcePlanIndex" to
                    NativeVoiceDiagnosticValueV2.Integer(
                        worker.resource.sourcePlanIndex.toLong()
                    ),
                "sourceAttemptOrdinal" to
                    NativeVoiceDiagnosticValueV2.Integer(
                        worker.resource.sourceAttemptOrdinal.toLong()
                    ),
                "requestedSource" to
                    NativeVoiceDiagnosticValueV2.Integer(
                        worker.resource.sourcePlanEntry.source.toLong()
                    ),
                "actualSource" to
                    NativeVoiceDiagnosticValueV2.Integer(
                        worker.resource.snapshot().actualSource.toLong()
                    ),
                "result" to NativeVoiceDiagnosticValueV2.Text(reason),
                "zeroSignalMs" to
                    NativeVoiceDiagnosticValueV2.Integer(zeroMs),
                "rawPeakInt16" to
                    NativeVoiceDiagnosticValueV2.Integer(
                        sample.rawPeakInt16.toLong()
                    ),
                "clientSilenced" to
                    NativeVoiceDiagnosticValueV2.Flag(sourceSilenced),
                "appliedGain1000" to
                    NativeVoiceDiagnosticValueV2.Integer(
                        worker.resource.sourcePlanEntry.gain1000.toLong()
                    )
            )
        )
        callbacks.incident(
            "source-health",
            "unhealthy:source=${worker.resource.sourcePlanEntry.source}" +
                ":reason=$reason:ms=$zeroMs"
        )
        // Rotation runs on its own thread because it drains this reader's processing queue, and
        // this code runs on that queue's worker, which would wait on itself.
        Thread(
            { rotatePremarkSource(worker, chunkSize) },
            "pririnix-recorder-v2-source-health-${worker.lease.readGeneration}"
        ).apply {
            isDaemon = true
            start()
        }
        return true
    }

    // Combines the resource's runtime snapshot with its plan entry and the adapter's format
    // settings into the form sent with RecorderOpened, sourceHealthValidated and
    // sourceHealthReopened.
    private fun openTelemetry(owned: Resource): RecorderOpenTelemetryV2 {
        val current = owned.snapshot()
        return RecorderOpenTelemetryV2(
            actualSource = current.actualSource,
            route = current.route,
            audioSessionId = current.audioSessionId,
            sampleRateHz = current.sampleRateHz,
            minBufferSizeBytes = current.minBufferSizeBytes,
            bufferSizeBytes = current.bufferSizeBytes,
            initializationState = current.initializationState,
            recordingState = current.recordingState,
            routeDeviceType = current.routeDeviceType,
            selectedRequestedSource = owned.sourcePlanEntry.source,
            appliedGain1000 = owned.sourcePlanEntry.gain1000,
            channelCount = format.channelCount,
            frameBytes = format.frameBytes,
            encoding = format.encoding,
            readChunkMs = readChunkMs,
            clientSilencedObservationState =
                current.clientSilencedObservationState,
            clientSilencedObservationApi =
                current.clientSilencedObservationApi,
            clientSilencedObservationReason =
                current.clientSilencedObservationReason,
            clientSilencedObservationErrorClass =
                current.clientSilencedObservationErrorClass,
            clientSilencedObservationResultCode =
                current.clientSilencedObservationResultCode,
            clientSilencedObservedAtMonotonicMs =
                current.clientSilencedObservedAtMonotonicMs,
            routeObservationState =
                current.routeObservationState,
            routeObservationApi =
                current.routeObservationApi,
            routeObservationReason =
                current.routeObservationReason,
            routeObservationErrorClass =
                current.routeObservationErrorClass,
            routeObservationResultCode =
                current.routeObservationResultCode,
            routeObservedAtMonotonicMs =
                current.routeObservedAtMonotonicMs,
            sourcePlanIndex = owned.sourcePlanIndex,
            sourceAttemptOrdinal = owned.sourceAttemptOrdinal,
            appliedMinVoicedMs = minVoicedMs
        )
    }

    // Retires a condemned source and tries later plan entries in order, installing the first that
    // opens with consistent telemetry as a fresh resource with new buffer, boundary, processing
    // queue and reader under the same lease and recorderId. The old device must be confirmed
    // stopped, its reader thread gone, its queue drained and closed and its release confirmed
    // before any candidate opens; otherwise ReaderFailed is dispatched. It returns quietly if the
    // reader was superseded, a stop began or the boundary became marked, and dispatches
    // ReaderFailed when candidates run out.
    private fun rotatePremarkSource(awaitingReader: Reader, chunkBytes: Int) {
        val owned = awaitingReader.resource
        owned.stopControl.request(owned.device, callbacks)
        val physicallyStopped = owned.stopControl.await(maxStopWaitMs)
        val thread = awaitingReader.thread
        // The join is skipped when called from the reader thread itself.
        if (thread != null && thread !== Thread.currentThread() && thread.isAlive) {
            try {
                thread.join(maxStopWaitMs)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // The queue is only closed once it has drained.
        val drainedAndClosed = owned.processing.drain(PROCESSING_DRAIN_CAP_MS) && owned.processing.closeAndJoin(PROCESSING_CLOSE_CAP_MS)
        val stillVisibleAlive = thread?.isAlive == true
        if (!physicallyStopped || stillVisibleAlive || !drainedAndClosed) {
            callbacks.incident("source-health", "rotation_failed:unsafe_old_reader")
            callbacks.dispatch(
                RecorderCommandV2.ReaderFailed(
                    awaitingReader.lease,
                    "pre-mark source rotation could not retire old recorder safely",
                )
            )
            return
        }
        owned.releaseControl.request(owned.device, callbacks)
        if (!owned.releaseControl.awaitConfirmed(maxStopWaitMs)) {
            callbacks.incident("source-health", "rotation_failed:release_unconfirmed")
            callbacks.dispatch(
                RecorderCommandV2.ReaderFailed(
                    awaitingReader.lease,
                    "pre-mark source rotation could not confirm recorder release",
                )
            )
            return
        }

        // Without a plan the only candidate is the current entry, so the loop below has nothing to
        // try and exhaustion is reported.
        val candidates = sourcePlan.takeIf(List<RecorderSourcePlanEntryV2>::isNotEmpty)
            ?: listOf(owned.sourcePlanEntry)
        val maxAttempts = minOf(sourceHealthPolicy.maxSourceAttempts, candidates.size)
        val minimumBufferBytes = maxOf(chunkBytes * 2, format.sampleRateHz * format.frameBytes)
        // Example: a three-entry plan with maxSourceAttempts 3 and the current source at index 0
        // tries indices 1 and 2, with attempt ordinals 2 and 3.
        for (nextIndex in owned.sourcePlanIndex + 1 until maxAttempts) {
            // Checked before every candidate so a stop or a mark during a slow open ends rotation.
            val stillCurrent = synchronized(physicalLock) {
                resource === owned && reader === awaitingReader &&
                    !captureStopping.get() && !owned.boundary.isTurnMarked()
            }
            if (!stillCurrent) return
            val candidate = candidates[nextIndex]
            val sourceAttempt = nextIndex + 1
            callbacks.incident(
                "source-health",
                "rotation_attempt:source=${candidate.source}:attempt=$sourceAttempt",
            )
            callbacks.diagnostic(
                "native_source_health_result",
                mapOf(
                    "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(nextIndex.toLong()),
                    "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(sourceAttempt.toLong()),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(candidate.source.toLong()),
                    "result" to NativeVoiceDiagnosticValueV2.Text("ROTATION_ATTEMPT"),
                    "appliedGain1000" to NativeVoiceDiagnosticValueV2.Integer(candidate.gain1000.toLong()),
                ),
            )
            val device = runCatching {
                deviceFactory.open(candidate.source, format, minimumBufferBytes)
            }.getOrNull() ?: continue
            val observation = runCatching {
                device.routeObservation()
            }.getOrElse { RecorderObservationV2.failed("AudioRecord.getRoutedDevice", it) }
            val routeType = (observation as? RecorderObservationV2.Observed)
                ?.value
                ?.routeDeviceType
                ?: "UNREPORTED"
            val actualSource = runCatching { device.actualSource }.getOrDefault(-1)
            val sourceKey = runCatching {
                RecorderCalibrationSourceKeyV2.of(actualSource, routeType)
            }.getOrNull()
            // A candidate is released and skipped when no key can be built or its rate, session or
            // source is out of bounds.
            if (sourceKey == null || device.sampleRateHz != format.sampleRateHz ||
                device.audioSessionId < 0 || actualSource !in 0..10
            ) {
                runCatching { device.release() }
                continue
            }
            val calibrationKey = calibrationSourceKey
            // Calibration is judged against the new source key, so moving to a differently keyed
            // source falls back to default thresholds.
            val status = when {
                calibrationKey == null -> "NOT_PROVIDED"
                calibrationKey == sourceKey -> "MATCHED"
                else -> "CALIBRATION_KEY_MISMATCH"
            }
            val peakFloor = if (status == "MATCHED") calibratedPeakFloor else RecorderCaptureBufferV2.DEFAULT_PEAK_FLOOR
            val noisePeakP75 = if (status == "MATCHED") {
                calibratedNoisePeakP75
            } else {
                RecorderCaptureBufferV2.DEFAULT_NOISE_PEAK_P75
            }
            val buffer = RecorderCaptureBufferV2(
                format = format,
                initialCursor = initialCursor,
                calibratedPeakFloor = peakFloor,
                calibratedNoisePeakP75 = noisePeakP75,
                transportChunkBytes = transportChunkBytes,
                gain1000 = candidate.gain1000,
                minVoicedMs = minVoicedMs,
            )
            // The new boundary starts unmarked, so its reads are monitor frames that run the
            // health probe again on a fresh Reader with zeroed counters.
            val boundary = RecorderCaptureBoundaryV2(format, buffer, false)
            val telemetry = TelemetryState(
                request = owned.request,
                selectedRequestedSource = candidate.source,
                recorderId = owned.recorderId,
                nativeCaptureGeneration = nativeCaptureGeneration,
                device = device,
                calibrationSourceKey = sourceKey,
                calibrationStatus = status,
                format = format,
                readChunkMs = readChunkMs,
                appliedGain1000 = candidate.gain1000,
                openedAtMs = clock.nowMs(),
                sourcePlanIndex = nextIndex,
                sourceAttemptOrdinal = sourceAttempt,
                initialSourceHealthStatus = "PROBING",
                initialRouteObservation = observation,
            )
            // The reader start time is recorded before the device is started.
            telemetry.readerStarted(clock.nowMs())
            val newResource = Resource(
                recorderId = owned.recorderId,
                request = owned.request,
                device = device,
                buffer = buffer,
                boundary = boundary,
                sourcePlanEntry = candidate,
                sourcePlanIndex = nextIndex,
                sourceAttemptOrdinal = sourceAttempt,
                telemetry = telemetry,
                processing = AudioProcessingQueue(chunkBytes),
            )
            val nextReader = Reader(
                lease = awaitingReader.lease,
                resource = newResource,
                startedAtMs = clock.nowMs(),
            )
            beforeInternalPhysicalStartForTest?.invoke()
            val started = runCatching {
                // The swap repeats the currency checks under the lock inside
                // runInternalTransitionIfAuthorized, and device.start runs under the lock as well,
                // so no other thread sees the new resource before its device is started.
                callbacks.runInternalTransitionIfAuthorized {
                    synchronized(physicalLock) {
                        if (resource !== owned || reader !== awaitingReader ||
                            captureStopping.get() || owned.boundary.isTurnMarked()
                        ) {
                            return@synchronized false
                        }
                        // Start the new device and install it only while the old reader is still current.
                        device.start()
                        captureBuffer = buffer
                        captureBoundary = boundary
                        captureSourceKey = sourceKey
                        resource = newResource
                        reader = nextReader
                        true
                    }
                }
            }.getOrElse { throwable ->
                callbacks.incident(
                    "source-health-start",
                    throwable.message ?: throwable.javaClass.simpleName,
                )
                false
            }
            // When refused or failed, the candidate is stopped, released and its new queue closed,
            // and no further candidates are tried.
            if (!started) {
                runCatching { device.stop() }
                runCatching { device.release() }
                newResource.processing.closeAndJoin(PROCESSING_CLOSE_CAP_MS)
                return
            }
            callbacks.sourceHealthReopened(openTelemetry(newResource))
            callbacks.telemetry(telemetry.snapshot())
            // The new reader keeps the old lease, so commands keep naming the same read
            // generation; the thread name adds the attempt ordinal.
            val thread = Thread(
                { readLoop(nextReader, chunkBytes) },
                "pririnix-recorder-v2-${awaitingReader.lease.readGeneration}-source-$sourceAttempt",
            )
            nextReader.thread = thread
            thread.start()
            startRecoveryWatchdog(nextReader, chunkBytes)
            callbacks.incident(
                "source-health",
                "rotated:source=${candidate.source}:attempt=$sourceAttempt",
            )
            callbacks.diagnostic(
                "native_source_health_result",
                mapOf(
                    "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(nextIndex.toLong()),
                    "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(sourceAttempt.toLong()),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(candidate.source.toLong()),
                    "actualSource" to NativeVoiceDiagnosticValueV2.Integer(actualSource.toLong()),
                    "result" to NativeVoiceDiagnosticValueV2.Text("ROTATED"),
                    "appliedGain1000" to NativeVoiceDiagnosticValueV2.Integer(candidate.gain1000.toLong()),
                ),
            )
            return
        }
        callbacks.incident("source-health", "exhausted:attempts=$maxAttempts")
        callbacks.diagnostic(
            "native_source_health_result",
            mapOf(
                "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(owned.sourcePlanIndex.toLong()),
                "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(maxAttempts.toLong()),
                "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(owned.sourcePlanEntry.source.toLong()),
                "actualSource" to NativeVoiceDiagnosticValueV2.Integer(owned.snapshot().actualSource.toLong()),
                "result" to NativeVoiceDiagnosticValueV2.Text("EXHAUSTED"),
                "appliedGain1000" to NativeVoiceDiagnosticValueV2.Integer(owned.sourcePlanEntry.gain1000.toLong()),
            ),
        )
        callbacks.dispatch(
            RecorderCommandV2.ReaderFailed(
                awaitingReader.lease,
                "pre-mark source health candidates exhausted",
            )
        )
    }

    // Starts a daemon thread that watches one reader for stalls when recovery is enabled. It polls
    // at a quarter of stallMs clamped to 50–250 ms and exits once the reader is revoked, replaced
    // or a stop begins. When the time since the last positive read reaches stallMs it claims the
    // reader through the recovering flag and runs recoverStalledReader on this same thread.
    private fun startRecoveryWatchdog(worker: Reader, chunkBytes: Int) {
        if (!recoveryPolicy.enabled) return
        Thread(
            {
                // Examples: stallMs 2 000 gives min(250, max(50, 500)) = 250 ms; stallMs 100 gives
                // min(250, max(50, 25)) = 50 ms.
                val pollMs = minOf(250L, maxOf(50L, recoveryPolicy.stallMs / 4L))
                while (!worker.revoked.get()) {
                    try {
                        Thread.sleep(pollMs)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return@Thread
                    }
                    if (worker.revoked.get()) return@Thread
                    val stillCurrent = synchronized(physicalLock) {
                        reader === worker && resource === worker.resource &&
                            !captureStopping.get()
                    }
                    if (!stillCurrent) return@Thread
                    // lastPositiveReadAtMs starts at the reader's start time, so a reader that
                    // never returns data stalls stallMs after it started.
                    val gapMs = clock.nowMs() - worker.lastPositiveReadAtMs.get()
                    if (gapMs >= recoveryPolicy.stallMs) {
                        // If the health probe already claimed the reader, the watchdog steps
                        // aside.
                        if (!worker.recovering.compareAndSet(false, true)) return@Thread
                        callbacks.diagnostic(
                            "native_capture_stall",
                            mapOf(
                                "gapMs" to NativeVoiceDiagnosticValueV2.Integer(gapMs),
                                "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(
                                    worker.lease.readGeneration
                                ),
                                "result" to NativeVoiceDiagnosticValueV2.Text("DETECTED"),
                            ),
                        )
                        recoverStalledReader(worker, chunkBytes, gapMs)
                        return@Thread
                    }
                }
            },
            "pririnix-recorder-v2-watchdog-${worker.lease.readGeneration}",
        ).apply {
            isDaemon = true
            start()
        }
    }

    // Replaces a stalled device for the same source while keeping capture continuous. The old
    // reader is revoked, the device stopped, the thread joined and the processing queue drained
    // but left open, because the replacement reuses the same buffer, boundary and queue. After a
    // confirmed release it reopens the plan entry within the shared attempt budget, retryMs apart,
    // accepting a device only if rate, session, source and calibration key match the frozen
    // values; the first one installed gets a new reader thread and watchdog.
    private fun recoverStalledReader(worker: Reader, chunkBytes: Int, observedGapMs: Long) {
        val owned = worker.resource
        worker.revoked.set(true)
        owned.telemetry.recovery(0, "STALL_DETECTED", null)
        val detectedSnapshot = owned.snapshot()
        callbacks.telemetry(detectedSnapshot)
        callbacks.incident(
            "read-stall",
            "detected:generation=$nativeCaptureGeneration:gapMs=$observedGapMs",
        )
        owned.stopControl.request(owned.device, callbacks)
        val stopConfirmed = owned.stopControl.await(maxStopWaitMs)
        val oldThread = worker.thread
        if (
            oldThread !== null &&
            oldThread !== Thread.currentThread() &&
            oldThread.isAlive
        ) {
            try {
                oldThread.join(maxStopWaitMs)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // The processing queue is drained even when the old reader could not be stopped.
        val drained = owned.processing.drain(PROCESSING_DRAIN_CAP_MS)
        if (
            !stopConfirmed ||
            oldThread?.isAlive == true ||
            !drained
        ) {
            owned.telemetry.recovery(0, "UNSAFE_OLD_READER", null)
            callbacks.telemetry(owned.snapshot())
            callbacks.incident(
                "read-recovery",
                "failed:unsafe_old_reader:stop=$stopConfirmed:release=NOT_ATTEMPTED:threadAlive=${oldThread?.isAlive == true}",
            )
            callbacks.dispatch(
                RecorderCommandV2.ReaderFailed(
                    worker.lease,
                    "read stall recovery could not retire old recorder safely",
                ),
            )
            callbacks.diagnostic(
                eventName = "native_capture_recovery_result",
                fields = mapOf(
                    "attempt" to NativeVoiceDiagnosticValueV2.Integer(0L),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(
                        owned.sourcePlanEntry.source.toLong()
                    ),
                    "actualSource" to NativeVoiceDiagnosticValueV2.Integer(
                        owned.snapshot().actualSource.toLong()
                    ),
                    "result" to NativeVoiceDiagnosticValueV2.Text("UNSAFE_OLD_READER"),
                    "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(worker.lease.readGeneration),
                ),
            )
            return
        }
        // Release of the old device must be confirmed before a new one is opened for the same
        // source.
        owned.releaseControl.request(owned.device, callbacks)
        val releaseConfirmed = owned.releaseControl.awaitConfirmed(maxStopWaitMs)
        if (!releaseConfirmed) {
            owned.telemetry.recovery(0, "RELEASE_UNCONFIRMED", null)
            callbacks.telemetry(owned.snapshot())
            callbacks.incident("read-recovery", "failed:release_unconfirmed")
            callbacks.dispatch(
                RecorderCommandV2.ReaderFailed(
                    worker.lease,
                    "read stall recovery could not confirm recorder release",
                ),
            )
            return
        }
        // The attempt count lives on the adapter, so a later stall has only the attempts earlier
        // recoveries left.
        while (
            !captureStopping.get() &&
            recoveryAttempts.get() < recoveryPolicy.maxAttempts
        ) {
            val attempt = recoveryAttempts.incrementAndGet()
            callbacks.incident(
                "read-recovery",
                "attempt:$attempt:generation=$nativeCaptureGeneration",
            )
            callbacks.diagnostic(
                eventName = "native_capture_recovery_attempt",
                fields = mapOf(
                    "attempt" to NativeVoiceDiagnosticValueV2.Integer(attempt.toLong()),
                    "backoffMs" to NativeVoiceDiagnosticValueV2.Integer(recoveryPolicy.retryMs),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(owned.sourcePlanEntry.source.toLong()),
                    "actualSource" to NativeVoiceDiagnosticValueV2.Integer(
                        owned.snapshot().actualSource.toLong()
                    ),
                    "result" to NativeVoiceDiagnosticValueV2.Text("ATTEMPT"),
                ),
            )
            owned.telemetry.recovery(attempt, "ATTEMPT", recoveryPolicy.retryMs)
            callbacks.telemetry(owned.snapshot())
            val opened = try {
                deviceFactory.open(
                    owned.sourcePlanEntry.source,
                    format,
                    maxOf(chunkBytes * 2, format.sampleRateHz * format.frameBytes),
                )
            } catch (error: Throwable) {
                callbacks.incident("read-recovery-open", error.message ?: error::class.java.simpleName)
                null
            }
            if (opened !== null) {
                val routedObservation = try {
                    opened.routeObservation()
                } catch (error: Throwable) {
                    RecorderObservationV2.failed("AudioRecord.getRoutedDevice", error)
                }
                val routeDeviceType = (routedObservation as? RecorderObservationV2.Observed)
                    ?.value
                    ?.routeDeviceType
                val actualSource = try {
                    opened.actualSource
                } catch (_: Throwable) {
                    -1
                }
                val expectedTelemetry = owned.snapshot()
                // When the reopened device reports no route type but the same source, the previous
                // key counts as matching; otherwise a key is built from the new facts, and a null
                // route type throws and yields null here.
                val observedCalibrationKey = try {
                    if (routeDeviceType === null && actualSource == expectedTelemetry.actualSource) {
                        expectedTelemetry.calibrationSourceKey
                    } else {
                        RecorderCalibrationSourceKeyV2.of(
                            actualSource,
                            checkNotNull(routeDeviceType),
                        )
                    }
                } catch (_: Throwable) {
                    null
                }
                if (
                    opened.sampleRateHz != format.sampleRateHz ||
                    opened.audioSessionId < 0 ||
                    actualSource !in 0..10 ||
                    observedCalibrationKey != expectedTelemetry.calibrationSourceKey
                ) {
                    callbacks.incident("read-recovery-open", "reopened recorder telemetry mismatch")
                    runCatching { opened.stop() }
                    runCatching { opened.release() }
                } else {
                    // The new telemetry keeps the plan position and current health status and
                    // labels calibration RECOVERY_MATCHED.
                    val newTelemetry = TelemetryState(
                        owned.request,
                        owned.sourcePlanEntry.source,
                        owned.recorderId,
                        nativeCaptureGeneration,
                        opened,
                        checkNotNull(observedCalibrationKey),
                        "RECOVERY_MATCHED",
                        format,
                        readChunkMs,
                        owned.sourcePlanEntry.gain1000,
                        clock.nowMs(),
                        owned.sourcePlanIndex,
                        owned.sourceAttemptOrdinal,
                        owned.snapshot().sourceHealthStatus,
                        routedObservation,
                    )
                    newTelemetry.readerStarted(clock.nowMs())
                    newTelemetry.recovery(attempt, "RECOVERED", null)
                    // Same recorderId, buffer, boundary and processing queue as before; the device
                    // and telemetry are new, and Resource builds fresh start, stop and release
                    // controls by default.
                    val replacement = Resource(
                        recorderId = owned.recorderId,
                        request = owned.request,
                        device = opened,
                        buffer = owned.buffer,
                        boundary = owned.boundary,
                        sourcePlanEntry = owned.sourcePlanEntry,
                        sourcePlanIndex = owned.sourcePlanIndex,
                        sourceAttemptOrdinal = owned.sourceAttemptOrdinal,
                        telemetry = newTelemetry,
                        processing = owned.processing,
                    )
                    val replacementReader = Reader(
                        worker.lease,
                        replacement,
                        clock.nowMs(),
                    )
                    beforeInternalPhysicalStartForTest?.invoke()
                    // Installed only if the stalled reader is still current and no stop began;
                    // device.start runs under the lock as in rotation.
                    val installed = try {
                        callbacks.runInternalTransitionIfAuthorized {
                            // Only take over if the stalled reader still owns the capture.
                            synchronized(physicalLock) {
                                if (
                                    resource !== owned ||
                                    reader !== worker ||
                                    captureStopping.get()
                                ) {
                                    return@synchronized false
                                }
                                opened.start()
                                resource = replacement
                                reader = replacementReader
                                true
                            }
                        }
                    } catch (error: Throwable) {
                        callbacks.incident("read-recovery-start", error.message ?: error::class.java.simpleName)
                        false
                    }
                    if (installed) {
                        val thread = Thread(
                            { readLoop(replacementReader, chunkBytes) },
                            "pririnix-recorder-v2-${worker.lease.readGeneration}-recovery-$attempt",
                        )
                        replacementReader.thread = thread
                        thread.start()
                        startRecoveryWatchdog(replacementReader, chunkBytes)
                        callbacks.telemetry(newTelemetry.snapshot())
                        callbacks.incident(
                            "read-recovery",
                            "recovered:$attempt:generation=$nativeCaptureGeneration",
                        )
                        callbacks.diagnostic(
                            eventName = "native_capture_recovery_result",
                            fields = mapOf(
                                "attempt" to NativeVoiceDiagnosticValueV2.Integer(attempt.toLong()),
                                "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(
                                    owned.sourcePlanEntry.source.toLong()
                                ),
                                "actualSource" to NativeVoiceDiagnosticValueV2.Integer(actualSource.toLong()),
                                "result" to NativeVoiceDiagnosticValueV2.Text("RECOVERED"),
                                "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(
                                    worker.lease.readGeneration
                                ),
                            ),
                        )
                        return
                    }
                    // A reopened device that was not installed is stopped and released before the
                    // next attempt.
                    runCatching { opened.stop() }
                    runCatching { opened.release() }
                }
            }
            // No backoff after the last attempt or once a stop has begun; the loop condition then
            // ends the loop.
            if (attempt >= recoveryPolicy.maxAttempts || captureStopping.get()) continue
            try {
                Thread.sleep(recoveryPolicy.retryMs)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
        // A stop takes over reporting, so exhaustion is announced only when no stop is in
        // progress; an interrupted backoff also arrives here.
        if (!captureStopping.get()) {
            owned.telemetry.recovery(recoveryAttempts.get(), "EXHAUSTED", null)
            callbacks.telemetry(owned.snapshot())
            callbacks.incident(
                "read-recovery",
                "exhausted:${recoveryAttempts.get()}:generation=$nativeCaptureGeneration",
            )
            callbacks.dispatch(
                RecorderCommandV2.ReaderFailed(
                    worker.lease,
                    "read stall recovery attempt budget exhausted",
                ),
            )
            callbacks.diagnostic(
                eventName = "native_capture_recovery_result",
                fields = mapOf(
                    "attempt" to NativeVoiceDiagnosticValueV2.Integer(recoveryAttempts.get().toLong()),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(
                        owned.sourcePlanEntry.source.toLong()
                    ),
                    "actualSource" to NativeVoiceDiagnosticValueV2.Integer(
                        owned.snapshot().actualSource.toLong()
                    ),
                    "result" to NativeVoiceDiagnosticValueV2.Text("EXHAUSTED"),
                    "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(worker.lease.readGeneration),
                ),
            )
        }
    }

    // Hands the head of the buffer's delivery queue to emitFrame for the lease's current reader,
    // then acknowledges it by audio sequence. Nothing is acknowledged here when emitFrame throws,
    // and because the permit is already committed that case is reported as timed out rather than
    // failed.
    private fun deliver(
        frame: RecorderFrameV2,
        permit: RecorderEffectPermitV2,
    ): RecorderEffectRunResultV2 {
        val active = synchronized(physicalLock) {
            reader?.takeIf { current -> current.lease == frame.readerLease }?.resource
        } ?: return RecorderEffectRunResultV2.failed("stale frame resource")
        val bufferedPeek = active.buffer.peekDelivery()
            ?: return RecorderEffectRunResultV2.failed("frame callback has no immutable PCM")
        if (!permit.tryCommit()) {
            return RecorderEffectRunResultV2.failed("frame permit revoked")
        }
        return try {
            callbacks.emitFrame(bufferedPeek)
            active.buffer.acknowledgeDelivery(bufferedPeek.audioSeq)
            RecorderEffectRunResultV2.COMPLETED
        } catch (error: Throwable) {
            RecorderEffectRunResultV2.timedOut(error.message ?: "frame delivery failed after commit")
        }
    }

    // Begins stopping the exact resource and, when a lease is given, the exact reader. Under the
    // lock it sets captureStopping, revokes the reader, drops a parked mark and clears held
    // frames; the dropped mark is failed as TURN_MARK_REVOKED after the lock. A finalizer thread
    // then does the blocking work, started at most once per resource, so a repeated stop returns
    // STARTED without a second finalizer.
    private fun stopAndDrain(
        operation: RecorderStopOperationV2,
        permit: RecorderEffectPermitV2,
        deadlineAtMs: Long,
    ): RecorderEffectRunResultV2 {
        // The stop must carry the same minVoicedMs this adapter was built with.
        if (operation.context.minVoicedMs != minVoicedMs) {
            return RecorderEffectRunResultV2.failed("stop minVoicedMs does not match frozen native owner")
        }

        val owned: Pair<Resource, Reader?>
        val cancelledMark: RecorderTurnMarkRequestV2?
        synchronized(physicalLock) {
            val candidate = resource?.takeIf { it.recorderId == operation.recorderId }
            // With no lease in the operation, whatever reader is installed, or none, is taken.
            val readerCandidate = reader?.takeIf {
                operation.readerLease == null || it.lease == operation.readerLease
            }
            if (candidate == null || (operation.readerLease != null && readerCandidate == null)) {
                cancelledMark = null
                return RecorderEffectRunResultV2.failed("stop operation does not own exact resource")
            }
            captureStopping.set(true)
            readerCandidate?.revoked?.set(true)
            cancelledMark = pendingTurnMark?.request
            pendingTurnMark = null
            preActivationFrames.clear()
            preActivationTransportDispatchCount = 0
            owned = Pair(candidate, readerCandidate)
        }
        val (resource, reader) = owned
        cancelledMark?.let {
            callbacks.turnMarkFailed(it, "TURN_MARK_REVOKED")
        }
        resource.telemetry.stopRequested(clock.nowMs())
        callbacks.telemetry(resource.snapshot())
        // The state changes above have already been applied when the permit is refused.
        if (!permit.tryCommit()) {
            return RecorderEffectRunResultV2.failed("stop permit revoked")
        }
        callbacks.diagnostic(
            "native_capture_stop_started",
            mapOf(
                "reason" to NativeVoiceDiagnosticValueV2.Text(operation.reason.name),
                "recorderId" to NativeVoiceDiagnosticValueV2.Integer(operation.recorderId),
                "readGeneration" to (operation.readerLease?.readGeneration
                    ?.let(NativeVoiceDiagnosticValueV2::Integer)
                    ?: NativeVoiceDiagnosticValueV2.Missing),
                "atMs" to NativeVoiceDiagnosticValueV2.Integer(clock.nowMs()),
            ),
        )
        if (!resource.stopFinalizerStarted.compareAndSet(false, true)) {
            return RecorderEffectRunResultV2.STARTED
        }
        Thread({
            finalizeStop(operation, resource, reader, deadlineAtMs)
        }, "pririnix-recorder-v2-finalize-${operation.operationId}").apply {
            isDaemon = true
            start()
        }
        return RecorderEffectRunResultV2.STARTED
    }

    // Does the blocking stop in a fixed order: stop the device, join the reader, release the
    // device, wait for release to finish, give the reader one more bounded exit, drain and
    // snapshot the buffer, close the queue, clear the slots, sign a release proof and dispatch
    // StopAndSnapshotCompleted. Each deadline miss dispatches StopAndSnapshotTimedOut at most
    // once; a miss before release does not end the method, so a release that later confirms can
    // still lead to StopAndSnapshotCompleted for the same operation.
    private fun finalizeStop(
        operation: RecorderStopOperationV2,
        resource: Resource,
        reader: Reader?,
        deadlineAtMs: Long,
    ) {
        var timeoutDispatched = false

        // Local guard so at most one timeout command is sent for this operation, whatever mix of
        // stop, join and release misses occurs.
        fun dispatchTimeoutOnce(
            reason: String,
        ) {
            if (timeoutDispatched) {
                return
            }
            timeoutDispatched = true
            callbacks.incident("stop-escalation", reason)
            callbacks.dispatch(
                RecorderCommandV2.StopAndSnapshotTimedOut(operation),
            )
        }

        // Example: a caller deadline 5 000 ms away with maxStopWaitMs 800 gives an effective
        // deadline 800 ms from now, shared by stop, reader join and release.
        val effectiveDeadlineAtMs = min(
            deadlineAtMs,
            clock.nowMs() + maxStopWaitMs,
        )
        val stopStartedAtMs = clock.nowMs()
        resource.stopControl.request(resource.device, callbacks)
        val stopConfirmed = resource.stopControl.await(
            max(0L, effectiveDeadlineAtMs - clock.nowMs()),
        )
        callbacks.diagnostic(
            "native_capture_recorder_stop_result",
            mapOf(
                "result" to NativeVoiceDiagnosticValueV2.Text(
                    if (stopConfirmed) "STOPPED" else "TIMEOUT",
                ),
                "latencyMs" to NativeVoiceDiagnosticValueV2.Integer(
                    max(0L, clock.nowMs() - stopStartedAtMs),
                ),
                "attempts" to NativeVoiceDiagnosticValueV2.Integer(1),
            ),
        )
        if (stopConfirmed) {
            resource.telemetry.stopCompleted(clock.nowMs())
        }
        val readerRemaining = max(0L, effectiveDeadlineAtMs - clock.nowMs())
        val readerThread = reader?.thread
        val readerJoinStartedAtMs = clock.nowMs()
        // The reader is joined only after a confirmed stop; with an unconfirmed stop the join is
        // skipped and release is requested directly.
        if (
            stopConfirmed &&
            readerThread != null &&
            readerThread !== Thread.currentThread() &&
            readerThread.isAlive &&
            readerRemaining > 0L
        ) {
            try {
                readerThread.join(readerRemaining)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        callbacks.diagnostic(
            "native_capture_reader_join_result",
            mapOf(
                "readGeneration" to (reader?.lease?.readGeneration
                    ?.let(NativeVoiceDiagnosticValueV2::Integer)
                    ?: NativeVoiceDiagnosticValueV2.Missing),
                "result" to NativeVoiceDiagnosticValueV2.Text(
                    if (readerThread?.isAlive == true) "TIMEOUT" else "JOINED",
                ),
                "latencyMs" to NativeVoiceDiagnosticValueV2.Integer(
                    max(0L, clock.nowMs() - readerJoinStartedAtMs),
                ),
            ),
        )
        resource.telemetry.releaseStarted(clock.nowMs())
        val releaseAttemptStartedAtMs = clock.nowMs()
        resource.releaseControl.request(resource.device, callbacks)
        val confirmed = resource.releaseControl.awaitConfirmed(
            max(0L, effectiveDeadlineAtMs - clock.nowMs()),
        )
        // Only the first matching cause is reported: stop timeout, then a live reader, then an
        // unconfirmed release.
        if (!stopConfirmed) {
            dispatchTimeoutOnce("AudioRecord.stop exceeded bounded deadline; release forced")
        } else if (readerThread?.isAlive == true) {
            dispatchTimeoutOnce("reader drain exceeded bounded deadline; release forced")
        } else if (!confirmed) {
            dispatchTimeoutOnce("recorder release was not confirmed within bounded deadline")
        }
        // Keep waiting until the release attempt has finished, even past the deadline.
        var released = confirmed
        // Polls in 100 ms slices until the release thread finishes, which can run past every
        // deadline.
        while (!released && !resource.releaseControl.isCompleted()) {
            released = resource.releaseControl.awaitConfirmed(LATE_FINALIZER_POLL_MS)
        }
        // isConfirmed also requires the release latch to have counted down, so an unfinished
        // release reads as false.
        if (!released) {
            released = resource.releaseControl.isConfirmed()
        }
        resource.telemetry.releaseCompleted(
            atMs = clock.nowMs(),
            attempts = resource.releaseControl.attemptCount(),
            confirmed = released && resource.releaseControl.isConfirmed(),
        )
        callbacks.telemetry(resource.snapshot())
        callbacks.diagnostic(
            "native_capture_recorder_release_result",
            mapOf(
                "result" to NativeVoiceDiagnosticValueV2.Text(
                    if (released && resource.releaseControl.isConfirmed()) {
                        "RELEASED"
                    } else {
                        "UNCONFIRMED"
                    },
                ),
                "latencyMs" to NativeVoiceDiagnosticValueV2.Integer(
                    max(0L, clock.nowMs() - releaseAttemptStartedAtMs),
                ),
                "attempts" to NativeVoiceDiagnosticValueV2.Integer(
                    resource.releaseControl.attemptCount().toLong(),
                ),
                "physicalResourceOpen" to NativeVoiceDiagnosticValueV2.Flag(
                    !released || !resource.releaseControl.isConfirmed(),
                ),
                "quarantined" to NativeVoiceDiagnosticValueV2.Flag(
                    !released || !resource.releaseControl.isConfirmed(),
                ),
            ),
        )
        if (!released || !resource.releaseControl.isConfirmed()) {
            callbacks.incident("release", "recorder release completed without confirmation")
            dispatchTimeoutOnce("recorder release could not be confirmed")
            return
        }

        // After a confirmed release the reader gets one more bounded chance to exit.
        val hardReaderDeadline = System.nanoTime() +
            TimeUnit.MILLISECONDS.toNanos(POST_RELEASE_READER_JOIN_CAP_MS)
        // Joins in slices of at most 100 ms against a System.nanoTime deadline 1 000 ms out; an
        // interrupt ends the stop here without dispatching anything.
        while (
            readerThread != null &&
            readerThread !== Thread.currentThread() &&
            readerThread.isAlive &&
            System.nanoTime() < hardReaderDeadline
        ) {
            try {
                readerThread.join(min(100L, max(1L, TimeUnit.NANOSECONDS.toMillis(hardReaderDeadline - System.nanoTime()))))
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
        }
        // A reader still alive here quarantines the generation, and no snapshot or proof is
        // produced.
        if (readerThread != null && readerThread.isAlive) {
            resource.telemetry.quarantine()
            callbacks.telemetry(resource.snapshot())
            callbacks.diagnostic(
                "native_capture_reader_join_result",
                mapOf(
                    "readGeneration" to (reader?.lease?.readGeneration
                        ?.let(NativeVoiceDiagnosticValueV2::Integer)
                        ?: NativeVoiceDiagnosticValueV2.Missing),
                    "result" to NativeVoiceDiagnosticValueV2.Text("POST_RELEASE_TIMEOUT"),
                    "latencyMs" to NativeVoiceDiagnosticValueV2.Integer(POST_RELEASE_READER_JOIN_CAP_MS),
                ),
            )
            callbacks.incident(
                "reader-quarantine",
                "reader remained alive after confirmed release and hard post-release deadline",
            )
            dispatchTimeoutOnce(
                "reader remained alive after confirmed release; generation quarantined",
            )
            return
        }
        // Draining ensures every frame read before the stop has reached the buffer before it is
        // snapshotted.
        if (!resource.processing.drain(PROCESSING_DRAIN_CAP_MS)) {
            resource.telemetry.quarantine()
            callbacks.telemetry(resource.snapshot())
            callbacks.incident("pcm-processing", "stop drain exceeded bounded deadline")
            dispatchTimeoutOnce("native PCM processing did not drain; generation quarantined")
            return
        }
        val snapshot = try {
            // The snapshot covers audio from the turn's initial cursor; a cursor the buffer
            // rejects throws and becomes a timeout.
            resource.buffer.snapshot(operation.context.initialAudioCursor)
        } catch (error: Throwable) {
            callbacks.incident("snapshot-cursor", error.message ?: error.javaClass.simpleName)
            dispatchTimeoutOnce("authoritative audio cursor mismatch")
            return
        }
        if (!resource.processing.closeAndJoin(PROCESSING_CLOSE_CAP_MS)) {
            resource.telemetry.quarantine()
            callbacks.telemetry(resource.snapshot())
            callbacks.incident("pcm-processing", "worker exit exceeded bounded deadline")
            dispatchTimeoutOnce("native PCM processing worker did not exit; generation quarantined")
            return
        }
        callbacks.telemetry(resource.snapshot())
        // Slots are cleared only if they still hold this stop's reader and resource; captureBuffer
        // and captureBoundary stay for manifestAfterAcknowledgedCursor.
        synchronized(physicalLock) {
            if (this.reader === reader) {
                this.reader = null
            }
            if (this.resource === resource) {
                this.resource = null
            }
        }
        // Both confirmation flags are constant because reaching this point required a confirmed
        // release, no live reader thread and a drained, closed queue.
        val unsigned = RecorderUnsignedReleaseProofV2(
            proofVersion = BOUNDED_LIFECYCLE_PROOF_VERSION,
            coordinatorId = operation.coordinatorId,
            clientTurnId = operation.context.clientTurnId,
            turnGeneration = operation.context.turnGeneration,
            nativeCaptureGeneration = operation.context.nativeCaptureGeneration,
            releaseToken = operation.releaseToken,
            lastAudioSeq = snapshot.lastAudioSeq,
            totalAudioBytes = snapshot.totalAudioBytes,
            audioSha256 = snapshot.audioSha256,
            readerDrainConfirmed = true,
            recorderCloseConfirmed = true,
        )
        val proof = proofAuthenticator.sign(unsigned)
        // A proof that cannot be signed or fails verification right after signing ends the stop
        // with a timeout even though the device is already released.
        if (proof == null || !proofAuthenticator.verify(proof)) {
            callbacks.incident("release-proof", "AndroidKeyStore HMAC unavailable or self-verification failed")
            dispatchTimeoutOnce("released recorder but authenticated proof unavailable")
            return
        }
        val manifest = RecorderStopManifestV2(
            clientTurnId = operation.context.clientTurnId,
            nativeCaptureGeneration = operation.context.nativeCaptureGeneration,
            turnGeneration = operation.context.turnGeneration,
            releaseConfirmed = true,
            releaseToken = operation.releaseToken,
            releaseProof = proof,
            audioFormat = operation.context.audioFormat,
            lastAudioSeq = snapshot.lastAudioSeq,
            totalAudioBytes = snapshot.totalAudioBytes,
            audioSha256 = snapshot.audioSha256,
            capturedDurationMs = snapshot.capturedDurationMs,
            voicedEvidenceMs = snapshot.voicedEvidenceMs,
            classification = snapshot.classification,
            drainedChunks = snapshot.chunks,
            minVoicedMs = minVoicedMs,
        )
        callbacks.dispatch(
            RecorderCommandV2.StopAndSnapshotCompleted(
                operation = operation,
                manifest = manifest,
            ),
        )
    }

    // Releases an opened recorder that has no reader. If a start was requested earlier, for
    // example by a StartReader that timed out, it waits for that start and stops the device if it
    // did start before releasing. Any wait past the effective deadline, min(deadline, now +
    // maxStopWaitMs), returns timedOut with the resource still installed. After a confirmed
    // release and queue shutdown the slot is cleared and RecorderClosed dispatched; the capture
    // buffer and boundary are kept for a later open.
    private fun close(
        request: RecorderCloseRequestV2,
        permit: RecorderEffectPermitV2,
        deadlineAtMs: Long,
    ): RecorderEffectRunResultV2 {
        val owned = synchronized(physicalLock) {
            resource?.takeIf { it.recorderId == request.recorderId && reader == null }
        } ?: return RecorderEffectRunResultV2.failed("close does not own idle recorder")
        if (!permit.tryCommit()) {
            return RecorderEffectRunResultV2.failed("close permit revoked")
        }
        val effectiveDeadlineAtMs = min(
            deadlineAtMs,
            clock.nowMs() + maxStopWaitMs,
        )
        if (owned.startControl.wasRequested()) {
            when (
                owned.startControl.await(
                    max(0L, effectiveDeadlineAtMs - clock.nowMs()),
                )
            ) {
                null ->
                    return RecorderEffectRunResultV2.timedOut(
                        "pending start exceeded close deadline",
                    )
                PhysicalStartOutcome.STARTED -> {
                    owned.stopControl.request(owned.device, callbacks)
                    if (
                        !owned.stopControl.await(
                            max(0L, effectiveDeadlineAtMs - clock.nowMs()),
                        )
                    ) {
                        return RecorderEffectRunResultV2.timedOut(
                            "late-start recorder stop exceeded close deadline",
                        )
                    }
                }
                PhysicalStartOutcome.FAILED -> Unit
            }
        }
        owned.releaseControl.request(owned.device, callbacks)
        if (
            !owned.releaseControl.awaitConfirmed(
                max(0L, effectiveDeadlineAtMs - clock.nowMs()),
            )
        ) {
            return RecorderEffectRunResultV2.timedOut("idle recorder release exceeded bounded deadline")
        }
        if (
            !owned.processing.closeAndJoin(
                min(PROCESSING_CLOSE_CAP_MS, max(0L, effectiveDeadlineAtMs - clock.nowMs())),
            )
        ) {
            return RecorderEffectRunResultV2.timedOut("idle PCM worker close exceeded deadline")
        }
        synchronized(physicalLock) {
            if (resource === owned) {
                resource = null
            }
        }
        callbacks.dispatch(RecorderCommandV2.RecorderClosed(request))
        return RecorderEffectRunResultV2.STARTED
    }

    // Releases the resource opened for a cancelled request, but only while no reader has taken it over.
    private fun resolveCancelledOpen(
        request: CancelledOpenReleaseRequestV2,
        permit: RecorderEffectPermitV2,
        deadlineAtMs: Long,
    ): RecorderEffectRunResultV2 {
        // The resource qualifies only if it came from the cancelled open request and no reader
        // took it.
        val resource = synchronized(physicalLock) {
            this.resource?.takeIf { it.request == request.openRequest && reader == null }
        }
        if (!permit.tryCommit()) {
            return RecorderEffectRunResultV2.failed("cancelled-open permit revoked")
        }
        // Nothing matching to release is still reported as released, so the cancelled open is
        // settled either way.
        if (resource == null) {
            callbacks.dispatch(RecorderCommandV2.CancelledOpenReleased(request, true))
            return RecorderEffectRunResultV2.STARTED
        }
        resource.releaseControl.request(resource.device, callbacks)
        // Release waits at most maxStopWaitMs even when the caller's deadline allows longer.
        if (!resource.releaseControl.awaitConfirmed(
                minOf(maxStopWaitMs, maxOf(0L, deadlineAtMs - clock.nowMs()))
            )
        ) {
            return RecorderEffectRunResultV2.timedOut("cancelled open release exceeded bounded deadline")
        }
        if (!resource.processing.closeAndJoin(minOf(PROCESSING_CLOSE_CAP_MS, maxOf(0L, deadlineAtMs - clock.nowMs())))) {
            return RecorderEffectRunResultV2.timedOut("cancelled open PCM worker close exceeded deadline")
        }
        synchronized(physicalLock) {
            if (this.resource === resource) {
                this.resource = null
            }
        }
        callbacks.dispatch(RecorderCommandV2.CancelledOpenReleased(request, true))
        return RecorderEffectRunResultV2.STARTED
    }

    // Forwards a capture lease signal after committing the permit; a callback failure after commit
    // is reported as timed out.
    private fun signal(
        effect: RecorderEffectV2.CaptureLeaseSignal,
        permit: RecorderEffectPermitV2,
    ): RecorderEffectRunResultV2 {
        if (!permit.tryCommit()) {
            return RecorderEffectRunResultV2.failed("capture signal permit revoked")
        }
        return try {
            callbacks.captureLeaseChanged(effect)
            RecorderEffectRunResultV2.COMPLETED
        } catch (e: Throwable) {
            RecorderEffectRunResultV2.timedOut(e.message ?: "capture signal failed")
        }
    }

    // Everything tied to one physical device generation. The adapter checks currency by identity
    // rather than data-class equality, since after recovery two resources share recorderId,
    // buffer, boundary and queue. The start, stop and release controls default to fresh instances,
    // giving each device its own one-shot latches.
    private data class Resource(
        val recorderId: Long,
        val request: RecorderOpenRequestV2,
        val device: RecorderDeviceV2,
        val buffer: RecorderCaptureBufferV2,
        val boundary: RecorderCaptureBoundaryV2,
        val sourcePlanEntry: RecorderSourcePlanEntryV2,
        val sourcePlanIndex: Int,
        val sourceAttemptOrdinal: Int,
        val telemetry: TelemetryState,
        val processing: AudioProcessingQueue,
        val startControl: PhysicalStartControl = PhysicalStartControl(),
        val stopControl: PhysicalStopControl = PhysicalStopControl(),
        val releaseControl: PhysicalReleaseControl = PhysicalReleaseControl(),
        val stopFinalizerStarted: AtomicBoolean = AtomicBoolean(false),
    ) {
        /**
         * Merges the device telemetry with this resource's processing-queue counters.
         */
        fun snapshot(): RecorderRuntimeTelemetryV2 =
            telemetry.snapshot(processing.stats())
    }

    // One read thread's view of a lease on a resource. Rotation and recovery create a new Reader
    // with the same lease, so the flags here belong to one read thread and are shared with the
    // watchdog, health probe and processing worker through atomics.
    private class Reader(
        val lease: RecorderReaderLeaseV2,
        val resource: Resource,
        startedAtMs: Long,
    ) {
        /**
         * Set after the thread is created and read by stop, rotation and recovery to join it;
         * volatile so those threads see the assignment.
         */
        @Volatile
        var thread: Thread? = null
        /**
         * Once true the read loop exits and the reader counts as no longer live; nothing sets it
         * back.
         */
        val revoked = AtomicBoolean(false)
        /**
         * Claimed by either the stall watchdog or the health probe, never both; it also makes
         * reportReaderTerminal skip its own command.
         */
        val recovering = AtomicBoolean(false)
        /**
         * Set by the first condemnation, so repeated unhealthy frames start at most one rotation.
         */
        val sourceHealthRotating = AtomicBoolean(false)
        val processingFailureReported = AtomicBoolean(false)
        val clientSilencedObservationFailureReported = AtomicBoolean(false)
        val routeObservationFailureReported = AtomicBoolean(false)
        /**
         * Starts at the reader's start time and is refreshed by every positive read; the watchdog
         * measures stalls from it.
         */
        val lastPositiveReadAtMs = AtomicLong(startedAtMs)
        /**
         * Length of the current run of non-live probe frames, reset by a live frame or a new
         * parked mark.
         */
        val consecutivePremarkZeroMs = AtomicLong(0L)
        val premarkObservedMs = AtomicLong(0L)
        /**
         * Fixed-capacity set of the first 8 distinct fingerprints seen in the current probe.
         */
        val premarkUniqueFingerprints = LongArray(MAX_PREMARK_UNIQUE_FINGERPRINTS)
        var premarkUniqueFingerprintCount = 0

        /**
         * Called when a mark is parked so the probe starts from zero for that request.
         */
        @Synchronized
        fun resetPremarkProbe() {
            consecutivePremarkZeroMs.set(0L)
            premarkObservedMs.set(0L)
            premarkUniqueFingerprintCount = 0
            premarkUniqueFingerprints.fill(0L)
        }

        /**
         * Adds a fingerprint if unseen and room remains, returning the distinct count. Example:
         * fingerprints 5, 5, 9 return 1, 1, 2; once 8 are stored new ones are ignored and the
         * count stays 8.
         */
        @Synchronized
        fun observePremarkFingerprint(fingerprint: Long): Int {
            if (!(0 until premarkUniqueFingerprintCount).any { premarkUniqueFingerprints[it] == fingerprint }) {
                if (premarkUniqueFingerprintCount < premarkUniqueFingerprints.size) {
                    premarkUniqueFingerprints[premarkUniqueFingerprintCount] = fingerprint
                    premarkUniqueFingerprintCount++
                }
            }
            return premarkUniqueFingerprintCount
        }
    }

    // A parked mark: the exact request, its absolute clock deadline and the first monitor sequence
    // the health probe may count.
    private data class PendingTurnMark(val request: RecorderTurnMarkRequestV2, val deadlineAtMs: Long, val probeStartMonitorSeq: Long)

    // Single daemon worker that runs queued tasks in submission order, plus a fixed pool of
    // reusable PCM frames. Producers never block: submit, submitFrame and call use offer and
    // report refusal when the queue is full or closed. With one worker, drain and call mark a
    // point after everything queued earlier, which the adapter relies on for turn marks, terminal
    // reports and stop snapshots.
    internal class AudioProcessingQueue(
        frameCapacityBytes: Int,
        capacity: Int = AUDIO_PROCESSING_QUEUE_CAPACITY,
    ) {
        init {
            require(frameCapacityBytes > 0)
            require(capacity > 0)
        }

        /**
         * Bounded at 32 tasks by default; frames, telemetry tasks, mark calls and drain markers
         * all share this bound.
         */
        private val queue = LinkedBlockingQueue<Runnable>(capacity)
        /**
         * One more frame than queue slots: with 32 frames queued the reader can still hold a 33rd
         * for its next read, and acquireFrame returns null once all 33 are queued, running or
         * held.
         */
        private val freeFrames = ArrayBlockingQueue<ByteArray>(capacity + 1).apply {
            repeat(capacity + 1) { add(ByteArray(frameCapacityBytes)) }
        }
        private val closed = AtomicBoolean(false)
        private val frameOffers = AtomicLong(0L)
        private val frameCompletions = AtomicLong(0L)
        private val frameRejections = AtomicLong(0L)
        private val queueHighWater = AtomicInteger(0)
        private val worker = Thread(::runLoop, "pririnix-recorder-v2-pcm-worker").apply {
            isDaemon = true
            start()
        }

        /**
         * Returns false without waiting when closed or full.
         */
        fun submit(action: () -> Unit): Boolean {
            if (closed.get()) return false
            val accepted = queue.offer(Runnable(action))
            if (accepted) observeHighWater()
            return accepted
        }

        fun acquireFrame(): ByteArray? =
            if (closed.get()) null else freeFrames.poll()

        fun recordFramePoolStarvation() {
            frameRejections.incrementAndGet()
        }

        /**
         * Hands back a frame that was never queued; offer fails only when the pool is already
         * full, which throws.
         */
        fun releaseUnsubmittedFrame(frame: ByteArray) {
            check(freeFrames.offer(frame)) { "PCM frame pool overflow" }
        }

        /**
         * Counts an accepted frame as admitted and a refused one as rejected, handing a refused
         * frame straight back to the pool.
         */
        fun submitFrame(frame: ByteArray, action: (ByteArray) -> Unit): Boolean {
            if (closed.get()) {
                frameRejections.incrementAndGet()
                releaseUnsubmittedFrame(frame)
                return false
            }
            val task = Runnable {
                // The completion is counted and the frame returned to the pool
                // even when the action throws.
                try {
                    action(frame)
                } catch (error: Throwable) {
                    frameCompletions.incrementAndGet()
                    check(freeFrames.offer(frame)) { "PCM frame pool overflow" }
                    throw error
                }
                frameCompletions.incrementAndGet()
                check(freeFrames.offer(frame)) { "PCM frame pool overflow" }
            }
            val accepted = queue.offer(task)
            if (accepted) {
                frameOffers.incrementAndGet()
                observeHighWater()
            } else {
                frameRejections.incrementAndGet()
                releaseUnsubmittedFrame(frame)
            }
            return accepted
        }

        /**
         * Runs action on the worker and waits up to timeoutMs. The action receives tryCommit; on
         * timeout the caller cancels the permit, and if that wins the task is cancelled and null
         * returned, so an action reaching tryCommit later sees false and must change nothing. If
         * the action already committed, the caller waits another 250 ms and throws if it still has
         * not finished. Also returns null when closed, full or interrupted, and wraps a failing
         * action in IllegalStateException.
         */
        fun <T> call(timeoutMs: Long, action: (() -> Boolean) -> T): T? {
            if (closed.get()) return null
            val permit = OrderedCallPermit()
            val task = FutureTask<T> { action(permit::tryCommit) }
            if (!queue.offer(task)) return null
            return try {
                task.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                if (permit.cancel()) {
                    // cancel(true) may interrupt the worker while it runs this task; runLoop
                    // absorbs that interrupt.
                    task.cancel(true)
                    null
                } else {
                    // The action has already committed; give it a short,
                    // bounded grace period to finish.
                    try {
                        task.get(ORDERED_CALL_COMMITTED_COMPLETION_CAP_MS, TimeUnit.MILLISECONDS)
                    } catch (timeout: TimeoutException) {
                        throw IllegalStateException(
                            "committed PCM boundary exceeded hard deadline",
                            timeout,
                        )
                    }
                }
            } catch (error: ExecutionException) {
                throw IllegalStateException(
                    "PCM boundary worker failed",
                    error.cause ?: error,
                )
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                null
            }
        }

        /**
         * Queues a latch behind everything already submitted and waits for it, so true means all
         * earlier tasks have run; a closed or full queue, a timeout or an interrupt give false.
         */
        fun drain(timeoutMs: Long): Boolean {
            val done = CountDownLatch(1)
            if (!submit { done.countDown() }) return false
            return try {
                done.await(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
        }

        /**
         * Closing refuses new work at once but lets the worker finish what is already queued; true
         * only when the worker has exited and the queue is empty within timeoutMs. A closed queue
         * is never reopened.
         */
        fun closeAndJoin(timeoutMs: Long): Boolean {
            closed.set(true)
            return try {
                worker.join(timeoutMs)
                !worker.isAlive && queue.isEmpty()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
        }

        fun depth(): Int = queue.size

        fun stats(): AudioProcessingStats =
            AudioProcessingStats(
                frameOffers.get(),
                frameCompletions.get(),
                frameRejections.get(),
                queue.size,
                queueHighWater.get(),
            )

        /**
         * Raises queueHighWater to the current depth with a compare-and-set loop; a concurrent
         * larger value wins.
         */
        private fun observeHighWater() {
            val depth = queue.size
            while (true) {
                val observed = queueHighWater.get()
                if (depth <= observed ||
                    queueHighWater.compareAndSet(observed, depth)
                ) {
                    return
                }
            }
        }

        /**
         * Polls in 50 ms steps so a close is noticed quickly, and keeps running after close until
         * the queue is empty.
         */
        private fun runLoop() {
            var interrupted = false
            while (!closed.get() || queue.isNotEmpty()) {
                val task = try {
                    queue.poll(50, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    // Remembered and restored when the worker exits: restored here, every later
                    // poll would throw at once and no queued task would run.
                    interrupted = true
                    null
                } ?: if (closed.get()) break else continue
                try {
                    task.run()
                } catch (_: Throwable) {
                    // A failing task must not stop the worker.
                }
            }
            if (interrupted) Thread.currentThread().interrupt()
        }

        // Settles once whether a timed-out call is cancelled or allowed to commit.
        class OrderedCallPermit {
            private val state = AtomicInteger(OPEN)

            fun tryCommit(): Boolean = state.compareAndSet(OPEN, COMMITTED)

            fun cancel(): Boolean = state.compareAndSet(OPEN, CANCELLED)

            private companion object {
                const val OPEN = 0
                const val COMMITTED = 1
                const val CANCELLED = 2
            }
        }
    }

    // Per-device runtime telemetry written from the reader thread, processing worker, watchdog and
    // stop finalizer, so every public method is synchronized. Device facts are read once at
    // construction, the route is frozen from the first observed route, and snapshot combines these
    // with running counters and optional queue stats into one RecorderRuntimeTelemetryV2.
    private class TelemetryState(
        private val request: RecorderOpenRequestV2,
        private val selectedRequestedSource: Int,
        private val recorderId: Long,
        private val nativeCaptureGeneration: Long,
        private val device: RecorderDeviceV2,
        private val calibrationSourceKey: String,
        private val calibrationStatus: String,
        private val format: RecorderAudioFormatV2,
        private val readChunkMs: Int,
        private val appliedGain1000: Int,
        private val openedAtMs: Long,
        private val sourcePlanIndex: Int,
        private val sourceAttemptOrdinal: Int,
        initialSourceHealthStatus: String,
        initialRouteObservation: RecorderObservationV2<RecorderRouteObservationValueV2> =
            device.routeObservation(),
    ) {
        private var activeFrameEventCount = 0L
        private var firstReadAtMs: Long? = null
        private var firstUsableFrameAtMs: Long? = null
        private var lastEmittedAtMs: Long? = null
        private var lastFrameAtMs: Long? = null
        private var lastFrameGapMs: Long? = null
        private var lastMonitorFrameAtMs: Long? = null
        private var lastReadAudioBytes: Long? = null
        private var lastReadDurationMs: Long? = null
        private var maxFrameGapMs = 0L
        private var monitorFrameEventCount = 0L
        private var monitoredAudioBytes = 0L
        private var monitoringStartedAtMs: Long? = null
        private var pcmReadProducedBytes = 0L
        private var pcmReadProducedCount = 0L
        private var pcmWorkerFirstMissingExpectedThroughBytes: Long? = null
        private var pcmWorkerFirstMissingFrameSeq: Long? = null
        private var postGainPeakInt16: Int? = null
        private var postGainRmsInt16: Int? = null
        private var quarantined = false
        private var rawPeakInt16: Int? = null
        private var rawRmsInt16: Int? = null
        private var readErrorCode: Int? = null
        private var readExceptionClass: String? = null
        private var readFrameSeq: Long? = null
        private var readerStartedAtMs: Long? = null
        private var recoveryAttempt = 0
        private var recoveryBackoffMs: Long? = null
        private var recoveryResult: String? = null
        private var releaseAttempts = 0
        private var releaseCompletedAtMs: Long? = null
        private var releaseStartedAtMs: Long? = null
        private var stopCompletedAtMs: Long? = null
        private var stopRequestedAtMs: Long? = null
        private var totalClippedSamples = 0L
        private var transportChunkEventCount = 0L
        private var turnMarkedAtMs: Long? = null
        private var zeroRatio1000: Int? = null
        private var zeroReadCount = 0L

        // Device facts are snapshotted when this state is created.
        private val frozenActualSource = device.actualSource
        private val frozenAudioSessionId = device.audioSessionId
        private val frozenSampleRateHz = device.sampleRateHz
        /**
         * Frozen from the initial observation when it was observed, otherwise from the first
         * observed route later; processRead's route check compares against these values.
         */
        private var frozenRoute: String? =
            (initialRouteObservation as? RecorderObservationV2.Observed)?.value?.route
        private var frozenRouteDeviceType: String? =
            (initialRouteObservation as? RecorderObservationV2.Observed)?.value?.routeDeviceType
        private val frozenMinBufferSizeBytes = device.minBufferSizeBytes
        private val frozenBufferSizeBytes = device.bufferSizeBytes
        private val frozenInitializationState = device.initializationState
        private var physicalResourceOpen = true
        private var sourceHealthStatus = initialSourceHealthStatus
        /**
         * Until a read produces an observation, the client-silenced state reports that the first
         * read has not been reached.
         */
        private var clientSilencedObservation: RecorderObservationV2<Boolean> =
            RecorderObservationV2.NotReached("FIRST_READ", "PREREQUISITE_FAILED")
        private var routeObservation: RecorderObservationV2<RecorderRouteObservationValueV2> =
            initialRouteObservation

        @Synchronized
        fun readerStarted(atMs: Long) {

            // Starting a reader is not evidence of a healthy microphone; only the
            // reader start time is recorded here.
            if (readerStartedAtMs == null) {
                readerStartedAtMs = atMs
            }
        }

        /**
         * Updates shared read stats for a capture frame and counts sealed transport chunks; the
         * result is usableFrame's heartbeat decision.
         */
        @Synchronized
        fun captureFrame(
            frame: RecorderActiveFrameV2,
            readStartedAtMs: Long,
            atMs: Long,
            transportChunkSealed: Boolean,
        ): Boolean {
            activeFrameEventCount++
            if (transportChunkSealed) transportChunkEventCount++
            updateRead(
                bytes = frame.audioByteLength,
                rawPeak = frame.rawPeakInt16,
                rawRms = frame.rawRmsInt16,
                postPeak = frame.postGainPeakInt16,
                postRms = frame.postGainRmsInt16,
                zeroRatio = frame.zeroRatio1000,
                clipped = frame.clippedSampleCount,
                readStartedAt = readStartedAtMs,
                atMs = atMs,
            )
            return usableFrame(atMs)
        }

        /**
         * Records monitoring start, last monitor time and monitored bytes, then the shared read
         * stats; the result is usableFrame's heartbeat decision.
         */
        @Synchronized
        fun monitorFrame(
            frame: RecorderMonitorFrameV2,
            readStartedAtMs: Long,
            atMs: Long,
        ): Boolean {
            val monitoringIsNewlyStarted = monitoringStartedAtMs == null
            if (monitoringIsNewlyStarted) monitoringStartedAtMs = atMs
            lastMonitorFrameAtMs = atMs
            monitoredAudioBytes += frame.audioByteLength
            monitorFrameEventCount++
            updateRead(
                bytes = frame.audioByteLength,
                rawPeak = frame.rawPeakInt16,
                rawRms = frame.rawRmsInt16,
                postPeak = frame.postGainPeakInt16,
                postRms = frame.postGainRmsInt16,
                zeroRatio = frame.zeroRatio1000,
                clipped = frame.clippedSampleCount,
                readStartedAt = readStartedAtMs,
                atMs = atMs,
            )
            return usableFrame(atMs)
        }

        /**
         * lastFrameAtMs still holds the previous frame's time here because usableFrame updates it
         * afterwards; frames at 1 000 and 1 100 give lastFrameGapMs 100. readFrameSeq is 0 for the
         * first frame.
         */
        private fun updateRead(
            bytes: Long,
            rawPeak: Int,
            rawRms: Int,
            postPeak: Int,
            postRms: Int,
            zeroRatio: Int,
            clipped: Int,
            readStartedAt: Long,
            atMs: Long
        ) {
            if (firstReadAtMs == null) firstReadAtMs = atMs
            lastFrameGapMs = lastFrameAtMs?.let { max(0L, atMs - it) }
            lastFrameGapMs?.let { maxFrameGapMs = max(maxFrameGapMs, it) }
            readFrameSeq = (readFrameSeq ?: -1L) + 1L
            lastReadDurationMs = max(0L, atMs - readStartedAt)
            lastReadAudioBytes = bytes
            rawPeakInt16 = rawPeak
            rawRmsInt16 = rawRms
            postGainPeakInt16 = postPeak
            postGainRmsInt16 = postRms
            zeroRatio1000 = zeroRatio
            totalClippedSamples += clipped
        }

        @Synchronized
        fun zeroRead() {
            zeroReadCount += 1L
        }

        /**
         * Returns the sequence before increment and the cumulative bytes including this read: two
         * reads of 3 200 bytes return (0, 3 200) then (1, 6 400).
         */
        @Synchronized
        fun pcmReadProduced(bytes: Int): Pair<Long, Long> {
            require(bytes > 0)
            val sequence = pcmReadProducedCount++
            pcmReadProducedBytes += bytes
            return sequence to pcmReadProducedBytes
        }

        /**
         * Only the first loss is kept, so later rejections do not move the reported loss point.
         */
        @Synchronized
        fun pcmWorkerRejected(frameSeq: Long, expectedThroughBytes: Long) {
            if (pcmWorkerFirstMissingFrameSeq == null) {
                pcmWorkerFirstMissingFrameSeq = frameSeq
                pcmWorkerFirstMissingExpectedThroughBytes = expectedThroughBytes
            }
        }

        /**
         * Records the next sequence and the bytes that read would have reached: after two reads of
         * 3 200 bytes and a 3 200-byte chunk, frame 2 through 9 600.
         */
        @Synchronized
        fun pcmWorkerRejectedBeforeRead(expectedBytes: Int) {
            if (pcmWorkerFirstMissingFrameSeq == null) {
                pcmWorkerFirstMissingFrameSeq = pcmReadProducedCount
                pcmWorkerFirstMissingExpectedThroughBytes =
                    pcmReadProducedBytes + expectedBytes
            }
        }

        @Synchronized
        fun readException(type: String) {
            // Keeps only the latest exception class, cut to 80 characters.
            readExceptionClass = type.take(80)
        }

        @Synchronized
        fun clientSilencedObservation(value: RecorderObservationV2<Boolean>) {
            clientSilencedObservation = value
        }

        /**
         * A route is frozen from the first observed value only if none was frozen at construction;
         * the latest observation is always kept.
         */
        @Synchronized
        fun routeObservation(value: RecorderObservationV2<RecorderRouteObservationValueV2>) {
            if (value is RecorderObservationV2.Observed && frozenRoute == null) {
                frozenRoute = value.value.route
                frozenRouteDeviceType = value.value.routeDeviceType
            }
            routeObservation = value
        }

        @Synchronized
        fun recovery(attempt: Int, result: String, backoffMs: Long?) {
            recoveryAttempt = attempt
            recoveryResult = result.take(80)
            recoveryBackoffMs = backoffMs
        }

        @Synchronized
        fun sourceHealth(status: String) {
            // Any status outside the listed set throws IllegalArgumentException.
            require(status in setOf("NOT_REQUIRED", "PROBING", "HEALTHY",
                "CLIENT_SILENCED", "DIGITAL_ZERO", "FROZEN_SIGNAL", "ROTATED"))
            sourceHealthStatus = status
        }

        @Synchronized
        fun stopRequested(atMs: Long) {
            if (stopRequestedAtMs == null) stopRequestedAtMs = atMs
        }

        @Synchronized
        fun stopCompleted(atMs: Long) {
            stopCompletedAtMs = atMs
        }

        @Synchronized
        fun releaseStarted(atMs: Long) {
            if (releaseStartedAtMs == null) releaseStartedAtMs = atMs
        }

        @Synchronized
        fun releaseCompleted(atMs: Long, attempts: Int, confirmed: Boolean) {
            // An unconfirmed release marks the device still open and quarantined; a confirmed one
            // clears both, overriding any earlier quarantine call.
            releaseCompletedAtMs = atMs
            releaseAttempts = attempts
            physicalResourceOpen = !confirmed
            quarantined = !confirmed
        }

        @Synchronized
        fun quarantine() {
            quarantined = true
        }

        @Synchronized
        fun turnMarked(atMs: Long) {
            if (turnMarkedAtMs == null) turnMarkedAtMs = atMs
        }

        // Records the frame time; returns true for the first usable frame and then at most once per second.
        private fun usableFrame(atMs: Long): Boolean {
            val first = firstUsableFrameAtMs == null
            if (first) firstUsableFrameAtMs = atMs
            lastFrameAtMs = atMs
            // Example: a first frame at 0 emits; 400 does not; 1 000 emits because 1 000 − 0 ≥ 1
            // 000; the next emission then needs 2 000.
            val emit = first ||
                (lastEmittedAtMs?.let { atMs - it >= TELEMETRY_HEARTBEAT_MS } ?: true)
            if (emit) lastEmittedAtMs = atMs
            return emit
        }

        @Synchronized
        fun readError(code: Int) {
            readErrorCode = code
        }

        /**
         * firstReadLatencyMs is firstReadAtMs minus readerStartedAtMs, floored at 0 and null until
         * both exist; queue fields read 0 without stats. recordingState is read live from the
         * device, unlike the frozen facts.
         */
        @Synchronized
        fun snapshot(processing: AudioProcessingStats? = null): RecorderRuntimeTelemetryV2 {
            return RecorderRuntimeTelemetryV2(
            requestedSource = selectedRequestedSource,
            actualSource = frozenActualSource,
            recorderId = recorderId,
            commandGeneration = request.commandGeneration,
            nativeCaptureGeneration = nativeCaptureGeneration,
            audioSessionId = frozenAudioSessionId,
            sampleRateHz = frozenSampleRateHz,
            route = frozenRoute ?: "UNREPORTED",
            routeDeviceType = frozenRouteDeviceType ?: "UNREPORTED",
            calibrationSourceKey = calibrationSourceKey,
            calibrationStatus = calibrationStatus,
            monitoringStartedAtMs = monitoringStartedAtMs,
            lastMonitorFrameAtMs = lastMonitorFrameAtMs,
            monitoredAudioBytes = monitoredAudioBytes,
            turnMarkedAtMs = turnMarkedAtMs,
            firstUsableFrameAtMs = firstUsableFrameAtMs,
            lastFrameAtMs = lastFrameAtMs,
            readErrorCode = readErrorCode,
            clientSilenced = (clientSilencedObservation as? RecorderObservationV2.Observed)
                ?.value,
            clientSilencedObservationState = clientSilencedObservation.state,
            clientSilencedObservationApi = clientSilencedObservation.observationApi(),
            clientSilencedObservationReason = clientSilencedObservation.observationReason(),
            clientSilencedObservationErrorClass = clientSilencedObservation.observationError(),
            clientSilencedObservationResultCode = clientSilencedObservation.observationResultCode(),
            clientSilencedObservedAtMonotonicMs = clientSilencedObservation.observationTime(),
            routeObservationState = routeObservation.state,
            routeObservationApi = routeObservation.observationApi(),
            routeObservationReason = routeObservation.observationReason(),
            routeObservationErrorClass = routeObservation.observationError(),
            routeObservationResultCode = routeObservation.observationResultCode(),
            routeObservedAtMonotonicMs = routeObservation.observationTime(),
            appliedGain1000 = appliedGain1000,
            channelCount = format.channelCount,
            frameBytes = format.frameBytes,
            encoding = format.encoding,
            readChunkMs = readChunkMs,
            minBufferSizeBytes = frozenMinBufferSizeBytes,
            bufferSizeBytes = frozenBufferSizeBytes,
            initializationState = frozenInitializationState,
            recordingState = device.recordingState,
            openedAtMs = openedAtMs,
            readerStartedAtMs = readerStartedAtMs,
            firstReadAtMs = firstReadAtMs,
            firstReadLatencyMs = if (readerStartedAtMs == null || firstReadAtMs == null) null
                else max(0L, firstReadAtMs!! - readerStartedAtMs!!),
            readFrameSeq = readFrameSeq,
            lastReadDurationMs = lastReadDurationMs,
            lastReadAudioBytes = lastReadAudioBytes,
            lastFrameGapMs = lastFrameGapMs,
            maxFrameGapMs = maxFrameGapMs,
            rawPeakInt16 = rawPeakInt16,
            rawRmsInt16 = rawRmsInt16,
            postGainPeakInt16 = postGainPeakInt16,
            postGainRmsInt16 = postGainRmsInt16,
            zeroRatio1000 = zeroRatio1000,
            totalClippedSamples = totalClippedSamples,
            zeroReadCount = zeroReadCount,
            readExceptionClass = readExceptionClass,
            recoveryAttempt = recoveryAttempt,
            recoveryResult = recoveryResult,
            recoveryBackoffMs = recoveryBackoffMs,
            stopRequestedAtMs = stopRequestedAtMs,
            stopCompletedAtMs = stopCompletedAtMs,
            releaseStartedAtMs = releaseStartedAtMs,
            releaseCompletedAtMs = releaseCompletedAtMs,
            releaseAttempts = releaseAttempts,
            physicalResourceOpen = physicalResourceOpen,
            quarantined = quarantined,
            monitorFrameEventCount = monitorFrameEventCount,
            activeFrameEventCount = activeFrameEventCount,
            transportChunkEventCount = transportChunkEventCount,
            pcmReadProducedCount = pcmReadProducedCount,
            pcmReadProducedBytes = pcmReadProducedBytes,
            pcmWorkerAdmittedCount = processing?.admittedFrames ?: 0L,
            pcmWorkerCompletedCount = processing?.completedFrames ?: 0L,
            pcmWorkerRejectedCount = processing?.rejectedFrames ?: 0L,
            pcmWorkerQueueDepth = processing?.queueDepth ?: 0,
            pcmWorkerQueueHighWater = processing?.queueHighWater ?: 0,
            pcmWorkerFirstMissingFrameSeq = pcmWorkerFirstMissingFrameSeq,
            pcmWorkerFirstMissingExpectedThroughBytes =
                pcmWorkerFirstMissingExpectedThroughBytes,
            sourcePlanIndex = sourcePlanIndex,
            sourceAttemptOrdinal = sourceAttemptOrdinal,
            sourceHealthStatus = sourceHealthStatus
        )
        }

        /**
         * Each helper pulls one field from whichever observation variants carry it and yields null
         * for the rest; NotReached reasons are prefixed with their stage id.
         */
        private fun RecorderObservationV2<*>.observationApi(): String? = when (this) {
            is RecorderObservationV2.Unsupported -> api
            is RecorderObservationV2.ObservationFailed -> api
            else -> null
        }

        private fun RecorderObservationV2<*>.observationReason(): String? = when (this) {
            is RecorderObservationV2.Unsupported -> reason
            is RecorderObservationV2.NotReached -> "$prerequisiteStageId:$reason"
            else -> null
        }

        private fun RecorderObservationV2<*>.observationError(): String? =
            (this as? RecorderObservationV2.ObservationFailed)?.errorClass

        private fun RecorderObservationV2<*>.observationResultCode(): String? =
            (this as? RecorderObservationV2.ObservationFailed)?.resultCode

        private fun RecorderObservationV2<*>.observationTime(): Long? =
            (this as? RecorderObservationV2.Observed)?.observedAtMonotonicMs
    }

    // Runs device.start once on a daemon thread and lets callers wait with a timeout, so a slow
    // start never holds a caller past its deadline. Later request calls are ignored, and the latch
    // counts down on success and failure alike.
    private class PhysicalStartControl {
        private val started = AtomicBoolean(false)
        private val completed = CountDownLatch(1)
        @Volatile
        private var outcome: PhysicalStartOutcome? = null

        @Volatile
        var errorMessage: String = "AudioRecord.startRecording failed"
            private set

        fun request(device: RecorderDeviceV2) {
            if (!started.compareAndSet(false, true)) {
                return
            }
            Thread({
                try {
                    device.start()
                    outcome = PhysicalStartOutcome.STARTED
                } catch (failure: Throwable) {
                    errorMessage = failure.message ?: failure.javaClass.simpleName
                    outcome = PhysicalStartOutcome.FAILED
                } finally {
                    completed.countDown()
                }
            }, "pririnix-recorder-v2-start").also {
                it.isDaemon = true
                it.start()
            }
        }
        /**
         * Returns the outcome when already finished, even with a zero timeout; null means not
         * finished in time or interrupted.
         */
        fun await(timeoutMs: Long): PhysicalStartOutcome? {
            val finished = try {
                completed.count == 0L ||
                    timeoutMs > 0L && completed.await(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
            return if (finished) outcome else null
        }
        /**
         * Lets close tell whether a start is outstanding on this resource.
         */
        fun wasRequested(): Boolean {
            return started.get()
        }
    }

    // One-shot device.stop on a daemon thread; a stop that throws is reported as an incident but
    // still counts as completed, so await returns true once the call has returned or thrown.
    private class PhysicalStopControl {
        private val started = AtomicBoolean(false)
        private val completed = CountDownLatch(1)

        fun request(device: RecorderDeviceV2, callbacks: RecorderPhysicalAdapterCallbacksV2) {
            if (!started.compareAndSet(false, true)) {
                return
            }
            Thread({
                try {
                    device.stop()
                } catch (failure: Throwable) {
                    callbacks.incident(
                        "stop",
                        failure.message ?: failure.javaClass.simpleName
                    )
                } finally {
                    completed.countDown()
                }
            }, "pririnix-recorder-v2-stop").also {
                it.isDaemon = true
                it.start()
            }
        }
        fun await(timeoutMs: Long): Boolean {
            return try {
                completed.count == 0L ||
                    timeoutMs > 0L && completed.await(
                        timeoutMs,
                        TimeUnit.MILLISECONDS
                    )
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
        }
        fun isCompleted(): Boolean = completed.count == 0L
    }

    // One-shot release with up to three tries 50 ms apart on a daemon thread; confirmed becomes
    // true only when release returns normally, and an interrupted retry delay ends the tries.
    // Waiters can tell a finished but unconfirmed release, isCompleted true and isConfirmed false,
    // from one still running.
    private class PhysicalReleaseControl {
        private val started = AtomicBoolean(false)
        private val completed = CountDownLatch(1)
        @Volatile
        private var confirmed = false
        private val attempts = AtomicInteger(0)

        fun request(
            device: RecorderDeviceV2,
            callbacks: RecorderPhysicalAdapterCallbacksV2
        ) {
            if (!started.compareAndSet(false, true)) {
                return
            }
            Thread({
                var lastFailure: Throwable? = null
                try {
                    // Up to three release attempts; the recorder is quarantined if none succeeds.
                    for (attempt in 1..MAX_PHYSICAL_RELEASE_ATTEMPTS) {
                        attempts.set(attempt)
                        try {
                            device.release()
                            confirmed = true
                            lastFailure = null
                            break
                        } catch (failure: Throwable) {
                            lastFailure = failure
                            callbacks.incident(
                                "release-retry",
                                "attempt=$attempt:${failure.message ?: failure.javaClass.simpleName}"
                            )
                            if (attempt < MAX_PHYSICAL_RELEASE_ATTEMPTS) {
                                try {
                                    Thread.sleep(PHYSICAL_RELEASE_RETRY_DELAY_MS)
                                } catch (_: InterruptedException) {
                                    Thread.currentThread().interrupt()
                                    break
                                }
                            }
                        }
                    }

                    if (!confirmed) {
                        callbacks.incident(
                            "release-quarantine",
                            "AudioRecord retained after 3 release attempts:" +
                                (lastFailure?.message ?: lastFailure?.javaClass?.simpleName
                                    ?: "unconfirmed")
                        )
                    }
                } finally {
                    completed.countDown()
                }
            }, "pririnix-recorder-v2-release").also {
                it.isDaemon = true
                it.start()
            }
        }
        fun isConfirmed(): Boolean =
            completed.count == 0L && confirmed
        fun attemptCount(): Int =
            attempts.get()
        /**
         * True only when the release thread has finished and confirmed; a timeout and a failed
         * release both give false.
         */
        fun awaitConfirmed(timeoutMs: Long): Boolean {
            val finished = try {
                completed.count == 0L ||
                    timeoutMs > 0L && completed.await(
                        timeoutMs,
                        TimeUnit.MILLISECONDS
                    )
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
            return finished && confirmed
        }

        fun isCompleted(): Boolean =
            completed.count == 0L
    }

    private enum class PhysicalStartOutcome {
        STARTED,
        FAILED
    }

    internal data class AudioProcessingStats(
        val admittedFrames: Long,
        val completedFrames: Long,
        val rejectedFrames: Long,
        val queueDepth: Int,
        val queueHighWater: Int
    )

    private companion object {
        /**
         * Minimum spacing of heartbeat telemetry pushes after the first usable frame.
         */
        const val TELEMETRY_HEARTBEAT_MS = 1_000L
        const val LATE_FINALIZER_POLL_MS = 100L
        const val MARK_PROCESSING_CAP_MS = 2_000L
        /**
         * Extra time a reader thread gets to exit after a confirmed release before the generation
         * is quarantined.
         */
        const val POST_RELEASE_READER_JOIN_CAP_MS = 1_000L
        /**
         * Longest wait for a drain marker to run in stop, rotation and recovery.
         */
        const val PROCESSING_DRAIN_CAP_MS = 1_000L
        /**
         * Longest wait for a processing worker to exit after close.
         */
        const val PROCESSING_CLOSE_CAP_MS = 500L
        /**
         * Grace period for a mark call that committed before its caller timed out.
         */
        const val ORDERED_CALL_COMMITTED_COMPLETION_CAP_MS = 250L
        const val MAX_PHYSICAL_RELEASE_ATTEMPTS = 3
        const val PHYSICAL_RELEASE_RETRY_DELAY_MS = 50L
        const val MAX_PREACTIVATION_FRAMES = 64
        /**
         * Used as both ids when the adapter starts turn-marked, so only activation with these
         * exact ids replays.
         */
        const val INTERNAL_ALREADY_ACTIVE_MARK_ID = "internal-already-active"
        const val INTERNAL_ALREADY_ACTIVE_ACTIVATION_ID = "internal-already-active"
        /**
         * Pre-mark probe thresholds used together in evaluatePremarkSourceHealth's live test.
         */
        const val MIN_PREMARK_HEALTH_MS = 250L
        const val MAX_PREMARK_UNIQUE_FINGERPRINTS = 8
        const val MIN_PREMARK_UNIQUE_FRAMES = 3
        const val MIN_PREMARK_SAMPLE_TRANSITIONS = 4
        /**
         * Also fixes the frame pool at 33 buffers.
         */
        const val AUDIO_PROCESSING_QUEUE_CAPACITY = 32
        /**
         * Stored as the read error code when a read's byte count is misaligned.
         */
        const val INVALID_PCM_ALIGNMENT_RESULT = -10_001
        private const val BOUNDED_LIFECYCLE_PROOF_VERSION = 1
    }
}
