/*
 * Wraps a RecorderCoordinatorV2 state machine and a physical adapter into one recorder session.
 * Host commands take commandLock, dispatch commands to the coordinator, update the owner lease,
 * the frame gate and the stop deadline, then call schedulePump. The pump runs on effectExecutor,
 * claims coordinator effects one at a time and has the adapter execute each one within a deadline.
 * The adapter reports back through the callback methods this class implements: dispatch feeds
 * results into the coordinator and relays them to the listener, and frame callbacks pass only when
 * the gate checked under commandLock allows it. requestedStopDeadlineAtMs is written by commands
 * and read by the pump without the lock.
 */
package com.pririnix.app.audio

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

internal class RecorderSessionV2(
    val context: RecorderDrainContextV2,
    val coordinatorId: String,
    initialSource: Int,
    private val proofVerifier: RecorderReleaseProofVerifierV2,
    adapterFactory: RecorderPhysicalAdapterFactoryV2,
    private val effectExecutor: Executor,
    private val listener: RecorderSessionListenerV2,
    private val clock: RecorderWallClockV2 = RecorderWallClockV2 {
        /**
         * Milliseconds come from the monotonic nanoTime, so every deadline is a point on one
         * elapsed-time line; for example, a nanoTime of 5_000_000_000 gives 5000.
         */
        System.nanoTime() / 1_000_000L
    },
) : RecorderPhysicalAdapterCallbacksV2 {
    private val coordinator =
        RecorderCoordinatorV2(initialSource, coordinatorId, proofVerifier)
    // Allows at most one pump to be queued or running: schedulePump sets it with compareAndSet,
    // and pump clears it only after its loop ends or fails.
    private val pumpScheduled = AtomicBoolean(false)
    // Guards the lease, permission, deadline and destroyed fields and orders host commands; the
    // frame gates and adapter authorization checks also take it.
    private val commandLock = Any()
    // The adapter receives this session as its callback target, and its reports come back through
    // the overrides below.
    private val adapter = adapterFactory.create(this)
    // Set by begin and cleared by stop, an accepted turn-mark cancel, forceRelease, the lifecycle
    // revokes and capture-excluding playback; while it is null, most capture commands reject with
    // INVALID_OWNER_LEASE.
    private var ownerLease: RecorderOwnerLeaseV2? = null
    private var playbackLease: PlaybackCaptureLeaseV2? = null
    // Volatile because pump reads it on the executor thread without taking commandLock.
    @Volatile private var requestedStopDeadlineAtMs: Long? = null
    // Becomes true only when a Start or Resume is accepted; a prewarm leaves it false, so frames
    // that arrive during prewarm are dropped.
    private var captureCallbacksPermitted = false
    // Only hostDestroyed sets it; after that, begin throws, foregrounding and activation are
    // refused, and no frames are delivered.
    private var destroyed = false

    // Syncs the foreground and permission state into the coordinator before BeginSession, so the
    // session is judged against current conditions. The generation is read fresh for each command
    // rather than cached.
    fun begin(
        prewarm: Boolean,
        foreground: Boolean,
        permissionGranted: Boolean,
    ): RecorderDecisionV2 = synchronized(commandLock) {
        check(!destroyed) { "recorder V2 session destroyed" }
        if (foreground) coordinator.dispatch(RecorderCommandV2.HostForegrounded)
        else coordinator.dispatch(RecorderCommandV2.HostBackgrounded)
        if (permissionGranted) coordinator.dispatch(RecorderCommandV2.PermissionGranted)
        else coordinator.dispatch(RecorderCommandV2.PermissionRevoked)
        var decision = coordinator.dispatch(
            RecorderCommandV2.BeginSession(coordinator.snapshot().generation),
        )
        if (decision.accepted) {
            // The lease is stored before Prewarm or Start is dispatched, so it stays set even if
            // that command is rejected, and startOrResume can retry with it.
            val lease = coordinator.issueOwnerLease("audio-stream-v2", context).also {
                ownerLease = it
            }
            decision = if (prewarm) coordinator.dispatch(
                RecorderCommandV2.Prewarm(lease, coordinator.snapshot().generation),
            ) else coordinator.dispatch(
                RecorderCommandV2.Start(lease, coordinator.snapshot().generation),
            )
            // Accepted with prewarm=true gives false; accepted with prewarm=false gives true.
            captureCallbacksPermitted = decision.accepted && !prewarm
            schedulePump()
        }
        // This is the Prewarm or Start result when BeginSession was accepted; otherwise it is the
        // BeginSession rejection.
        decision
    }

    // The lifecycle is checked under commandLock, but the adapter is asked after it is released:
    // the mark waits for the PCM worker, whose frame callbacks take commandLock.
    @Throws(InterruptedException::class, ExecutionException::class)
    fun markTurnStart(
        request: RecorderTurnMarkRequestV2,
    ): RecorderTurnMarkResponseV2 = synchronized(commandLock) {
        val ownership = request.ownership
        val lifecycleReady = !destroyed && ownerLease != null
        // A null result means the adapter must be asked after the lock is released. The checks run
        // in order: any mismatch in the four ownership fields comes first, then an already-marked
        // adapter skips the lifecycle checks so a repeated mark still reaches it, then the lease
        // and destroyed checks, then acceptsFrameInput.
        val lifecycleResponse = when {
            ownership.coordinatorId != coordinatorId ||
                ownership.clientTurnId != context.clientTurnId ||
                ownership.turnGeneration != context.turnGeneration ||
                ownership.nativeCaptureGeneration != context.nativeCaptureGeneration -> {
                RecorderTurnMarkResponseV2(
                    RecorderTurnMarkDecisionV2.OWNERSHIP_MISMATCH,
                    null,
                )
            }
            adapter.isTurnMarked() -> null
            !lifecycleReady -> {
                RecorderTurnMarkResponseV2(RecorderTurnMarkDecisionV2.NOT_READY, null)
            }
            coordinator.snapshot().acceptsFrameInput -> null
            else -> RecorderTurnMarkResponseV2(RecorderTurnMarkDecisionV2.NOT_READY, null)
        }
        // The elvis after the synchronized block calls adapter.markTurnStart only when this value
        // is null, and only once commandLock has been released.
        lifecycleResponse
    } ?: adapter.markTurnStart(request)

    // Reads the adapter directly without commandLock.
    val isTurnMarked: Boolean
        get() = adapter.isTurnMarked()

    // Unlike markTurnStart, the adapter runs under commandLock here, and a destroyed session is
    // reported as OWNERSHIP_MISMATCH with the detail TURN_NOT_READY.
    fun activateMarkedTurn(
        request: RecorderTurnActivationRequestV2,
    ): RecorderTurnActivationResponseV2 = synchronized(commandLock) {
        val ownership = request.ownership
        if (
            destroyed ||
            ownership.coordinatorId != coordinatorId ||
            ownership.clientTurnId != context.clientTurnId ||
            ownership.turnGeneration != context.turnGeneration ||
            ownership.nativeCaptureGeneration != context.nativeCaptureGeneration
        ) {
            return@synchronized RecorderTurnActivationResponseV2(
                RecorderTurnActivationDecisionV2.OWNERSHIP_MISMATCH,
                "TURN_NOT_READY",
            )
        }
        adapter.activateMarkedTurn(request)
    }

    // Destroyed is not checked, so a mark can still be cancelled after hostDestroyed. A CANCELLED
    // result ends capture like a privacy revoke.
    fun cancelTurnMark(
        request: RecorderTurnMarkCancelRequestV2,
    ): RecorderTurnMarkCancelResponseV2 = synchronized(commandLock) {
        val ownership = request.ownership
        if (
            ownership.coordinatorId != coordinatorId ||
            ownership.clientTurnId != context.clientTurnId ||
            ownership.turnGeneration != context.turnGeneration ||
            ownership.nativeCaptureGeneration != context.nativeCaptureGeneration
        ) {
            return@synchronized RecorderTurnMarkCancelResponseV2(
                RecorderTurnMarkCancelDecisionV2.OWNERSHIP_MISMATCH,
                false,
            )
        }
        val response = adapter.cancelTurnMark(request)
        if (response.decision == RecorderTurnMarkCancelDecisionV2.CANCELLED) {
            // The deadline is set before SafetyRevoke so the stop it queues picks it up; for
            // example, now=10_000 gives 10_350.
            requestedStopDeadlineAtMs = clock.nowMs() +
                PRIVACY_STOP_CAP_MS
            coordinator.dispatch(RecorderCommandV2.SafetyRevoke)
            captureCallbacksPermitted = false
            ownerLease = null
            schedulePump()
        }
        response
    }

    // ACTIVE returns success without dispatching anything, PREWARM_PAUSED sends Start, PAUSED
    // sends Resume, and any other phase is rejected.
    fun startOrResume(): RecorderDecisionV2 = synchronized(commandLock) {
        val lease = ownerLease ?: return rejected(RecorderRejectionV2.INVALID_OWNER_LEASE)
        val snapshot = coordinator.snapshot()
        val decision = when (snapshot.phase) {
            RecorderPhaseV2.ACTIVE -> RecorderDecisionV2(snapshot)
            RecorderPhaseV2.PREWARM_PAUSED -> coordinator.dispatch(
                RecorderCommandV2.Start(lease, snapshot.generation),
            )
            RecorderPhaseV2.PAUSED -> coordinator.dispatch(
                RecorderCommandV2.Resume(lease, snapshot.generation),
            )
            else -> rejected(RecorderRejectionV2.INVALID_PHASE)
        }
        // Frames open only on acceptance, but the pump is scheduled either way.
        if (decision.accepted) captureCallbacksPermitted = true
        schedulePump()
        decision
    }

    fun pause(): RecorderDecisionV2 = synchronized(commandLock) {
        val lease = ownerLease ?: return rejected(RecorderRejectionV2.INVALID_OWNER_LEASE)
        // Pausing stops the reader, and that stop is held to an 800 ms cap from now. The deadline
        // is set before dispatch, so a pump already running picks it up with the queued stop.
        requestedStopDeadlineAtMs = clock.nowMs() + PAUSE_STOP_CAP_MS
        val decision = coordinator.dispatch(
            RecorderCommandV2.Pause(lease, coordinator.snapshot().generation),
        )
        // Only an accepted Pause closes the frame gate; the deadline above is written either way.
        if (decision.accepted) {
            captureCallbacksPermitted = false
        }
        schedulePump()
        decision
    }

    // With no lease, a session that already holds a stop manifest returns its current state rather
    // than an error, so a repeated stop is reported as already done.
    fun stop(deadlineAtMs: Long): RecorderDecisionV2 = synchronized(commandLock) {
        val lease = ownerLease
        if (lease == null) {
            val latest = coordinator.snapshot()
            return if (latest.lastStopManifest != null) {
                RecorderDecisionV2(latest)
            } else {
                rejected(RecorderRejectionV2.INVALID_OWNER_LEASE)
            }
        }
        // Clamped by boundedDeadline: at now=1000, a request for 5000 becomes 1900, and a request
        // for 500 becomes 1000.
        requestedStopDeadlineAtMs = boundedDeadline(deadlineAtMs, USER_STOP_CAP_MS)
        val decision = coordinator.dispatch(RecorderCommandV2.Stop(lease))
        if (decision.accepted) {
            captureCallbacksPermitted = false
            ownerLease = null
        }
        schedulePump()
        decision
    }

    // Needs no lease. After SafetyRevoke, a coordinator left in STOPPING or FAILED is also sent
    // RetryCleanup at the latest generation. The SafetyRevoke decision is returned, not the
    // RetryCleanup one.
    fun forceRelease(deadlineAtMs: Long): RecorderDecisionV2 = synchronized(commandLock) {
        requestedStopDeadlineAtMs = boundedDeadline(deadlineAtMs, FORCE_STOP_CAP_MS)
        val decision = coordinator.dispatch(RecorderCommandV2.SafetyRevoke)
        captureCallbacksPermitted = false
        ownerLease = null
        val latest = coordinator.snapshot()
        if (latest.phase in setOf(RecorderPhaseV2.STOPPING, RecorderPhaseV2.FAILED)) {
            coordinator.dispatch(RecorderCommandV2.RetryCleanup(latest.generation))
        }
        schedulePump()
        decision
    }

    // Without a lease, an acknowledgment is allowed only once a stop manifest exists and the
    // physical phase is NONE. The adapter must accept the cursor first; only a lease holder also
    // dispatches AcknowledgeAudio, and otherwise a decision is built from the latest snapshot.
    fun acknowledgeAudio(
        cursor: RecorderAudioCursorV2,
    ): RecorderDecisionV2 = synchronized(commandLock) {
        val lease = ownerLease
        val latest = coordinator.snapshot()
        if (
            lease == null &&
            (latest.lastStopManifest == null || latest.physicalPhase != RecorderPhysicalPhaseV2.NONE)
        ) {
            return rejected(RecorderRejectionV2.INVALID_OWNER_LEASE)
        }
        if (!adapter.acknowledgeAudio(cursor)) {
            return rejected(RecorderRejectionV2.INVALID_RESOURCE)
        }
        if (lease != null) {
            coordinator.dispatch(RecorderCommandV2.AcknowledgeAudio(lease, cursor))
        } else {
            RecorderDecisionV2(latest)
        }
    }

    // ownerLease is passed as is, including null, and the coordinator decides whether that is
    // acceptable.
    fun changeSource(source: Int): RecorderDecisionV2 = synchronized(commandLock) {
        val snapshot = coordinator.snapshot()
        val decision = coordinator.dispatch(
            RecorderCommandV2.ChangeSource(source, ownerLease, snapshot.generation),
        )
        schedulePump()
        decision
    }

    // The lease is issued before dispatch but kept only when accepted. Accepted playback that
    // excludes capture drops the owner lease and the frame gate and sets a 350 ms privacy stop
    // deadline.
    fun beginPlayback(excludesCapture: Boolean): RecorderDecisionV2 = synchronized(commandLock) {
        val snapshot = coordinator.snapshot()
        val lease = coordinator.issuePlaybackLease("audio-playback-v2", excludesCapture)
        val decision = coordinator.dispatch(
            RecorderCommandV2.BeginPlayback(lease, snapshot.generation),
        )
        if (decision.accepted) playbackLease = lease
        if (decision.accepted && excludesCapture) {
            captureCallbacksPermitted = false
            ownerLease = null
            requestedStopDeadlineAtMs = clock.nowMs() + PRIVACY_STOP_CAP_MS
        }
        schedulePump()
        decision
    }

    fun endPlayback(): RecorderDecisionV2 = synchronized(commandLock) {
        // Rejects when no playback is active, because only an accepted BeginPlayback stores the
        // lease.
        val lease = playbackLease ?: return rejected(RecorderRejectionV2.INVALID_PLAYBACK_LEASE)
        val decision = coordinator.dispatch(RecorderCommandV2.EndPlayback(lease))
        if (decision.accepted) playbackLease = null
        schedulePump()
        decision
    }

    // Of the four lifecycle revokes, only hostDestroyed is terminal.
    fun hostBackgrounded(): RecorderDecisionV2 =
        lifecycleRevoke(RecorderCommandV2.HostBackgrounded, terminal = false)

    fun permissionRevoked(): RecorderDecisionV2 =
        lifecycleRevoke(RecorderCommandV2.PermissionRevoked, terminal = false)

    fun screenTurnedOff(): RecorderDecisionV2 =
        lifecycleRevoke(RecorderCommandV2.ScreenTurnedOff, terminal = false)

    fun hostDestroyed(): RecorderDecisionV2 =
        lifecycleRevoke(RecorderCommandV2.HostDestroyed, terminal = true)

    // A false permissionGranted dispatches nothing here, whereas begin would send
    // PermissionRevoked.
    fun hostForegrounded(permissionGranted: Boolean): RecorderDecisionV2 =
        synchronized(commandLock) {
            if (destroyed) return rejected(RecorderRejectionV2.HOST_DESTROYED)
            val decision = coordinator.dispatch(RecorderCommandV2.HostForegrounded)
            if (permissionGranted) coordinator.dispatch(RecorderCommandV2.PermissionGranted)
            schedulePump()
            decision
        }

    // Compares the same four ownership fields as the turn-mark methods, without checking destroyed
    // and without taking commandLock.
    fun matches(
        requestedCoordinatorId: String,
        clientTurnId: String,
        turnGeneration: Long,
        nativeCaptureGeneration: Long,
    ): Boolean =
        coordinatorId == requestedCoordinatorId &&
            context.clientTurnId == clientTurnId &&
            context.turnGeneration == turnGeneration &&
            context.nativeCaptureGeneration == nativeCaptureGeneration

    // Returns the coordinator snapshot without taking commandLock.
    fun state(): RecorderCoordinatorStateV2 = coordinator.snapshot()

    // The manifest passes through the adapter, so the result reflects the acknowledged cursor; it
    // is null while the coordinator holds no stop manifest.
    fun latestStopManifest(): RecorderStopManifestV2? = synchronized(commandLock) {
        coordinator.snapshot().lastStopManifest?.let(adapter::manifestAfterAcknowledgedCursor)
    }

    fun hasPhysicalResource(): Boolean = adapter.hasPhysicalResource()

    // True only when the adapter holds no resource, the physical phase is NONE, no effect is
    // executing or claimed, and none of the five listed recorder effect kinds is still queued.
    // Other queued effect kinds do not count.
    fun physicalReleaseSettled(): Boolean = synchronized(commandLock) {
        val latest = coordinator.snapshot()
        !adapter.hasPhysicalResource() &&
            latest.physicalPhase == RecorderPhysicalPhaseV2.NONE &&
            latest.executingEffect == null &&
            latest.activeEffectClaim == null &&
            latest.pendingEffects.none { envelope ->
                when (envelope.effect) {
                    is RecorderEffectV2.OpenRecorder,
                    is RecorderEffectV2.StartReader,
                    is RecorderEffectV2.StopAndDrain,
                    is RecorderEffectV2.CloseRecorder,
                    is RecorderEffectV2.ResolveCancelledOpen,
                    -> true
                    else -> false
                }
            }
    }

    // The deadline is set before dispatch so a pump already in its loop uses the 350 ms cap for
    // the stop this command queues. The lease and the frame gate are dropped whether or not the
    // command is accepted.
    private fun lifecycleRevoke(
        command: RecorderCommandV2,
        terminal: Boolean,
    ): RecorderDecisionV2 = synchronized(commandLock) {
        requestedStopDeadlineAtMs = clock.nowMs() + PRIVACY_STOP_CAP_MS
        val decision = coordinator.dispatch(command)
        captureCallbacksPermitted = false
        ownerLease = null
        if (terminal) destroyed = true
        schedulePump()
        decision
    }

    // Called by the adapter while effects run; here coordinator.dispatch runs without commandLock.
    // Accepted results are forwarded to the matching listener method.
    override fun dispatch(command: RecorderCommandV2): Boolean {
        val decision = coordinator.dispatch(command)
        if (decision.accepted) {
            when (command) {
                is RecorderCommandV2.RecorderOpened -> listener.onRecorderOpened(command.telemetry)
                is RecorderCommandV2.ReaderStarted -> coordinator.snapshot()
                    .recorderTelemetry
                    ?.let(listener::onReaderStarted)
                is RecorderCommandV2.StopAndSnapshotCompleted -> {
                    // The stop has finished, so the stored deadline is cleared. Without this, the
                    // next StopAndDrain would inherit a deadline that has already passed. A command
                    // that has since queued a new stop owns the deadline it set, so it is kept.
                    synchronized(commandLock) {
                        if (coordinator.snapshot().stopOperation == null) requestedStopDeadlineAtMs = null
                    }
                    // The manifest is handed to the listener after the deadline lock is released.
                    listener.onManifest(command.manifest)
                }
                is RecorderCommandV2.RecorderOpenFailed ->
                    listener.onIncident("open", command.message)
                is RecorderCommandV2.ReaderFailed ->
                    listener.onIncident("read", command.message)
                is RecorderCommandV2.StopAndSnapshotTimedOut ->
                    listener.onIncident("stop-and-snapshot", "bounded native stop timed out")
                is RecorderCommandV2.RecorderClosed ->
                    listener.onPhysicalReleaseConfirmed()
                is RecorderCommandV2.CancelledOpenReleased -> if (command.releaseConfirmed) {
                    listener.onPhysicalReleaseConfirmed()
                }
                else -> Unit
            }
        } else {
            // The incident text is the command's simple class name, a colon, then the rejection.
            listener.onIncident(
                "coordinator-callback",
                "${command.javaClass.simpleName}:${decision.rejection}",
            )
        }
        // Runs after every callback. If a pump is already running, compareAndSet fails here and
        // the running loop claims any newly queued effect.
        schedulePump()
        return decision.accepted
    }

    override fun emitFrame(chunk: RecorderDrainedAudioChunkV2) {
        // The gate is read under commandLock, but the listener is called after the lock is
        // released, so listener work never holds it; the listener receives a copy() of the chunk.
        val allowed = synchronized(commandLock) {
            captureCallbacksPermitted &&
                !destroyed &&
                coordinator.snapshot().acceptsFrameInput
        }
        if (allowed) listener.onFrame(chunk.copy())
    }

    // True only if the adapter's request still equals the coordinator's openRequest, the phase is
    // OPENING, capture is permitted and the session is not destroyed, so a newer request or a
    // revoke turns it false.
    override fun openPlanStillAuthorized(request: RecorderOpenRequestV2): Boolean =
        synchronized(commandLock) {
            val latest = coordinator.snapshot()
            !destroyed &&
                latest.openRequest == request &&
                latest.physicalPhase == RecorderPhysicalPhaseV2.OPENING &&
                latest.capturePermitted
        }

    // The action runs under commandLock, and thanks to && short-circuiting it runs only after
    // every check passes; its result becomes the return value.
    override fun runInternalTransitionIfAuthorized(action: () -> Boolean): Boolean =
        synchronized(commandLock) {
            val latest = coordinator.snapshot()
            !destroyed &&
                captureCallbacksPermitted &&
                latest.capturePermitted &&
                latest.acceptsFrameInput &&
                latest.phase !in setOf(
                    RecorderPhaseV2.STOPPING,
                    RecorderPhaseV2.STOPPED,
                    RecorderPhaseV2.FAILED,
                ) &&
                action()
        }

    override fun emitMonitorFrame(frame: RecorderMonitorFrameV2) {
        // Uses the same gate as emitFrame.
        val allowed = synchronized(commandLock) {
            captureCallbacksPermitted &&
                !destroyed &&
                coordinator.snapshot().acceptsFrameInput
        }
        if (allowed) listener.onMonitorFrame(frame.copy())
    }

    override fun emitActiveFrame(frame: RecorderActiveFrameV2) {
        // Uses the same gate as emitFrame.
        val allowed = synchronized(commandLock) {
            captureCallbacksPermitted &&
                !destroyed &&
                coordinator.snapshot().acceptsFrameInput
        }
        if (allowed) listener.onActiveFrame(frame.copy())
    }

    override fun captureLeaseChanged(
        effect: RecorderEffectV2.CaptureLeaseSignal,
    ) {
        // Forwarded without the frame gate.
        listener.onCaptureLeaseChanged(effect.copy())
    }

    override fun telemetry(snapshot: RecorderRuntimeTelemetryV2) {
        listener.onTelemetry(snapshot.copy())
    }

    override fun sourceHealthReopened(telemetry: RecorderOpenTelemetryV2) {
        listener.onSourceHealthReopened(telemetry.copy())
    }

    override fun sourceHealthValidated(telemetry: RecorderOpenTelemetryV2) {
        listener.onSourceHealthValidated(telemetry.copy())
    }

    override fun diagnostic(
        eventName: String,
        fields: Map<String, NativeVoiceDiagnosticValueV2>,
    ) {
        // toMap passes the listener its own map instead of the adapter's.
        listener.onDiagnostic(eventName, fields.toMap())
    }

    override fun turnMarkPrepared(
        request: RecorderTurnMarkRequestV2,
        response: RecorderTurnMarkResponseV2,
    ) {
        // Ownership is checked again because the mark was prepared outside commandLock, and the
        // session may have been destroyed in the meantime.
        val currentlyOwned = synchronized(commandLock) {
            !destroyed &&
                request.ownership.coordinatorId == coordinatorId &&
                request.ownership.clientTurnId == context.clientTurnId &&
                request.ownership.turnGeneration == context.turnGeneration &&
                request.ownership.nativeCaptureGeneration == context.nativeCaptureGeneration
        }
        if (currentlyOwned) listener.onTurnMarkPrepared(request, response)
    }

    override fun turnMarkFailed(
        request: RecorderTurnMarkRequestV2,
        failureCode: String,
    ) {
        // Forwarded without an ownership check.
        listener.onTurnMarkFailed(request, failureCode)
    }

    override fun incident(stage: String, message: String) {
        listener.onIncident(stage, message)
    }

    private fun schedulePump() {
        // Returns if a pump is already queued or running.
        if (!pumpScheduled.compareAndSet(false, true)) return
        try {
            effectExecutor.execute { pump() }
        } catch (throwable: Throwable) {
            // If execute throws, the flag is reset so a later command can schedule again; queued
            // effects stay pending until then.
            pumpScheduled.set(false)
            listener.onIncident(
                "effect-executor",
                throwable.message ?: throwable.javaClass.simpleName,
            )
        }
    }

    private fun pump() {
        try {
            while (true) {
                // Loops until the coordinator has no effect to claim.
                val claim = coordinator.claimNextEffect() ?: break
                // For a StopAndDrain, a stored deadline takes priority; otherwise the cap is
                // chosen by reason. At now=2000, a STOP reason gives 2900, any other reason gives
                // 2350, and a non-stop effect gets 4000.
                val deadlineAtMs = when (val effect = claim.effect) {
                    is RecorderEffectV2.StopAndDrain -> requestedStopDeadlineAtMs
                        ?: (clock.nowMs() + if (effect.operation.reason ==
                            ReaderStopReasonV2.STOP
                        ) {
                            USER_STOP_CAP_MS
                        } else {
                            PRIVACY_STOP_CAP_MS
                        })
                    else -> clock.nowMs() + NON_STOP_EFFECT_CAP_MS
                }
                // The coordinator runs the claim and hands the effect and its permit to the
                // adapter together with the deadline.
                coordinator.runClaim(claim) { effect, permit ->
                    adapter.execute(effect, permit, deadlineAtMs)
                }
            }
        } catch (throwable: Throwable) {
            try {
                listener.onIncident(
                    "effect-pump",
                    throwable.message ?: throwable.javaClass.simpleName,
                )
            } finally {
                // Even after a failure the flag is cleared, and the pump is rescheduled while
                // effects are pending or a claim is active.
                pumpScheduled.set(false)
                val latest = coordinator.snapshot()
                if (latest.pendingEffects.isNotEmpty() || latest.activeEffectClaim != null) {
                    schedulePump()
                }
            }
            return
        }
        // The flag is cleared before the final check: an effect queued after the last claim, while
        // the flag was still true, had its schedulePump ignored, so this check picks it up.
        pumpScheduled.set(false)
        val latest = coordinator.snapshot()
        if (latest.pendingEffects.isNotEmpty() || latest.activeEffectClaim != null) {
            schedulePump()
        }
    }

    private fun boundedDeadline(requestedAtMs: Long, capMs: Long): Long {
        val now = clock.nowMs()
        // Clamps the request into the range now to now plus the cap, so a deadline already in the
        // past becomes now.
        return min(max(requestedAtMs, now), now + capMs)
    }

    // Builds a rejection from the current snapshot without dispatching anything.
    private fun rejected(reason: RecorderRejectionV2): RecorderDecisionV2 =
        RecorderDecisionV2(
            state = coordinator.snapshot(),
            accepted = false,
            rejection = reason,
        )

    // Caps in milliseconds: 900 for a user stop, 800 for pause and force, 350 for privacy revokes,
    // and 2000 for effects other than StopAndDrain.
    companion object {
        private const val USER_STOP_CAP_MS = 900L
        private const val PAUSE_STOP_CAP_MS = 800L
        private const val PRIVACY_STOP_CAP_MS = 350L
        private const val FORCE_STOP_CAP_MS = 800L
        private const val NON_STOP_EFFECT_CAP_MS = 2_000L
    }
}
