package com.pririnix.app.audio

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

class BoundedRecorderPhysicalAdapterV2(
    private val callbacks: RecorderPhysicalAdapterCallbacksV2,
    private val clock: RecorderWallClockV2,
) : RecorderPhysicalEffectAdapterV2 {
    private val physicalLock = Any()
    private val turnMarkOwnership: RecorderTurnMarkOwnershipV2
    private val captureStopping: AtomicBoolean
    private val sourceHealthValidated: AtomicBoolean
    private var resource: Resource? = null
    private var reader: Reader? = null
    private var captureBuffer: RecorderCaptureBufferV2? = null
    private var preparedTurnMarkRequest: RecorderTurnMarkRequestV2? = null
    private var preparedTurnMarkResponse: RecorderTurnMarkResponseV2? = null
    private var pendingTurnMark: PendingTurnMark? = null
    private var activatedMarkRequestId: String? = null
    private var activationRequestId: String? = null
    private val preActivationFrames: ArrayDeque<RecorderActiveFrameV2>
    private var preActivationTransportDispatchCount = 0
    private var cancelledMarkRequestId: String? = null
    private var cancelledPhysicalTurnMarked = false

    private fun completePendingTurnMark(worker: Reader) {
        var prepared: Pair<RecorderTurnMarkRequestV2, RecorderTurnMarkResponseV2?>? = null
        var reason: String? = null
        synchronized(physicalLock) {
            val pending = pendingTurnMark ?: return
            // A mark whose deadline has passed is dropped and reported as a timeout before any
            // ownership check, so a stale request never reaches the boundary.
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
                allowPartialPreRoll = true,
            )
            // The pending mark is consumed once the boundary has answered, whether or not it
            // accepted, so the same request is never marked twice.
            pendingTurnMark = null
            reason = if (response.decision != RecorderTurnMarkDecisionV2.NEW) {
                prepared = pending.request to null
                "TURN_MARK_CONFLICT"
            } else {
                val result = checkNotNull(response.result)
                worker.resource.telemetry.turnMarked(clock.nowMs())
                preparedTurnMarkRequest = pending.request
                preparedTurnMarkResponse = response
                // Chunks promoted by the mark are counted as transport dispatches still owed; they
                // are replayed when the turn is activated.
                preActivationTransportDispatchCount += result.promotedChunkCount
                prepared = pending.request to response
                null
            }
        }
        // Callbacks run outside the lock so listener code cannot block or re-enter the physical
        // state while it is held.
        val completed = prepared ?: return
        val response = completed.second
        // A null response means the mark failed, and in that case reason was always set inside the
        // lock.
        if (response == null) callbacks.turnMarkFailed(completed.first, checkNotNull(reason))
        else {
            callbacks.telemetry(worker.resource.snapshot())
            callbacks.turnMarkPrepared(completed.first, response)
        }
    }

    override fun activateMarkedTurn(request: RecorderTurnActivationRequestV2): RecorderTurnActivationResponseV2 {
        // The ownership check happens before the lock because it compares against a field that is
        // never reassigned.
        if (request.ownership != turnMarkOwnership) return RecorderTurnActivationResponseV2(RecorderTurnActivationDecisionV2.OWNERSHIP_MISMATCH, "TURN_NOT_READY")
        var frames = emptyList<RecorderActiveFrameV2>()
        var transportDispatch: RecorderReaderLeaseV2? = null
        var transportDispatchCount = 0
        val response = synchronized(physicalLock) {
            when {
                // A cancelled mark blocks every later activation, including one whose ids match.
                cancelledMarkRequestId != null -> RecorderTurnActivationResponseV2(RecorderTurnActivationDecisionV2.CONFLICT, "TURN_ACTIVATION_CONFLICT")
                activatedMarkRequestId != null -> {
                    // The same activation is idempotent only when both the mark id and the
                    // activation id match; any other pair conflicts.
                    if (activatedMarkRequestId == request.markRequestId && activationRequestId == request.activationRequestId) RecorderTurnActivationResponseV2(RecorderTurnActivationDecisionV2.REPLAY, "TURN_ACTIVE")
                    else RecorderTurnActivationResponseV2(RecorderTurnActivationDecisionV2.CONFLICT, "TURN_ACTIVATION_CONFLICT")
                }
                else -> {
                    val prepared = preparedTurnMarkRequest
                    val worker = reader
                    // Activation needs a prepared mark for this request and a reader that is live,
                    // not revoked, and bound to the current resource while capture is not
                    // stopping.
                    if (prepared?.markRequestId == request.markRequestId && prepared.ownership == request.ownership && worker != null && !worker.revoked.get() && resource === worker.resource && !captureStopping.get()) {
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
        // Buffered frames are emitted before the owed dispatches so consumers see the pre-roll
        // audio first. Both steps run outside the lock.
        if (response.decision == RecorderTurnActivationDecisionV2.ACTIVATED) {
            frames.forEach(callbacks::emitActiveFrame)
            val activeWorker = checkNotNull(transportDispatch)
            // One ReaderFrameAvailable is sent per promoted chunk. A rejected dispatch is reported
            // as an incident and does not undo the activation.
            repeat(transportDispatchCount) {
                if (!callbacks.dispatch(RecorderCommandV2.ReaderFrameAvailable(activeWorker)))
                    callbacks.incident("turn-activation", "TRANSPORT_DISPATCH_REJECTED")
            }
        }
        return response
    }

    override fun cancelTurnMark(request: RecorderTurnMarkCancelRequestV2): RecorderTurnMarkCancelResponseV2 {
        if (request.ownership != turnMarkOwnership) return RecorderTurnMarkCancelResponseV2(RecorderTurnMarkCancelDecisionV2.OWNERSHIP_MISMATCH, false)
        return synchronized(physicalLock) {
            when {
                // Once a turn is activated it can no longer be cancelled. The flag reports true
                // because a physical mark exists.
                activatedMarkRequestId != null -> RecorderTurnMarkCancelResponseV2(RecorderTurnMarkCancelDecisionV2.CONFLICT, true)
                cancelledMarkRequestId != null -> RecorderTurnMarkCancelResponseV2(
                    if (cancelledMarkRequestId == request.markRequestId) RecorderTurnMarkCancelDecisionV2.REPLAY else RecorderTurnMarkCancelDecisionV2.CONFLICT,
                    cancelledPhysicalTurnMarked,
                )
                else -> {
                    val pending = pendingTurnMark
                    val prepared = preparedTurnMarkRequest
                    val preparedMatch = prepared?.markRequestId == request.markRequestId
                    // A cancel must name either the pending or the prepared mark. Otherwise it
                    // conflicts, reporting whether some other mark was prepared.
                    if (pending?.request?.markRequestId != request.markRequestId && !preparedMatch) RecorderTurnMarkCancelResponseV2(
                        RecorderTurnMarkCancelDecisionV2.CONFLICT,
                        prepared != null,
                    ) else {
                        pendingTurnMark = null
                        cancelledMarkRequestId = request.markRequestId
                        // This records whether the boundary had already marked the turn, so that a
                        // replayed cancel returns the same answer.
                        cancelledPhysicalTurnMarked = preparedMatch
                        // Audio and dispatch counts buffered for the cancelled mark are discarded
                        // so they cannot leak into a later activation.
                        preActivationFrames.clear()
                        preActivationTransportDispatchCount = 0
                        RecorderTurnMarkCancelResponseV2(RecorderTurnMarkCancelDecisionV2.CANCELLED, preparedMatch)
                    }
                }
            }
        }
    }

    override fun manifestAfterAcknowledgedCursor(manifest: RecorderStopManifestV2): RecorderStopManifestV2 {
        val sealed = synchronized(physicalLock) { captureBuffer } ?: throw IllegalStateException("sealed capture buffer is unavailable")
        // The snapshot is taken at the acknowledged cursor, so only audio that has already been
        // acknowledged is compared.
        val trusted = sealed.snapshot(sealed.acknowledgedCursor())
        // Every summary field must match the retained PCM exactly; any drift throws rather than
        // returning a manifest that disagrees with the audio.
        if (
            trusted.lastAudioSeq != manifest.lastAudioSeq ||
            trusted.totalAudioBytes != manifest.totalAudioBytes ||
            trusted.audioSha256 != manifest.audioSha256 ||
            trusted.capturedDurationMs != manifest.capturedDurationMs ||
            trusted.voicedEvidenceMs != manifest.voicedEvidenceMs ||
            trusted.classification != manifest.classification
        ) throw IllegalStateException("sealed manifest no longer matches retained immutable PCM")
        // Chunks are always taken from the retained buffer snapshot and never from the incoming
        // manifest.
        return manifest.copy(chunks = trusted.chunks)
    }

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

}
