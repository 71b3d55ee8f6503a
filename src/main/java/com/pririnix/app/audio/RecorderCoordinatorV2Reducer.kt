/*
 * Computes, for each capture command or physical callback, a new immutable coordinator state and
 * whether the input was accepted; hardware work is only described, as effect envelopes queued in
 * pendingEffects. reduce routes each command to a handler that checks generation, lease identity
 * and physical phase, then copies the state and enqueues open, reader-start, stop-and-drain,
 * cancelled-open release, close, frame or lease-signal effects. A driver takes one envelope
 * through claimNextEffect, reports issuance through commitEffectInvocation and the outcome through
 * completeEffect, and physical callbacks come back as commands matched to the exact request, lease
 * or operation. Rejected inputs return the state unchanged; requireValid states the invariants.
 */
package com.pririnix.app.audio

import java.util.Collections

/**
 * Pure V2 microphone-ownership reducer. Generations, owner and playback leases, and sequences
 * are checked so that stale commands and callbacks are rejected.
 */
internal object RecorderCoordinatorV2Reducer {
    /**
     * Upper bound for capturedDurationMs and voicedEvidenceMs in a stop manifest: 15 × 60 × 1,000
     * = 900,000 ms.
     */
    private const val MAX_CAPTURE_DURATION_MS = 15L * 60L * 1_000L
    /**
     * Per-chunk cap of 147,456 bytes; every drained chunk must have a length in 1..this and a
     * whole number of frames.
     */
    private const val MAX_AUDIO_CHUNK_BYTES = 144L * 1024L
    /**
     * Cap of 196,608 base64 characters per chunk. A full 147,456-byte chunk encodes to 147,456 / 3
     * × 4 = 196,608 characters, so this limit and the byte limit agree exactly.
     */
    private const val MAX_AUDIO_BASE64_CHARS = 192 * 1024
    /**
     * Bounds both the number of drained chunks in one manifest and each audio sequence number,
     * which must lie in 0..4,095.
     */
    private const val MAX_TURN_AUDIO_CHUNKS = 4_096
    /**
     * 16 MiB, or 16,777,216 bytes, caps totalAudioBytes in cursors and manifests for one turn.
     */
    private const val MAX_TURN_AUDIO_BYTES = 16L * 1024L * 1024L
    /**
     * Maximum length for identifiers checked by isValidId, release tokens included.
     */
    private const val MAX_ID_CHARS = 128
    /**
     * A release proof is accepted only when its proofVersion equals this value exactly.
     */
    private const val RELEASE_PROOF_VERSION = 1
    /**
     * Public lower bound for a drain context's minVoicedMs, checked by isValidDrainContext
     * together with the upper bound on the next line.
     */
    const val MIN_VOICED_MS_MIN = 100L
    const val MIN_VOICED_MS_MAX = 15_000L

    /**
     * Accepts exactly 64 lowercase hex characters. Uppercase digests fail the check.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")
    /**
     * Standard alphabet with '+' and '/', length a multiple of four, and '=' padding only at the
     * end. Whitespace and URL-safe characters do not match.
     */
    private val BASE64 = Regex("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$")
    /**
     * The first character must be a letter or digit; after it '.', '_', ':' and '-' are also
     * allowed. The colons in generated release tokens therefore still pass.
     */
    private val ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]*$")

    /**
     * Single entry point for commands and callbacks. The result carries the next state and, on
     * rejection, a reason, and the state passed in is returned unchanged in that case. Callers
     * must feed the returned state back in, since every later check compares against it.
     */
    fun reduce(state: RecorderCoordinatorStateV2, command: RecorderCommandV2): RecorderDecisionV2 =
        when (command) {
            is RecorderCommandV2.BeginSession -> beginSession(state, command.expectedGeneration)
            // Ending a session goes through the same path as a privacy revoke and also disarms the
            // session. It has no generation or lease check, so it is accepted in any state.
            RecorderCommandV2.EndSession -> privacyRevoke(state, disarmSession = true, ReaderStopReasonV2.PRIVACY)
            is RecorderCommandV2.Start -> start(state, command.lease, command.expectedGeneration)
            is RecorderCommandV2.Prewarm -> prewarm(state, command.lease, command.expectedGeneration)
            is RecorderCommandV2.Pause -> pause(state, command.lease, command.expectedGeneration)
            is RecorderCommandV2.Resume -> resume(state, command.lease, command.expectedGeneration)
            is RecorderCommandV2.Stop -> ownerStop(state, command.lease)
            is RecorderCommandV2.ChangeSource -> changeSource(state, command)
            is RecorderCommandV2.AcknowledgeAudio -> acknowledgeAudio(state, command)
            // Restoring the foreground only sets the flag. The session and safety arming cleared
            // by the matching revoke stay cleared until a new BeginSession.
            RecorderCommandV2.HostForegrounded -> restoreForeground(state)
            // Each revocation clears its gate flag in the copy handed to privacyRevoke, so the
            // revoke, and the capture signal it enqueues, are computed from the updated flags.
            RecorderCommandV2.HostBackgrounded -> privacyRevoke(state.copy(foregroundIntent = false), disarmSession = true, ReaderStopReasonV2.PRIVACY)
            RecorderCommandV2.HostDestroyed -> privacyRevoke(state.copy(hostAlive = false, foregroundIntent = false), disarmSession = true, ReaderStopReasonV2.PRIVACY)
            RecorderCommandV2.ScreenTurnedOn -> restoreScreen(state)
            RecorderCommandV2.ScreenTurnedOff -> privacyRevoke(state.copy(screenOn = false), disarmSession = true, ReaderStopReasonV2.PRIVACY)
            RecorderCommandV2.PermissionGranted -> restorePermission(state)
            // Permission loss follows the same revoke path as backgrounding: capture ownership is
            // dropped, the session is disarmed and a stop is requested for any open recorder.
            RecorderCommandV2.PermissionRevoked -> privacyRevoke(state.copy(permissionGranted = false), disarmSession = true, ReaderStopReasonV2.PRIVACY)
            RecorderCommandV2.SafetyRevoke -> privacyRevoke(state, disarmSession = true, ReaderStopReasonV2.PRIVACY)
            is RecorderCommandV2.RetryCleanup -> retryCleanup(state, command.expectedGeneration)
            is RecorderCommandV2.BeginPlayback -> beginPlayback(state, command)
            is RecorderCommandV2.EndPlayback -> endPlayback(state, command.lease)
            is RecorderCommandV2.RecorderOpened -> recorderOpened(state, command)
            is RecorderCommandV2.RecorderOpenFailed -> recorderOpenFailed(state, command)
            is RecorderCommandV2.RecorderClosed -> recorderClosed(state, command.request)
            is RecorderCommandV2.CancelledOpenReleased -> cancelledOpenReleased(state, command)
            is RecorderCommandV2.ReaderStarted -> readerStarted(state, command.lease)
            is RecorderCommandV2.ReaderFrameAvailable -> readerFrameAvailable(state, command.lease)
            is RecorderCommandV2.ReaderTerminated -> readerTerminal(state, command.lease, null)
            is RecorderCommandV2.ReaderFailed -> readerTerminal(state, command.lease, command.message)
            is RecorderCommandV2.StopAndSnapshotCompleted -> stopAndSnapshotCompleted(state, command)
            is RecorderCommandV2.OpenTimedOut -> openTimedOut(state, command.request)
            is RecorderCommandV2.ReaderStartTimedOut -> readerStartTimedOut(state, command.lease)
            is RecorderCommandV2.ReaderStopTimedOut -> readerStopTimedOut(state, command.lease)
            is RecorderCommandV2.StopAndSnapshotTimedOut -> stopSnapshotTimedOut(state, command.operation)
            is RecorderCommandV2.CloseTimedOut -> closeTimedOut(state, command.request)
        }

    /**
     * Starts a new session by re-arming both flags and bumping sessionEpoch and generation. Owner
     * leases issued under the previous epoch or generation then fail acquireOwner and are reported
     * as STALE_OWNER_INTENT.
     */
    private fun beginSession(
        state: RecorderCoordinatorStateV2,
        expected: Long,
    ): RecorderDecisionV2 {
        // Every generation-checked command must quote the current generation. Any accepted change
        // that bumps it makes such commands prepared earlier arrive as STALE_COMMAND.
        if (expected != state.generation) return reject(state, RecorderRejectionV2.STALE_COMMAND)
        if (!state.hostAlive) return reject(state, RecorderRejectionV2.HOST_DESTROYED)
        // A playback lease that excludes capture blocks arming as well as capture itself, until
        // EndPlayback clears it.
        if (!state.baseSafetyGatesOpen || state.playbackLease?.excludesCapture == true) {
            return reject(state, RecorderRejectionV2.GATES_NOT_ARMED)
        }
        // A session can be armed only from STOPPED or FAILED with no open request, recorder,
        // reader, stop operation or cancelled-open release outstanding. A failed coordinator
        // therefore has to finish its physical cleanup first.
        if (state.hasPhysicalWork() || state.phase !in setOf(RecorderPhaseV2.STOPPED, RecorderPhaseV2.FAILED)) {
            return reject(state, RecorderRejectionV2.INVALID_PHASE)
        }
        // Entering from FAILED also clears failure and any leftover drainContext, so the next
        // owner lease brings a fresh context.
        val next = state.copy(
            phase = RecorderPhaseV2.STOPPED,
            sessionArmed = true,
            safetyArmed = true,
            sessionEpoch = nextCounter(state.sessionEpoch),
            generation = nextCounter(state.generation),
            drainContext = null,
            failure = null,
        )
        return accept(next.enqueueCaptureSignal())
    }

    /**
     * Grants active capture to a lease. From STOPPED it acquires ownership. From PREWARM_PAUSED
     * acquireOwner accepts only the lease that is already the owner, because any other lease is
     * refused while an owner is set.
     */
    private fun start(
        state: RecorderCoordinatorStateV2,
        lease: RecorderOwnerLeaseV2,
        expected: Long,
    ): RecorderDecisionV2 {
        if (expected != state.generation) return reject(state, RecorderRejectionV2.STALE_COMMAND)
        if (!state.capturePermitted) return reject(state, gateRejection(state))
        // A repeated Start from the current owner while ACTIVE is accepted with no change and no
        // generation bump. It must still quote the current generation, since that check comes
        // first.
        if (state.phase == RecorderPhaseV2.ACTIVE && state.ownerLease === lease) return accept(state)
        if (state.phase !in setOf(RecorderPhaseV2.STOPPED, RecorderPhaseV2.PREWARM_PAUSED)) {
            return reject(state, RecorderRejectionV2.INVALID_PHASE)
        }
        // acquireOwner returns null for any lease it cannot accept; rejectOwner then picks the
        // reason reported for the refusal.
        val owned = acquireOwner(state, lease) ?: return rejectOwner(state, lease)
        // The order matters. The generation is bumped first, then rebindQueuedOpen re-issues an
        // unissued open stamped with the new generation, because isEffectValid drops an
        // OpenRecorder whose request carries an older generation. ensureRecorder opens if nothing
        // is open, and ensureReader starts reading only when a recorder is already OPEN, for
        // example after a prewarm; otherwise the reader starts later in recorderOpened.
        return accept(
            owned.copy(
                phase = RecorderPhaseV2.ACTIVE,
                intent = CaptureIntentV2.ACTIVE,
                generation = nextCounter(owned.generation),
            ).rebindQueuedOpen()
                .ensureRecorder()
                .ensureReader()
                .enqueueCaptureSignal(),
        )
    }

    /**
     * Takes ownership from STOPPED and opens the recorder without starting a reader. Start later
     * moves from PREWARM_PAUSED to ACTIVE and reuses the open recorder.
     */
    private fun prewarm(
        state: RecorderCoordinatorStateV2,
        lease: RecorderOwnerLeaseV2,
        expected: Long,
    ): RecorderDecisionV2 {
        if (expected != state.generation) return reject(state, RecorderRejectionV2.STALE_COMMAND)
        if (!state.capturePermitted) return reject(state, gateRejection(state))
        if (state.phase != RecorderPhaseV2.STOPPED) return reject(state, RecorderRejectionV2.INVALID_PHASE)
        val owned = acquireOwner(state, lease) ?: return rejectOwner(state, lease)
        return accept(
            owned.copy(
                phase = RecorderPhaseV2.PREWARM_PAUSED,
                intent = CaptureIntentV2.PREWARM,
                generation = nextCounter(owned.generation),
            ).ensureRecorder().enqueueCaptureSignal(),
        )
    }

    /**
     * Pausing requires the current owner and ACTIVE. The recorder is not merely left idle:
     * requestAtomicStop builds a stop-and-drain operation with reason PAUSE when the recorder is
     * open and a drain context exists.
     */
    private fun pause(
        state: RecorderCoordinatorStateV2,
        lease: RecorderOwnerLeaseV2,
        expected: Long,
    ): RecorderDecisionV2 {
        if (expected != state.generation) return reject(state, RecorderRejectionV2.STALE_COMMAND)
        if (state.ownerLease !== lease) return reject(state, RecorderRejectionV2.INVALID_OWNER_LEASE)
        if (state.phase != RecorderPhaseV2.ACTIVE) return reject(state, RecorderRejectionV2.INVALID_PHASE)
        // rebindQueuedOpen runs before the stop request, so an open that is still queued is
        // re-stamped with the new generation and is not silently invalidated while the phase is
        // PAUSED.
        return accept(
            state.copy(
                phase = RecorderPhaseV2.PAUSED,
                intent = CaptureIntentV2.PAUSED,
                generation = nextCounter(state.generation),
            ).rebindQueuedOpen()
                .requestAtomicStop(ReaderStopReasonV2.PAUSE),
        )
    }

    /**
     * Resuming needs the same owner, open gates, phase PAUSED and no outstanding stop operation. A
     * Resume therefore waits until the pause's stop-and-drain has completed through
     * StopAndSnapshotCompleted.
     */
    private fun resume(
        state: RecorderCoordinatorStateV2,
        lease: RecorderOwnerLeaseV2,
        expected: Long,
    ): RecorderDecisionV2 {
        if (expected != state.generation) return reject(state, RecorderRejectionV2.STALE_COMMAND)
        if (state.ownerLease !== lease) return reject(state, RecorderRejectionV2.INVALID_OWNER_LEASE)
        if (!state.capturePermitted) return reject(state, gateRejection(state))
        if (state.phase != RecorderPhaseV2.PAUSED || state.stopOperation != null) {
            return reject(state, RecorderRejectionV2.INVALID_PHASE)
        }
        // After the drain the physical recorder is NONE, so ensureRecorder queues a new open.
        // ensureReader acts only when a recorder is still OPEN, which happens when the pause found
        // no recorder to stop.
        return accept(
            state.copy(
                phase = RecorderPhaseV2.ACTIVE,
                intent = CaptureIntentV2.ACTIVE,
                generation = nextCounter(state.generation),
            ).rebindQueuedOpen()
                .ensureRecorder()
                .ensureReader(),
        )
    }

    /**
     * The owner gives up capture through the revoke path but keeps sessionArmed and safetyArmed,
     * so another owner can acquire capture without a new BeginSession.
     */
    private fun ownerStop(
        state: RecorderCoordinatorStateV2,
        lease: RecorderOwnerLeaseV2,
    ): RecorderDecisionV2 {
        if (state.ownerLease !== lease) return reject(state, RecorderRejectionV2.INVALID_OWNER_LEASE)
        return privacyRevoke(state, disarmSession = false, ReaderStopReasonV2.STOP)
    }

    /**
     * Changes the desired input source. The new source reaches hardware only through a fresh open,
     * so an open or opening recorder is closed or cancelled first, and its close or release
     * callback reopens it with the new source.
     */
    private fun changeSource(
        state: RecorderCoordinatorStateV2,
        command: RecorderCommandV2.ChangeSource,
    ): RecorderDecisionV2 {
        if (command.expectedGeneration != state.generation) return reject(state, RecorderRejectionV2.STALE_COMMAND)
        if (!isValidSource(command.source)) return reject(state, RecorderRejectionV2.INVALID_RESOURCE)
        // Allowed only while no reader runs and no stop operation exists, in STOPPED,
        // PREWARM_PAUSED or PAUSED. This check comes before the owner check, so a busy coordinator
        // reports SOURCE_CHANGE_NOT_IDLE whatever lease is given.
        if (state.phase !in setOf(RecorderPhaseV2.STOPPED, RecorderPhaseV2.PREWARM_PAUSED, RecorderPhaseV2.PAUSED) ||
            state.readerPhase != ReaderPhysicalPhaseV2.NONE ||
            state.stopOperation != null
        ) return reject(state, RecorderRejectionV2.SOURCE_CHANGE_NOT_IDLE)
        if (state.ownerLease !== command.lease) return reject(state, RecorderRejectionV2.INVALID_OWNER_LEASE)
        // Requesting the current source is accepted as a no-op, without a generation bump.
        if (state.desiredSource == command.source) return accept(state)
        var next = state.copy(
            desiredSource = command.source,
            generation = nextCounter(state.generation),
        )
        // NONE drops any queued open and, if capture still needs a recorder, queues one with the
        // new source. OPENING becomes CANCELLED_OPEN with a release request. OPEN queues a close,
        // and recorderClosed later calls ensureRecorder. CLOSING or CANCELLED_OPEN is left alone,
        // because the pending callback also reopens through ensureRecorder, which reads
        // desiredSource.
        next = when (next.physicalPhase) {
            RecorderPhysicalPhaseV2.NONE -> next.copy(openRequest = null).ensureRecorder()
            RecorderPhysicalPhaseV2.OPENING -> next.copy(physicalPhase = RecorderPhysicalPhaseV2.CANCELLED_OPEN)
                .enqueueCancelledOpenResolution()
            RecorderPhysicalPhaseV2.OPEN -> next.queueRecorderClose()
            else -> next
        }
        return accept(next)
    }

    /**
     * Moves the drain context's starting cursor forward once the consumer confirms audio, so the
     * next stop-and-drain manifest has to continue from there. Example: with a context cursor at
     * sequence 4 and 6,400 bytes, an ack at sequence 6 and 9,600 bytes is accepted; sequence 3 is
     * rejected; sequence 4 with a different digest is rejected.
     */
    private fun acknowledgeAudio(
        state: RecorderCoordinatorStateV2,
        command: RecorderCommandV2.AcknowledgeAudio,
    ): RecorderDecisionV2 {
        if (state.ownerLease !== command.lease) return reject(state, RecorderRejectionV2.INVALID_OWNER_LEASE)
        // An outstanding stop operation drains against the context it was built with, so the
        // cursor may not move until that operation resolves.
        if (state.stopOperation != null) return reject(state, RecorderRejectionV2.INVALID_PHASE)
        // Without a drain context, meaning no owner was ever given one or a stop already settled,
        // there is nothing to advance.
        val initial = state.drainContext ?: return reject(state, RecorderRejectionV2.INVALID_PHASE)
        // The cursor has to be well-formed for the context's audio format. Once the context holds
        // a sequence, the acknowledged sequence may not be null or lower than it.
        if (!command.cursor.isValidCursor(initial.audioFormat) ||
            initial.initialAudioCursor.acceptedThroughAudioSeq != null &&
            (command.cursor.acceptedThroughAudioSeq == null ||
                command.cursor.acceptedThroughAudioSeq < initial.initialAudioCursor.acceptedThroughAudioSeq)
        ) {
            return reject(state, RecorderRejectionV2.INVALID_RESOURCE)
        }
        // Byte totals must not regress, and an unchanged sequence must carry the identical cursor.
        if (command.cursor.totalAudioBytes < initial.initialAudioCursor.totalAudioBytes ||
            command.cursor.acceptedThroughAudioSeq == initial.initialAudioCursor.acceptedThroughAudioSeq &&
            command.cursor != initial.initialAudioCursor
        ) {
            return reject(state, RecorderRejectionV2.INVALID_RESOURCE)
        }
        // An identical cursor is accepted without copying the state, so a repeated acknowledgement
        // changes nothing.
        if (command.cursor == initial.initialAudioCursor) return accept(state)
        // Only the coordinator's copy of the context moves. The owner lease keeps its original
        // cursor, which requireValid allows because it only demands that the coordinator's cursor
        // is not behind the owner's.
        return accept(
            state.copy(
                drainContext = initial.copy(initialAudioCursor = command.cursor),
            ),
        )
    }

    private fun restoreForeground(state: RecorderCoordinatorStateV2): RecorderDecisionV2 {
        if (!state.hostAlive) return reject(state, RecorderRejectionV2.HOST_DESTROYED)
        if (state.foregroundIntent) return accept(state)
        return accept(state.copy(foregroundIntent = true, generation = nextCounter(state.generation)).enqueueCaptureSignal())
    }

    /**
     * Like restoreForeground: it sets the flag, bumps the generation and signals, but does not
     * re-arm the session or restart capture.
     */
    private fun restoreScreen(state: RecorderCoordinatorStateV2): RecorderDecisionV2 {
        if (!state.hostAlive) return reject(state, RecorderRejectionV2.HOST_DESTROYED)
        if (state.screenOn) return accept(state)
        return accept(state.copy(screenOn = true, generation = nextCounter(state.generation)).enqueueCaptureSignal())
    }

    /**
     * Same pattern for the permission gate. A host that is already destroyed is refused here and
     * in the two restore methods above.
     */
    private fun restorePermission(state: RecorderCoordinatorStateV2): RecorderDecisionV2 {
        if (!state.hostAlive) return reject(state, RecorderRejectionV2.HOST_DESTROYED)
        if (state.permissionGranted) return accept(state)
        return accept(state.copy(permissionGranted = true, generation = nextCounter(state.generation)).enqueueCaptureSignal())
    }

    /**
     * Re-drives the physical cleanup left behind by a failure or an unfinished stop. enqueueEffect
     * drops duplicates of pending, claimed or executing effects, so a retry while cleanup is still
     * queued or running adds nothing.
     */
    private fun retryCleanup(
        initial: RecorderCoordinatorStateV2,
        expected: Long,
    ): RecorderDecisionV2 {
        var state = initial
        if (expected != state.generation) return reject(state, RecorderRejectionV2.STALE_COMMAND)
        if (state.phase !in setOf(RecorderPhaseV2.FAILED, RecorderPhaseV2.STOPPING)) {
            return reject(state, RecorderRejectionV2.INVALID_PHASE)
        }
        // A cancelled open gets its release request enqueued again. An existing release request is
        // reused, so the same release token is sent.
        if (state.physicalPhase == RecorderPhysicalPhaseV2.CANCELLED_OPEN) {
            state = state.enqueueCancelledOpenResolution()
        }
        // An existing stop operation is re-enqueued unchanged, with the same operationId and
        // release token, so a manifest for the original operation still matches. Only an open
        // recorder without an operation gets a new FAILURE stop.
        val operation = state.stopOperation
        if (operation != null) {
            state = state.enqueueEffect(RecorderEffectV2.StopAndDrain(operation))
        } else if (state.physicalPhase == RecorderPhysicalPhaseV2.OPEN) {
            state = state.requestAtomicStop(ReaderStopReasonV2.FAILURE)
        }
        // A close already in flight is left to finish through RecorderClosed or CloseTimedOut.
        if (state.physicalPhase == RecorderPhysicalPhaseV2.CLOSING) return accept(state)
        // Queues a close when an open recorder has no stop operation, no drain context and no
        // close request. queueRecorderClose still refuses while a reader is running.
        if (state.closeRequest == null &&
            state.physicalPhase == RecorderPhysicalPhaseV2.OPEN &&
            state.stopOperation == null &&
            state.drainContext == null
        ) {
            state = state.queueRecorderClose()
        }
        return accept(state)
    }

    /**
     * Registers a playback lease. It must be issued for the current generation, no other playback
     * lease may be held, and its sequence must exceed the last one seen. Example: with
     * lastPlaybackLeaseSequence 5, sequence 5 is rejected and 6 is accepted.
     */
    private fun beginPlayback(
        state: RecorderCoordinatorStateV2,
        command: RecorderCommandV2.BeginPlayback,
    ): RecorderDecisionV2 =
        if (command.expectedGeneration != state.generation ||
            command.lease.issuedForGeneration != state.generation
        ) {
            reject(state, RecorderRejectionV2.STALE_COMMAND)
        } else if (
            state.playbackLease != null ||
            command.lease.sequence <= state.lastPlaybackLeaseSequence
        ) {
            reject(state, RecorderRejectionV2.INVALID_PLAYBACK_LEASE)
        } else if (command.lease.excludesCapture) {
            accept(
                privacyRevokeState(
                    state.copy(
                        playbackLease = command.lease,
                        lastPlaybackLeaseSequence = command.lease.sequence,
                    ),
                    disarmSession = false,
                    stopReason = ReaderStopReasonV2.PLAYBACK_EXCLUSION,
                ),
            )
        } else {
            accept(
                state.copy(
                    playbackLease = command.lease,
                    lastPlaybackLeaseSequence = command.lease.sequence,
                ).enqueueCaptureSignal(),
            )
        }

    /**
     * The lease must be the same object that was registered. Clearing it only signals; any owner
     * removed by an exclusion must start capture again.
     */
    private fun endPlayback(
        state: RecorderCoordinatorStateV2,
        lease: PlaybackCaptureLeaseV2,
    ): RecorderDecisionV2 =
        if (state.playbackLease !== lease) {
            reject(state, RecorderRejectionV2.INVALID_PLAYBACK_LEASE)
        } else {
            accept(state.copy(playbackLease = null).enqueueCaptureSignal())
        }

    /**
     * Handles the physical open callback. Malformed telemetry or recorder ids are refused as
     * INVALID_RESOURCE before any matching, and a callback that does not answer the current open
     * request is refused as STALE_CALLBACK.
     */
    private fun recorderOpened(
        state: RecorderCoordinatorStateV2,
        command: RecorderCommandV2.RecorderOpened,
    ): RecorderDecisionV2 {
        if (
            command.recorderId <= 0L ||
            !isValidSource(command.telemetry.actualSource) ||
            command.telemetry.route.isBlank() ||
            command.telemetry.audioSessionId < 0 ||
            command.telemetry.sampleRateHz <= 0
        ) {
            return reject(state, RecorderRejectionV2.INVALID_RESOURCE)
        }
        // The callback must match the current open request by equality while an open is in flight,
        // and no cancelled-open release may have been issued, since that release owns the outcome.
        if (state.openRequest != command.request ||
            state.physicalPhase !in setOf(RecorderPhysicalPhaseV2.OPENING, RecorderPhysicalPhaseV2.CANCELLED_OPEN) ||
            state.cancelledOpenReleaseStarted ||
            !callbackAuthorized(state, RecorderEffectV2.OpenRecorder(command.request))
        ) {
            return reject(state, RecorderRejectionV2.STALE_CALLBACK)
        }
        // A cancelled open still yields a real recorder, which must be drained or closed and never
        // handed to a reader.
        val cancelled = state.physicalPhase == RecorderPhysicalPhaseV2.CANCELLED_OPEN
        val opened = state.copy(
            physicalPhase = RecorderPhysicalPhaseV2.OPEN,
            openRequest = null,
            recorderId = command.recorderId,
            recorderTelemetry = command.telemetry,
            cancelledOpenRelease = null,
            cancelledOpenReleaseStarted = false,
        )
        // Three outcomes. A non-cancelled open that capture still needs starts a reader if ACTIVE
        // and stays idle if prewarming. A recorder opened while STOPPING or FAILED with a drain
        // context is stopped and drained with reason PRIVACY. Anything else is closed.
        val next = when {
            !cancelled && opened.logicalNeedsRecorder() -> opened.ensureReader()
            opened.drainContext != null && opened.phase in setOf(RecorderPhaseV2.STOPPING, RecorderPhaseV2.FAILED) ->
                opened.requestAtomicStop(ReaderStopReasonV2.PRIVACY)
            else -> opened.queueRecorderClose()
        }
        return accept(next)
    }

    /**
     * Returns the physical phase to NONE and lets a STOPPING coordinator settle. A failed
     * cancelled open is retried with ensureRecorder if capture still needs it, for example after a
     * source change; a failed non-cancelled open fails the coordinator.
     */
    private fun recorderOpenFailed(
        state: RecorderCoordinatorStateV2,
        command: RecorderCommandV2.RecorderOpenFailed,
    ): RecorderDecisionV2 {
        if (state.openRequest != command.request ||
            state.physicalPhase !in setOf(RecorderPhysicalPhaseV2.OPENING, RecorderPhysicalPhaseV2.CANCELLED_OPEN) ||
            state.cancelledOpenReleaseStarted ||
            !callbackAuthorized(state, RecorderEffectV2.OpenRecorder(command.request))
        ) {
            return reject(state, RecorderRejectionV2.STALE_CALLBACK)
        }
        val cancelled = state.physicalPhase == RecorderPhysicalPhaseV2.CANCELLED_OPEN
        var next = state.copy(
            physicalPhase = RecorderPhysicalPhaseV2.NONE,
            openRequest = null,
            cancelledOpenRelease = null,
            cancelledOpenReleaseStarted = false,
        ).completeLogicalStop()
        if (cancelled && next.logicalNeedsRecorder()) next = next.ensureRecorder()
        if (!cancelled) next = next.failAndCleanup("open", command.message)
        return accept(next)
    }

    /**
     * The close callback must match the current close request, the CLOSING phase and the same
     * recorderId.
     */
    private fun recorderClosed(
        state: RecorderCoordinatorStateV2,
        request: RecorderCloseRequestV2,
    ): RecorderDecisionV2 {
        if (state.closeRequest != request ||
            state.physicalPhase != RecorderPhysicalPhaseV2.CLOSING ||
            state.recorderId != request.recorderId ||
            !callbackAuthorized(state, RecorderEffectV2.CloseRecorder(request))
        ) return reject(state, RecorderRejectionV2.STALE_CALLBACK)
        val next = state.copy(
            physicalPhase = RecorderPhysicalPhaseV2.NONE,
            recorderId = null,
            recorderTelemetry = null,
            closeRequest = null,
        ).completeLogicalStop()
        // Reopening here is how a source change or a pending need for a recorder is carried out
        // once the old recorder is gone.
        return accept(if (next.logicalNeedsRecorder()) next.ensureRecorder() else next)
    }

    /**
     * Accepted only after the release effect was issued and the callback confirms the release. An
     * unconfirmed release is rejected and leaves CANCELLED_OPEN in place for RetryCleanup.
     */
    private fun cancelledOpenReleased(
        state: RecorderCoordinatorStateV2,
        command: RecorderCommandV2.CancelledOpenReleased,
    ): RecorderDecisionV2 {
        if (state.cancelledOpenRelease != command.request ||
            state.openRequest != command.request.openRequest ||
            state.physicalPhase != RecorderPhysicalPhaseV2.CANCELLED_OPEN ||
            !state.cancelledOpenReleaseStarted ||
            !command.releaseConfirmed ||
            !callbackAuthorized(state, RecorderEffectV2.ResolveCancelledOpen(command.request))
        ) return reject(state, RecorderRejectionV2.STALE_CALLBACK)
        val next = state.copy(
            physicalPhase = RecorderPhysicalPhaseV2.NONE,
            openRequest = null,
            cancelledOpenRelease = null,
            cancelledOpenReleaseStarted = false,
        ).completeLogicalStop()
        return accept(if (next.logicalNeedsRecorder()) next.ensureRecorder() else next)
    }

    /**
     * A start callback that arrives after a stop was queued or requested is acknowledged with no
     * change, because the stop operation now owns that reader.
     */
    private fun readerStarted(
        state: RecorderCoordinatorStateV2,
        lease: RecorderReaderLeaseV2,
    ): RecorderDecisionV2 {
        if (!state.readerLease.sameReader(lease) ||
            state.readerPhase !in setOf(
                ReaderPhysicalPhaseV2.STARTING,
                ReaderPhysicalPhaseV2.STOP_QUEUED,
                ReaderPhysicalPhaseV2.STOP_REQUESTED,
            ) ||
            !callbackAuthorized(state, RecorderEffectV2.StartReader(lease))
        ) return reject(state, RecorderRejectionV2.STALE_READER_EVENT)
        if (state.readerPhase != ReaderPhysicalPhaseV2.STARTING) return accept(state)
        // The reader may keep running only if the lease was stamped with the current generation.
        // Any bump since StartReader was issued, such as a pause, revoke or gate change, makes the
        // new reader stop at once with reason PRIVACY.
        val permitted = state.phase == RecorderPhaseV2.ACTIVE &&
            state.capturePermitted &&
            state.ownerLease != null &&
            lease.commandGeneration == state.generation
        return accept(
            if (permitted) {
                state.copy(readerPhase = ReaderPhysicalPhaseV2.READING)
            } else {
                state.requestAtomicStop(ReaderStopReasonV2.PRIVACY)
            },
        )
    }

    /**
     * Each accepted frame notice gets the next frameSequence and a DeliverFrame effect stamped
     * with the current generation. Different sequences keep frames from being deduplicated, and a
     * later generation bump makes isEffectValid drop undelivered frames.
     */
    private fun readerFrameAvailable(
        state: RecorderCoordinatorStateV2,
        lease: RecorderReaderLeaseV2,
    ): RecorderDecisionV2 {
        if (!state.readerLease.sameReader(lease) || !state.acceptsFrameInput) {
            return reject(state, RecorderRejectionV2.STALE_READER_EVENT)
        }
        val sequence = nextCounter(state.frameSequence)
        return accept(
            state.copy(frameSequence = sequence).enqueueEffect(
                RecorderEffectV2.DeliverFrame(
                    RecorderFrameV2(sequence, lease, state.generation),
                ),
            ),
        )
    }

    /**
     * A reader's end is expected when a stop operation holds the same lease; the error, if any, is
     * recorded without changing phase. Any other end fails the coordinator and starts cleanup.
     */
    private fun readerTerminal(
        state: RecorderCoordinatorStateV2,
        lease: RecorderReaderLeaseV2,
        error: String?,
    ): RecorderDecisionV2 {
        if (!state.readerLease.sameReader(lease) || state.readerPhase == ReaderPhysicalPhaseV2.NONE) {
            return reject(state, RecorderRejectionV2.STALE_READER_EVENT)
        }
        // Setting readerTerminalObserved lets StopAndDrain stay valid and commit without a live
        // reader lease.
        val stopOwned = state.stopOperation?.readerLease == lease
        val next = if (stopOwned) {
            state.copy(
                readerLease = null,
                readerPhase = ReaderPhysicalPhaseV2.NONE,
                readerStopReason = null,
                readerTerminalObserved = true,
            )
                .let { current -> if (error != null) current.copy(failure = RecorderFailureV2("reader-stop", error, current.generation, false)) else current }
        } else {
            state.copy(
                readerLease = null,
                readerPhase = ReaderPhysicalPhaseV2.NONE,
                readerStopReason = null,
                readerTerminalObserved = true,
            )
                .failAndCleanup("reader", error ?: "reader terminated unexpectedly")
        }
        return accept(next)
    }

    /**
     * Completes a stop-and-drain. The operation must match, must have been issued, and must not be
     * a callback racing ahead of its own commit. The manifest is then checked against the
     * operation before anything changes.
     */
    private fun stopAndSnapshotCompleted(
        state: RecorderCoordinatorStateV2,
        command: RecorderCommandV2.StopAndSnapshotCompleted,
    ): RecorderDecisionV2 {
        if (state.stopOperation != command.operation ||
            !state.stopOperationStarted ||
            !callbackAuthorized(state, RecorderEffectV2.StopAndDrain(command.operation))
        ) return reject(state, RecorderRejectionV2.STALE_CALLBACK)
        if (!command.manifest.isValidManifest(command.operation)) {
            return reject(state, RecorderRejectionV2.INVALID_STOP_MANIFEST)
        }
        // The chunk list is rebuilt into a new ArrayList wrapped by Collections.unmodifiableList,
        // so later changes to the caller's list do not reach lastStopManifest.
        val committed = command.manifest.copy(
            releaseProof = command.manifest.releaseProof?.copy(),
            drainedChunks = Collections.unmodifiableList(ArrayList(command.manifest.drainedChunks.map { it.copy() })),
        )
        // Stop-and-drain also releases the recorder, so recorder, reader and operation are all
        // cleared here with no separate close. completeLogicalStop settles STOPPING to STOPPED; in
        // PAUSED the drain context is kept for the resume.
        return accept(
            state.copy(
                physicalPhase = RecorderPhysicalPhaseV2.NONE,
                recorderId = null,
                recorderTelemetry = null,
                readerLease = null,
                readerPhase = ReaderPhysicalPhaseV2.NONE,
                readerStopReason = null,
                readerTerminalObserved = true,
                stopOperation = null,
                stopOperationStarted = false,
                lastStopManifest = committed,
            ).completeLogicalStop(),
        )
    }

    /**
     * A timed-out open is marked cancelled and the coordinator fails. No release effect is queued
     * here, because failWithoutReorderingCleanup leaves the pending effects as they are;
     * RetryCleanup queues the release.
     */
    private fun openTimedOut(
        state: RecorderCoordinatorStateV2,
        request: RecorderOpenRequestV2,
    ): RecorderDecisionV2 =
        if (state.openRequest != request ||
            state.physicalPhase !in setOf(RecorderPhysicalPhaseV2.OPENING, RecorderPhysicalPhaseV2.CANCELLED_OPEN)
        ) {
            reject(state, RecorderRejectionV2.STALE_CALLBACK)
        } else {
            accept(
                state.copy(physicalPhase = RecorderPhysicalPhaseV2.CANCELLED_OPEN)
                    .failWithoutReorderingCleanup("open", "open callback timed out", timedOut = true),
            )
        }

    /**
     * Unlike the later timeouts, a reader-start timeout also requests a FAILURE stop, so the
     * reader that may have started is drained.
     */
    private fun readerStartTimedOut(
        state: RecorderCoordinatorStateV2,
        lease: RecorderReaderLeaseV2,
    ): RecorderDecisionV2 =
        if (!state.readerLease.sameReader(lease) || state.readerPhase != ReaderPhysicalPhaseV2.STARTING) {
            reject(state, RecorderRejectionV2.STALE_READER_EVENT)
        } else {
            accept(
                state.failWithoutReorderingCleanup("reader-start", "reader start timed out", timedOut = true)
                    .requestAtomicStop(ReaderStopReasonV2.FAILURE),
            )
        }

    /**
     * The stop operation and its reader lease stay in place; only a failure is recorded. A late
     * ReaderTerminated or the completion callback can still settle the operation.
     */
    private fun readerStopTimedOut(
        state: RecorderCoordinatorStateV2,
        lease: RecorderReaderLeaseV2,
    ): RecorderDecisionV2 =
        if (state.stopOperation?.readerLease != lease ||
            state.readerPhase != ReaderPhysicalPhaseV2.STOP_REQUESTED
        ) {
            reject(state, RecorderRejectionV2.STALE_READER_EVENT)
        } else {
            accept(
                state.failWithoutReorderingCleanup(
                    "reader-stop",
                    "reader terminal timed out; atomic stop ownership retained",
                    timedOut = true,
                ),
            )
        }

    /**
     * The operation and its release token are kept, so a retry re-sends the same operation and a
     * late completion can still be matched.
     */
    private fun stopSnapshotTimedOut(
        state: RecorderCoordinatorStateV2,
        operation: RecorderStopOperationV2,
    ): RecorderDecisionV2 =
        if (state.stopOperation != operation || !state.stopOperationStarted) {
            reject(state, RecorderRejectionV2.STALE_CALLBACK)
        } else {
            accept(
                state.failWithoutReorderingCleanup(
                    "stop-and-snapshot",
                    "release/snapshot callback timed out; exact token retained",
                    timedOut = true,
                ),
            )
        }

    /**
     * The close request and the CLOSING phase are kept, so a late RecorderClosed for the same
     * request can still be accepted.
     */
    private fun closeTimedOut(
        state: RecorderCoordinatorStateV2,
        request: RecorderCloseRequestV2,
    ): RecorderDecisionV2 =
        if (state.closeRequest != request || state.physicalPhase != RecorderPhysicalPhaseV2.CLOSING) {
            reject(state, RecorderRejectionV2.STALE_CALLBACK)
        } else {
            accept(
                state.failWithoutReorderingCleanup("close", "close callback timed out", timedOut = true),
            )
        }

    private fun privacyRevoke(
        state: RecorderCoordinatorStateV2,
        disarmSession: Boolean,
        stopReason: ReaderStopReasonV2,
    ): RecorderDecisionV2 = accept(privacyRevokeState(state, disarmSession, stopReason))

    /**
     * Drops capture ownership and intent, bumps the generation and clears any failure, then
     * requests whatever physical stop is needed. The phase becomes STOPPING if physical work
     * remains and STOPPED otherwise.
     */
    private fun privacyRevokeState(
        state: RecorderCoordinatorStateV2,
        disarmSession: Boolean,
        stopReason: ReaderStopReasonV2,
    ): RecorderCoordinatorStateV2 {
        // The coordinator's own context is preferred, since acknowledgements may have moved its
        // cursor past the owner's. The owner's context is the fallback, so the stop operation
        // still has a context to drain against.
        val drainContext = state.drainContext ?: state.ownerLease?.drainContext
        // The phase is chosen before a queued open is dropped. Example: with physical NONE and a
        // queued open, the phase is STOPPING, the open is cleared below, and completeLogicalStop
        // then settles it to STOPPED.
        var next = state.copy(
            phase = if (state.hasPhysicalWork()) RecorderPhaseV2.STOPPING else RecorderPhaseV2.STOPPED,
            intent = CaptureIntentV2.NONE,
            ownerLease = null,
            sessionArmed = if (disarmSession) false else state.sessionArmed,
            safetyArmed = if (disarmSession) false else state.safetyArmed,
            generation = nextCounter(state.generation),
            drainContext = drainContext,
            failure = null,
        )
        // An open not yet issued is simply dropped. An open in flight becomes CANCELLED_OPEN, so
        // its eventual callback closes the recorder instead of using it.
        next = when (next.physicalPhase) {
            RecorderPhysicalPhaseV2.NONE -> next.copy(openRequest = null)
            RecorderPhysicalPhaseV2.OPENING -> next.copy(physicalPhase = RecorderPhysicalPhaseV2.CANCELLED_OPEN)
            else -> next
        }
        // Stops and drains an open recorder when a drain context exists, and closes it otherwise.
        // An existing stop operation is re-enqueued, not replaced.
        next = next.requestAtomicStop(stopReason)
        if (next.physicalPhase == RecorderPhysicalPhaseV2.CANCELLED_OPEN) {
            next = next.enqueueCancelledOpenResolution()
        }
        return next.completeLogicalStop().enqueueCaptureSignal()
    }

    /**
     * Accepts a lease when it is already the owner, by identity. Otherwise there must be no
     * current owner, the phase must be STOPPED, the sequence must exceed the last owner sequence,
     * and generation and epoch must match. Example: with lastOwnerLeaseSequence 7, a lease with
     * sequence 7 is refused, so a released lease cannot be reused.
     */
    private fun acquireOwner(
        state: RecorderCoordinatorStateV2,
        lease: RecorderOwnerLeaseV2,
    ): RecorderCoordinatorStateV2? = when {
        state.ownerLease === lease -> state
        state.ownerLease != null -> null
        state.phase != RecorderPhaseV2.STOPPED -> null
        lease.sequence <= state.lastOwnerLeaseSequence -> null
        lease.issuedForGeneration != state.generation -> null
        lease.sessionEpoch != state.sessionEpoch -> null
        else -> state.copy(
            ownerLease = lease,
            drainContext = lease.drainContext,
            lastStopManifest = null,
            lastOwnerLeaseSequence = lease.sequence,
        )
    }

    /**
     * Reasons are tried in order: a used-up sequence, then a mismatched generation or epoch.
     * Refusals caused by another owner or by the phase report INVALID_OWNER_LEASE.
     */
    private fun rejectOwner(
        state: RecorderCoordinatorStateV2,
        lease: RecorderOwnerLeaseV2,
    ): RecorderDecisionV2 = reject(
        state,
        when {
            lease.sequence <= state.lastOwnerLeaseSequence -> RecorderRejectionV2.RETIRED_OWNER_LEASE
            lease.issuedForGeneration != state.generation || lease.sessionEpoch != state.sessionEpoch ->
                RecorderRejectionV2.STALE_OWNER_INTENT
            else -> RecorderRejectionV2.INVALID_OWNER_LEASE
        },
    )

    /**
     * A destroyed host is reported separately; every other closed gate is GATES_NOT_ARMED.
     */
    private fun gateRejection(state: RecorderCoordinatorStateV2): RecorderRejectionV2 =
        if (!state.hostAlive) RecorderRejectionV2.HOST_DESTROYED else RecorderRejectionV2.GATES_NOT_ARMED

    /**
     * True while an owner holds capture in ACTIVE, PAUSED or PREWARM_PAUSED with the gates open
     * and no stop operation pending. Open effects are valid only while this holds.
     */
    private fun RecorderCoordinatorStateV2.logicalNeedsRecorder(): Boolean =
        phase in setOf(
            RecorderPhaseV2.ACTIVE,
            RecorderPhaseV2.PAUSED,
            RecorderPhaseV2.PREWARM_PAUSED,
        ) &&
            ownerLease != null &&
            capturePermitted &&
            stopOperation == null

    /**
     * Queues an open only when capture needs one, no recorder exists and no open is queued. The
     * request carries the current generation and desiredSource, so a later generation bump or
     * source change is seen as a different request.
     */
    private fun RecorderCoordinatorStateV2.ensureRecorder(): RecorderCoordinatorStateV2 {
        if (!logicalNeedsRecorder() || physicalPhase != RecorderPhysicalPhaseV2.NONE || openRequest != null) {
            return this
        }
        val sequence = nextCounter(openRequestSequence)
        val request = RecorderOpenRequestV2(
            requestId = sequence,
            commandGeneration = generation,
            desiredSource = desiredSource,
        )
        return copy(
            openRequest = request,
            openRequestSequence = sequence,
        ).enqueueEffect(RecorderEffectV2.OpenRecorder(request))
    }

    /**
     * Only opens that are queued and not yet issued are rebound. Once an open is OPENING its
     * request is fixed, and callbacks must match it exactly.
     */
    private fun RecorderCoordinatorStateV2.rebindQueuedOpen(): RecorderCoordinatorStateV2 =
        if (physicalPhase == RecorderPhysicalPhaseV2.NONE && openRequest != null) {
            copy(openRequest = null).ensureRecorder()
        } else {
            this
        }

    /**
     * A reader is started only for ACTIVE capture on an OPEN recorder with no close, reader or
     * stop in progress. Its lease binds recorderId, a new readGeneration and the current
     * generation, which sameReader compares on every reader event.
     */
    private fun RecorderCoordinatorStateV2.ensureReader(): RecorderCoordinatorStateV2 {
        if (phase != RecorderPhaseV2.ACTIVE ||
            !capturePermitted ||
            ownerLease == null ||
            physicalPhase != RecorderPhysicalPhaseV2.OPEN ||
            closeRequest != null ||
            readerPhase != ReaderPhysicalPhaseV2.NONE ||
            stopOperation != null
        ) return this
        val recorder = recorderId ?: return this
        val nextReadGeneration = nextCounter(readGeneration)
        val lease = RecorderReaderLeaseV2(
            recorderId = recorder,
            readGeneration = nextReadGeneration,
            commandGeneration = generation,
        )
        return copy(
            readGeneration = nextReadGeneration,
            readerLease = lease,
            readerPhase = ReaderPhysicalPhaseV2.START_QUEUED,
            readerTerminalObserved = false,
        ).enqueueEffect(RecorderEffectV2.StartReader(lease))
    }

    /**
     * Builds at most one stop operation at a time. An existing operation is re-enqueued, nothing
     * happens unless the recorder is OPEN, and without a drain context the recorder is closed
     * instead of drained.
     */
    private fun RecorderCoordinatorStateV2.requestAtomicStop(
        reason: ReaderStopReasonV2,
    ): RecorderCoordinatorStateV2 {
        var next = this
        if (stopOperation != null) {
            return enqueueEffect(RecorderEffectV2.StopAndDrain(stopOperation))
        }
        if (physicalPhase != RecorderPhysicalPhaseV2.OPEN) return this
        val recorder = recorderId ?: return this
        val context = drainContext ?: return queueRecorderClose()

        var readerLease = readerLease
        // A reader that was queued but never started is dropped, so the stop does not wait for it.
        // Its StartReader envelope then fails isEffectValid and is pruned.
        if (readerPhase == ReaderPhysicalPhaseV2.START_QUEUED) {
            readerLease = null
            next = next.copy(
                readerLease = null,
                readerPhase = ReaderPhysicalPhaseV2.NONE,
                readerStopReason = null,
            )
        }

        // The release token is coordinatorId, nativeCaptureGeneration, "release" and the stop
        // sequence joined by colons, for example "c1:3:release:9". isValidManifest requires it to
        // pass isValidId, so it must fit the ID pattern and 128 characters.
        val stopSequence = nextCounter(next.stopOperationSequence)
        val operation = RecorderStopOperationV2(
            operationId = stopSequence,
            coordinatorId = next.coordinatorId,
            commandGeneration = next.generation,
            recorderId = recorder,
            readerLease = readerLease,
            reason = reason,
            context = context,
            releaseToken = "${next.coordinatorId}:${context.nativeCaptureGeneration}:release:$stopSequence",
        )
        // A running reader is moved to STOP_QUEUED with the reason, which requireValid requires in
        // that phase; commitEffectInvocation later moves it to STOP_REQUESTED.
        if (readerLease != null) {
            next = next.copy(
                readerPhase = ReaderPhysicalPhaseV2.STOP_QUEUED,
                readerStopReason = reason,
            )
        }
        return next.copy(
            stopOperation = operation,
            stopOperationStarted = false,
            stopOperationSequence = stopSequence,
        ).enqueueEffect(RecorderEffectV2.StopAndDrain(operation))
    }

    /**
     * Reuses an existing release request so retries send the same token. A new one is numbered
     * from cancelledOpenReleaseSequence, with a token of coordinatorId, "cancel-open", the open
     * request id and that number.
     */
    private fun RecorderCoordinatorStateV2.enqueueCancelledOpenResolution(): RecorderCoordinatorStateV2 {
        if (physicalPhase != RecorderPhysicalPhaseV2.CANCELLED_OPEN) return this
        val request = openRequest ?: return this
        cancelledOpenRelease?.let { existing ->
            return enqueueEffect(RecorderEffectV2.ResolveCancelledOpen(existing))
        }
        val sequence = nextCounter(cancelledOpenReleaseSequence)
        val release = CancelledOpenReleaseRequestV2(
            requestId = sequence,
            openRequest = request,
            releaseToken = "$coordinatorId:cancel-open:${request.requestId}:$sequence",
        )
        return copy(
            cancelledOpenRelease = release,
            cancelledOpenReleaseStarted = false,
            cancelledOpenReleaseSequence = sequence,
        ).enqueueEffect(RecorderEffectV2.ResolveCancelledOpen(release))
    }

    /**
     * A close is queued only for an OPEN recorder with no reader, no stop operation and no close
     * already requested. Callers that hit one of these cases get the state back unchanged.
     */
    private fun RecorderCoordinatorStateV2.queueRecorderClose(): RecorderCoordinatorStateV2 {
        if (readerPhase != ReaderPhysicalPhaseV2.NONE ||
            stopOperation != null ||
            physicalPhase != RecorderPhysicalPhaseV2.OPEN ||
            closeRequest != null
        ) return this
        val recorder = recorderId ?: return this
        val sequence = nextCounter(closeRequestSequence)
        val request = RecorderCloseRequestV2(
            requestId = sequence,
            commandGeneration = generation,
            recorderId = recorder,
        )
        return copy(closeRequest = request, closeRequestSequence = sequence)
            .enqueueEffect(RecorderEffectV2.CloseRecorder(request))
    }

    /**
     * Only STOPPING settles, and only once all physical work is gone; the drain context is cleared
     * at that point. FAILED stays FAILED until a new BeginSession.
     */
    private fun RecorderCoordinatorStateV2.completeLogicalStop(): RecorderCoordinatorStateV2 =
        if (phase == RecorderPhaseV2.STOPPING && !hasPhysicalWork()) {
            copy(phase = RecorderPhaseV2.STOPPED, drainContext = null)
        } else {
            this
        }

    /**
     * A queued close is covered by the OPEN phase and one in flight by CLOSING, so closeRequest
     * needs no separate test.
     */
    private fun RecorderCoordinatorStateV2.hasPhysicalWork(): Boolean =
        physicalPhase != RecorderPhysicalPhaseV2.NONE ||
            openRequest != null ||
            readerPhase != ReaderPhysicalPhaseV2.NONE ||
            stopOperation != null ||
            cancelledOpenRelease != null

    /**
     * Fails the coordinator, then starts cleanup: an open not yet issued is dropped, an open in
     * flight is marked cancelled so its callback stops or closes it, and a FAILURE stop is
     * requested for an open recorder.
     */
    private fun RecorderCoordinatorStateV2.failAndCleanup(
        stage: String,
        message: String,
        timedOut: Boolean = false,
    ): RecorderCoordinatorStateV2 {
        var next = failWithoutReorderingCleanup(stage, message, timedOut)
        if (next.physicalPhase == RecorderPhysicalPhaseV2.NONE) {
            next = next.copy(openRequest = null)
        }
        if (next.physicalPhase == RecorderPhysicalPhaseV2.OPENING) {
            next = next.copy(physicalPhase = RecorderPhysicalPhaseV2.CANCELLED_OPEN)
        }
        return next.requestAtomicStop(ReaderStopReasonV2.FAILURE).enqueueCaptureSignal()
    }

    /**
     * Records the failure against the new generation and disarms the session. It adds no cleanup
     * effect of its own, leaving the pending effects in their order.
     */
    private fun RecorderCoordinatorStateV2.failWithoutReorderingCleanup(
        stage: String,
        message: String,
        timedOut: Boolean,
    ): RecorderCoordinatorStateV2 {
        val nextGeneration = nextCounter(generation)
        return copy(
            phase = RecorderPhaseV2.FAILED,
            intent = CaptureIntentV2.NONE,
            ownerLease = null,
            sessionArmed = false,
            safetyArmed = false,
            generation = nextGeneration,
            failure = RecorderFailureV2(stage, message, nextGeneration, timedOut),
        ).enqueueCaptureSignal()
    }

    /**
     * At most one capture signal stays pending. Older pending ones are removed first, and the new
     * one reports the current generation, leases and gate state. A signal already claimed or
     * executing is not touched here.
     */
    private fun RecorderCoordinatorStateV2.enqueueCaptureSignal(): RecorderCoordinatorStateV2 {
        val retained = pendingEffects.filterNot { it.effect is RecorderEffectV2.CaptureLeaseSignal }
        return copy(pendingEffects = retained).enqueueEffect(
            RecorderEffectV2.CaptureLeaseSignal(
                signalGeneration = generation,
                ownerLease = ownerLease,
                playbackLease = playbackLease,
                capturePermitted = capturePermitted,
                captureOwned = ownerLease != null,
            ),
        )
    }

    /**
     * Equal effects are deduplicated across pending, claimed and executing envelopes. Each new
     * envelope gets the next effectId and is stamped with the generation at enqueue time, which
     * isEffectValid later compares.
     */
    private fun RecorderCoordinatorStateV2.enqueueEffect(
        effect: RecorderEffectV2,
    ): RecorderCoordinatorStateV2 {
        if (
            pendingEffects.any { it.effect == effect } ||
            activeEffectClaim?.effect == effect ||
            executingEffect?.envelope?.effect == effect
        ) return this
        val id = nextCounter(effectSequence)
        return copy(
            effectSequence = id,
            pendingEffects = pendingEffects + RecorderEffectEnvelopeV2(id, generation, effect),
        )
    }

    /**
     * Drops invalid pending and claimed envelopes. An executing effect is only marked cancelled,
     * and the flag never clears. A committed effect is judged by committedEffectCancelled, because
     * committing moves the phase, for example NONE to OPENING, which would make the full validity
     * check fail.
     */
    fun sanitizeEffects(state: RecorderCoordinatorStateV2): RecorderCoordinatorStateV2 {
        val active = state.activeEffectClaim?.takeIf { isEffectValid(state, it) }
        val pending = state.pendingEffects.filter { isEffectValid(state, it) }
        val executingEffect = state.executingEffect
        val executing = executingEffect?.copy(
            cancelled = executingEffect.cancelled || if (executingEffect.sideEffectCommitted) {
                state.committedEffectCancelled(executingEffect.envelope.effect)
            } else {
                !isEffectValid(state, executingEffect.envelope)
            },
        )
        return state.copy(
            pendingEffects = pending,
            activeEffectClaim = active,
            executingEffect = executing,
        )
    }

    /**
     * Effects run one at a time, first in first out. No claim is returned while another claim or
     * execution is outstanding, or when nothing valid is pending.
     */
    fun claimNextEffect(state: RecorderCoordinatorStateV2): Pair<RecorderCoordinatorStateV2, RecorderEffectClaimV2?> {
        val pruned = sanitizeEffects(state)
        if (pruned.activeEffectClaim != null || pruned.executingEffect != null) {
            return pruned to null
        }
        val envelope = pruned.pendingEffects.firstOrNull() ?: return pruned to null
        val next = pruned.copy(
            activeEffectClaim = envelope,
            pendingEffects = pruned.pendingEffects.drop(1),
        )
        return next to RecorderEffectClaimV2(
            effectId = envelope.effectId,
            issuedGeneration = envelope.issuedGeneration,
            effect = envelope.effect,
        )
    }

    /**
     * Open, start, frame and signal effects must carry the current generation. Stop,
     * cancelled-open release and close are tied only to their exact operation or request, so
     * cleanup survives generation bumps.
     */
    fun isEffectValid(
        state: RecorderCoordinatorStateV2,
        envelope: RecorderEffectEnvelopeV2,
    ): Boolean = with(state) {
        when (val effect = envelope.effect) {
            is RecorderEffectV2.OpenRecorder ->
                openRequest == effect.request &&
                    physicalPhase == RecorderPhysicalPhaseV2.NONE &&
                    logicalNeedsRecorder() &&
                    envelope.issuedGeneration == generation &&
                    effect.request.commandGeneration == generation

            is RecorderEffectV2.StartReader ->
                readerLease.sameReader(effect.lease) &&
                    readerPhase == ReaderPhysicalPhaseV2.START_QUEUED &&
                    phase == RecorderPhaseV2.ACTIVE &&
                    capturePermitted &&
                    envelope.issuedGeneration == generation &&
                    effect.lease.commandGeneration == generation

            is RecorderEffectV2.StopAndDrain ->
                stopOperation == effect.operation &&
                    physicalPhase == RecorderPhysicalPhaseV2.OPEN &&
                    (effect.operation.readerLease == null || readerTerminalObserved || readerLease.sameReader(effect.operation.readerLease)) &&
                    closeRequest == null

            is RecorderEffectV2.ResolveCancelledOpen ->
                cancelledOpenRelease == effect.request &&
                    openRequest == effect.request.openRequest &&
                    physicalPhase == RecorderPhysicalPhaseV2.CANCELLED_OPEN

            is RecorderEffectV2.CloseRecorder ->
                closeRequest == effect.request &&
                    physicalPhase == RecorderPhysicalPhaseV2.OPEN &&
                    readerPhase == ReaderPhysicalPhaseV2.NONE &&
                    stopOperation == null

            is RecorderEffectV2.DeliverFrame ->
                acceptsFrameInput &&
                    readerLease.sameReader(effect.frame.readerLease) &&
                    envelope.issuedGeneration == generation &&
                    effect.frame.commandGeneration == generation

            is RecorderEffectV2.CaptureLeaseSignal ->
                envelope.issuedGeneration == generation &&
                    effect.signalGeneration == generation &&
                    effect.ownerLease === ownerLease &&
                    effect.playbackLease === playbackLease &&
                    effect.capturePermitted == capturePermitted &&
                    effect.captureOwned == (ownerLease != null)
        }
    }

    /**
     * After commit, an open is cancelled if its request changed or was marked cancelled, and a
     * reader start is cancelled once its lease changed or a stop was queued. Stop, release and
     * close are never cancelled after commit.
     */
    private fun RecorderCoordinatorStateV2.committedEffectCancelled(
        effect: RecorderEffectV2,
    ): Boolean = when (effect) {
        is RecorderEffectV2.OpenRecorder -> openRequest != effect.request ||
            physicalPhase == RecorderPhysicalPhaseV2.CANCELLED_OPEN
        is RecorderEffectV2.StartReader -> !readerLease.sameReader(effect.lease) ||
            readerPhase in setOf(
                ReaderPhysicalPhaseV2.STOP_QUEUED,
                ReaderPhysicalPhaseV2.STOP_REQUESTED,
            )
        is RecorderEffectV2.DeliverFrame -> !acceptsFrameInput
        is RecorderEffectV2.CaptureLeaseSignal ->
            effect.signalGeneration != generation ||
                effect.capturePermitted != capturePermitted ||
                effect.ownerLease !== ownerLease
        else -> false
    }

    /**
     * Called when the driver actually issues the side effect. It moves the physical or reader
     * phase so that later callbacks and timeouts match the in-flight work.
     */
    fun commitEffectInvocation(
        state: RecorderCoordinatorStateV2,
        effect: RecorderEffectV2,
    ): RecorderCoordinatorStateV2 = with(state) {
        when (effect) {
            is RecorderEffectV2.OpenRecorder ->
                copy(physicalPhase = RecorderPhysicalPhaseV2.OPENING)
            is RecorderEffectV2.StartReader ->
                copy(readerPhase = ReaderPhysicalPhaseV2.STARTING)
            is RecorderEffectV2.StopAndDrain -> copy(
                readerPhase = if (
                    effect.operation.readerLease == null ||
                    readerTerminalObserved
                ) {
                    readerPhase
                } else {
                    ReaderPhysicalPhaseV2.STOP_REQUESTED
                },
                stopOperationStarted = true,
            )
            is RecorderEffectV2.ResolveCancelledOpen ->
                copy(cancelledOpenReleaseStarted = true)
            is RecorderEffectV2.CloseRecorder ->
                copy(physicalPhase = RecorderPhysicalPhaseV2.CLOSING)
            is RecorderEffectV2.DeliverFrame,
            is RecorderEffectV2.CaptureLeaseSignal -> this
        }
    }

    /**
     * A cancelled effect that never committed is accepted with no change. For open, start, stop,
     * release and close, STARTED is accepted as is, and the final answer arrives later as a
     * callback command.
     */
    fun completeEffect(
        state: RecorderCoordinatorStateV2,
        envelope: RecorderEffectEnvelopeV2,
        result: RecorderEffectRunResultV2,
        committed: Boolean,
        cancelled: Boolean,
    ): RecorderDecisionV2 {
        if (cancelled && !committed) return accept(state)
        return when (val effect = envelope.effect) {
            is RecorderEffectV2.OpenRecorder -> state.completeOpenEffect(effect, result, committed)
            is RecorderEffectV2.StartReader -> state.completeStartEffect(effect, result, committed)
            is RecorderEffectV2.StopAndDrain -> state.completeStopEffect(effect, result, committed)
            is RecorderEffectV2.ResolveCancelledOpen -> state.completeCancelledOpenEffect(result, committed)
            is RecorderEffectV2.CloseRecorder -> state.completeCloseEffect(effect, result, committed)
            is RecorderEffectV2.DeliverFrame,
            is RecorderEffectV2.CaptureLeaseSignal ->
                if (result.outcome == RecorderEffectRunOutcomeV2.COMPLETED && committed && !cancelled) {
                    accept(state)
                } else {
                    reject(
                        state,
                        if (!committed) {
                            RecorderRejectionV2.EFFECT_NOT_COMMITTED
                        } else {
                            RecorderRejectionV2.STALE_EFFECT_CLAIM
                        },
                    )
                }
        }
    }

    private fun RecorderCoordinatorStateV2.completeOpenEffect(
        effect: RecorderEffectV2.OpenRecorder,
        result: RecorderEffectRunResultV2,
        committed: Boolean,
    ): RecorderDecisionV2 = when (result.outcome) {
        RecorderEffectRunOutcomeV2.STARTED -> accept(this)
        // An open that failed before commit never reached hardware, so its request is dropped
        // before failAndCleanup, and no cancelled-open release is needed.
        RecorderEffectRunOutcomeV2.FAILED -> {
            val base = if (
                !committed &&
                openRequest == effect.request &&
                physicalPhase == RecorderPhysicalPhaseV2.NONE
            ) {
                copy(openRequest = null)
            } else {
                this
            }
            accept(base.failAndCleanup(
                "open-effect",
                result.message.ifBlank { "open failed" },
            ))
        }
        // A committed open that timed out may still produce a recorder. Marking it CANCELLED_OPEN
        // makes any later open callback close that recorder.
        RecorderEffectRunOutcomeV2.TIMED_OUT -> {
            val base = if (
                committed &&
                openRequest == effect.request &&
                physicalPhase == RecorderPhysicalPhaseV2.OPENING
            ) {
                copy(physicalPhase = RecorderPhysicalPhaseV2.CANCELLED_OPEN)
            } else {
                this
            }
            accept(base.failWithoutReorderingCleanup(
                "open-effect",
                result.message.ifBlank { "open timed out" },
                timedOut = true,
            ))
        }
        else -> reject(this, RecorderRejectionV2.INVALID_EFFECT_OUTCOME)
    }

    private fun RecorderCoordinatorStateV2.completeStartEffect(
        effect: RecorderEffectV2.StartReader,
        result: RecorderEffectRunResultV2,
        committed: Boolean,
    ): RecorderDecisionV2 = when (result.outcome) {
        RecorderEffectRunOutcomeV2.STARTED -> accept(this)
        // A start that failed before commit clears the reader so the FAILURE stop requested by
        // failAndCleanup does not wait for a reader that never ran.
        RecorderEffectRunOutcomeV2.FAILED -> {
            val base = if (
                !committed &&
                readerLease.sameReader(effect.lease)
            ) {
                copy(
                    readerLease = null,
                    readerPhase = ReaderPhysicalPhaseV2.NONE,
                    readerStopReason = null,
                )
            } else {
                this
            }
            accept(base.failAndCleanup("reader-start-effect", result.message.ifBlank { "start failed" }))
        }
        RecorderEffectRunOutcomeV2.TIMED_OUT -> accept(
            failWithoutReorderingCleanup(
                "reader-start-effect",
                result.message.ifBlank { "start timed out" },
                timedOut = true,
            ).requestAtomicStop(ReaderStopReasonV2.FAILURE),
        )
        else -> reject(this, RecorderRejectionV2.INVALID_EFFECT_OUTCOME)
    }

    private fun RecorderCoordinatorStateV2.completeStopEffect(
        effect: RecorderEffectV2.StopAndDrain,
        result: RecorderEffectRunResultV2,
        committed: Boolean,
    ): RecorderDecisionV2 = when (result.outcome) {
        RecorderEffectRunOutcomeV2.STARTED -> accept(this)
        // A stop that failed before commit puts the reader back to STOP_QUEUED. The operation
        // stays, so RetryCleanup re-sends it with the same token.
        RecorderEffectRunOutcomeV2.FAILED -> {
            val base = if (
                !committed &&
                stopOperation == effect.operation &&
                effect.operation.readerLease != null &&
                !readerTerminalObserved
            ) {
                copy(readerPhase = ReaderPhysicalPhaseV2.STOP_QUEUED)
            } else {
                this
            }
            accept(base.failWithoutReorderingCleanup(
                "stop-and-snapshot-effect",
                result.message.ifBlank { "stop not issued" },
                timedOut = false,
            ))
        }
        RecorderEffectRunOutcomeV2.TIMED_OUT -> accept(
            failWithoutReorderingCleanup(
                "stop-and-snapshot-effect",
                result.message.ifBlank { "atomic stop/snapshot timed out" },
                timedOut = true,
            ),
        )
        else -> reject(this, RecorderRejectionV2.INVALID_EFFECT_OUTCOME)
    }

    private fun RecorderCoordinatorStateV2.completeCancelledOpenEffect(
        result: RecorderEffectRunResultV2,
        committed: Boolean,
    ): RecorderDecisionV2 = when (result.outcome) {
        RecorderEffectRunOutcomeV2.STARTED -> accept(this)
        // A committed release that failed is recorded as timed out too, since its physical result
        // is unknown.
        RecorderEffectRunOutcomeV2.FAILED,
        RecorderEffectRunOutcomeV2.TIMED_OUT -> accept(
            failWithoutReorderingCleanup(
                "cancelled-open-release",
                result.message.ifBlank { "cancelled open release unresolved" },
                timedOut = result.outcome == RecorderEffectRunOutcomeV2.TIMED_OUT || committed,
            ),
        )
        else -> reject(this, RecorderRejectionV2.INVALID_EFFECT_OUTCOME)
    }

    private fun RecorderCoordinatorStateV2.completeCloseEffect(
        effect: RecorderEffectV2.CloseRecorder,
        result: RecorderEffectRunResultV2,
        committed: Boolean,
    ): RecorderDecisionV2 = when (result.outcome) {
        RecorderEffectRunOutcomeV2.STARTED -> accept(this)
        // A close that failed before commit clears its request, so queueRecorderClose can queue it
        // again on retry.
        RecorderEffectRunOutcomeV2.FAILED -> {
            val base = if (
                !committed &&
                closeRequest == effect.request &&
                physicalPhase == RecorderPhysicalPhaseV2.OPEN
            ) {
                copy(closeRequest = null)
            } else {
                this
            }
            accept(base.failWithoutReorderingCleanup(
                "close-effect",
                result.message.ifBlank { "close not issued" },
                timedOut = false,
            ))
        }
        RecorderEffectRunOutcomeV2.TIMED_OUT -> accept(
            failWithoutReorderingCleanup(
                "close-effect",
                result.message.ifBlank { "close timed out" },
                timedOut = true,
            ),
        )
        else -> reject(this, RecorderRejectionV2.INVALID_EFFECT_OUTCOME)
    }

    /**
     * A callback for the effect currently executing is accepted only after that effect was
     * committed. Callbacks for other effects, or when nothing is executing, pass this check.
     */
    private fun callbackAuthorized(
        state: RecorderCoordinatorStateV2,
        effect: RecorderEffectV2,
    ): Boolean {
        val executingEffect = state.executingEffect
        return executingEffect == null ||
            executingEffect.envelope.effect != effect ||
            executingEffect.sideEffectCommitted
    }

    /**
     * Total bytes must be in range and whole frames. A null sequence means no audio, with zero
     * bytes and no digest. Otherwise the sequence is in 0..4,095 with bytes and a digest. Example:
     * with 2-byte frames, 3,201 bytes fails.
     */
    private fun RecorderAudioCursorV2.isValidCursor(
        format: RecorderAudioFormatV2,
    ): Boolean =
        totalAudioBytes in 0L..MAX_TURN_AUDIO_BYTES &&
            totalAudioBytes % format.frameBytes == 0L &&
            when {
                acceptedThroughAudioSeq == null -> totalAudioBytes == 0L && audioSha256 == null
                else -> acceptedThroughAudioSeq in 0L until MAX_TURN_AUDIO_CHUNKS && totalAudioBytes > 0L &&
                    audioSha256.isSha256()
            }

    /**
     * Checks an id, generations within the Int range, a supported format, minVoicedMs within
     * 100..15,000 and a cursor valid for that format.
     */
    fun isValidDrainContext(context: RecorderDrainContextV2): Boolean =
        isValidId(context.clientTurnId) &&
            context.turnGeneration in 0L..Int.MAX_VALUE.toLong() &&
            context.nativeCaptureGeneration in 0L..Int.MAX_VALUE.toLong() &&
            context.audioFormat.isValidFormat() &&
            context.minVoicedMs in MIN_VOICED_MS_MIN..MIN_VOICED_MS_MAX &&
            context.initialAudioCursor.isValidCursor(context.audioFormat)

    /**
     * Checks that a manifest belongs to the operation: same turn, generations, token and format,
     * bounded totals, and a proof that repeats the same values. It then checks the duration
     * against the byte count, the classification against voiced time, and the chunk chain against
     * the cursor.
     */
    private fun RecorderStopManifestV2.isValidManifest(
        operation: RecorderStopOperationV2,
    ): Boolean {
        val context = operation.context
        if (
            clientTurnId != context.clientTurnId ||
            turnGeneration != context.turnGeneration ||
            nativeCaptureGeneration != context.nativeCaptureGeneration ||
            !releaseConfirmed ||
            releaseToken != operation.releaseToken ||
            !isValidId(releaseToken) ||
            audioFormat != context.audioFormat ||
            totalAudioBytes !in 0L..MAX_TURN_AUDIO_BYTES ||
            capturedDurationMs !in 0L..MAX_CAPTURE_DURATION_MS ||
            voicedEvidenceMs !in 0L..MAX_CAPTURE_DURATION_MS ||
            voicedEvidenceMs > capturedDurationMs ||
            minVoicedMs != context.minVoicedMs
        ) return false
        val proof = releaseProof ?: return false
        if (
            proof.proofVersion != RELEASE_PROOF_VERSION ||
            proof.coordinatorId != operation.coordinatorId ||
            proof.clientTurnId != clientTurnId ||
            proof.turnGeneration != turnGeneration ||
            proof.nativeCaptureGeneration != nativeCaptureGeneration ||
            proof.releaseToken != releaseToken ||
            proof.lastAudioSeq != lastAudioSeq ||
            proof.totalAudioBytes != totalAudioBytes ||
            proof.audioSha256 != audioSha256 ||
            !proof.readerDrainConfirmed ||
            !proof.recorderCloseConfirmed ||
            !proof.authenticationTag.isSha256()
        ) return false

        val format = audioFormat
        if (!format.isValidFormat() || totalAudioBytes % format.frameBytes != 0L) return false
        // Duration is bytes × 1,000 / (rate × channels × frame bytes). Example: 32,000 bytes at
        // 16,000 Hz mono with 2-byte frames gives 32,000,000 / 32,000 = 1,000 ms, which
        // capturedDurationMs must equal exactly.
        val durationMs = totalAudioBytes * 1_000L /
            (format.sampleRateHz.toLong() * format.channelCount * format.frameBytes)
        if (capturedDurationMs != durationMs) return false
        // With minVoicedMs 300: SILENCE requires 0 voiced ms, NOISE and UNKNOWN require under 300,
        // and SPEECH requires 300 or more.
        when (classification) {
            RecorderStopClassificationV2.SILENCE -> if (voicedEvidenceMs != 0L) return false
            RecorderStopClassificationV2.NOISE,
            RecorderStopClassificationV2.UNKNOWN -> if (voicedEvidenceMs >= context.minVoicedMs) return false
            RecorderStopClassificationV2.SPEECH -> if (voicedEvidenceMs < context.minVoicedMs) return false
        }
        if (voicedEvidenceMs >= context.minVoicedMs &&
            classification != RecorderStopClassificationV2.SPEECH
        ) return false

        // Chunks must continue right after the acknowledged cursor. Example: with a cursor at
        // sequence 4 and 6,400 bytes, the first chunk must be sequence 5, and a 3,200-byte chunk
        // must report 9,600 accepted bytes.
        var expectedSequence = context.initialAudioCursor.acceptedThroughAudioSeq?.plus(1) ?: 0L
        var expectedBytes = context.initialAudioCursor.totalAudioBytes
        if (drainedChunks.size > MAX_TURN_AUDIO_CHUNKS) return false
        drainedChunks.forEach { chunk ->
            if (
                chunk.audioSeq != expectedSequence ||
                chunk.audioSeq !in 0L until MAX_TURN_AUDIO_CHUNKS ||
                chunk.audioByteLength !in 1L..MAX_AUDIO_CHUNK_BYTES ||
                chunk.audioByteLength % format.frameBytes != 0L ||
                chunk.audioBase64.length > MAX_AUDIO_BASE64_CHARS ||
                !chunk.audioBase64.isCanonicalBase64() ||
                chunk.audioBase64.decodedBase64Length() != chunk.audioByteLength ||
                !chunk.chunkSha256.isSha256() ||
                chunk.acceptedThroughTotalAudioBytes != expectedBytes + chunk.audioByteLength ||
                !chunk.acceptedThroughAudioSha256.isSha256()
            ) return false
            expectedSequence += 1L
            expectedBytes = chunk.acceptedThroughTotalAudioBytes
        }
        // The manifest's last sequence, total and digest must equal the final chunk's values, or
        // the cursor's values when no chunk was drained.
        val expectedLastSeq = drainedChunks.lastOrNull()?.audioSeq ?: context.initialAudioCursor.acceptedThroughAudioSeq
        val expectedSha = drainedChunks.lastOrNull()?.acceptedThroughAudioSha256
            ?: context.initialAudioCursor.audioSha256
        if (
            lastAudioSeq != expectedLastSeq ||
            totalAudioBytes != expectedBytes ||
            audioSha256 != expectedSha
        ) return false

        return if (lastAudioSeq == null) {
            // Without any audio sequence the manifest must describe an empty, silent capture.
            totalAudioBytes == 0L &&
                audioSha256 == null &&
                capturedDurationMs == 0L &&
                voicedEvidenceMs == 0L &&
                classification == RecorderStopClassificationV2.SILENCE &&
                drainedChunks.isEmpty()
        } else {
            totalAudioBytes > 0L && audioSha256.isSha256()
        }
    }

    /**
     * Only 16-bit little-endian mono PCM at 16, 24 or 48 kHz is accepted.
     */
    private fun RecorderAudioFormatV2.isValidFormat(): Boolean =
        encoding == "pcm_s16le" &&
            sampleRateHz in setOf(16_000, 24_000, 48_000) &&
            channelCount == 1 &&
            frameBytes == 2

    private fun String?.isSha256(): Boolean =
        this != null && SHA256.matches(this)

    fun isValidId(value: String?): Boolean =
        value != null &&
            value.length in 1..MAX_ID_CHARS &&
            ID.matches(value)

    private fun String.isCanonicalBase64(): Boolean =
        isNotEmpty() && BASE64.matches(this)

    /**
     * Decoded length is four-character groups × 3 minus padding. Example: "AAAA" gives 3, "AAA="
     * gives 2 and "AA==" gives 1; callers check the string's form first.
     */
    private fun String.decodedBase64Length(): Long {
        val paddingCount = when {
            endsWith("==") -> 2
            endsWith('=') -> 1
            else -> 0
        }
        return length.toLong() / 4L * 3L - paddingCount
    }

    /**
     * Compares leases by recorderId, readGeneration and commandGeneration, not by identity. A null
     * receiver never matches.
     */
    private fun RecorderReaderLeaseV2?.sameReader(other: RecorderReaderLeaseV2): Boolean =
        this != null &&
            recorderId == other.recorderId &&
            readGeneration == other.readGeneration &&
            commandGeneration == other.commandGeneration

    private fun accept(state: RecorderCoordinatorStateV2): RecorderDecisionV2 =
        RecorderDecisionV2(state)

    private fun reject(
        state: RecorderCoordinatorStateV2,
        reason: RecorderRejectionV2,
    ): RecorderDecisionV2 = RecorderDecisionV2(state, accepted = false, rejection = reason)

    /**
     * Throws IllegalStateException instead of wrapping past Long.MAX_VALUE, so generations and
     * sequences never repeat or go negative.
     */
    private fun nextCounter(value: Long): Long {
        check(value < Long.MAX_VALUE) { "recorder counter overflow" }
        return value + 1L
    }

    /**
     * Checks the coordinator invariants and throws IllegalStateException at the first one broken.
     * It covers owner and context agreement, the physical phase's required fields, reader and stop
     * consistency, logical phase against intent and owner, and the effect queue's uniqueness and
     * validity.
     */
    fun requireValid(state: RecorderCoordinatorStateV2) {
        with(state) {
            check(coordinatorId.isNotBlank())
            check(isValidSource(desiredSource))
            check(generation >= 0L && sessionEpoch >= 0L && readGeneration >= 0L)
            check(hostAlive || !foregroundIntent)
            check(sessionArmed || !safetyArmed)
            check(capturePermitted || ownerLease == null)
            // An owner requires open gates and a drain context for the same turn and format, with
            // a cursor not behind the owner's own.
            ownerLease?.let { owner ->
                check(owner.sessionEpoch == sessionEpoch)
                check(capturePermitted)
                val context = checkNotNull(drainContext)
                check(context.clientTurnId == owner.drainContext.clientTurnId)
                check(context.turnGeneration == owner.drainContext.turnGeneration)
                check(context.nativeCaptureGeneration == owner.drainContext.nativeCaptureGeneration)
                check(context.audioFormat == owner.drainContext.audioFormat)
                check(context.initialAudioCursor.totalAudioBytes >= owner.drainContext.initialAudioCursor.totalAudioBytes)
                check(
                    owner.drainContext.initialAudioCursor.acceptedThroughAudioSeq == null ||
                        context.initialAudioCursor.acceptedThroughAudioSeq != null &&
                        context.initialAudioCursor.acceptedThroughAudioSeq >=
                        owner.drainContext.initialAudioCursor.acceptedThroughAudioSeq,
                )
            }
            when (physicalPhase) {
                RecorderPhysicalPhaseV2.NONE -> {
                    check(recorderId == null)
                    check(recorderTelemetry == null)
                    check(closeRequest == null)
                    check(stopOperation == null)
                    check(!stopOperationStarted)
                    check(cancelledOpenRelease == null)
                    check(!cancelledOpenReleaseStarted)
                }

                RecorderPhysicalPhaseV2.OPENING,
                RecorderPhysicalPhaseV2.CANCELLED_OPEN -> {
                    check(openRequest != null)
                    check(recorderId == null)
                    check(recorderTelemetry == null)
                    check(closeRequest == null)
                    check(stopOperation == null)
                    if (cancelledOpenRelease != null) {
                        check(physicalPhase == RecorderPhysicalPhaseV2.CANCELLED_OPEN)
                        check(cancelledOpenRelease.openRequest == openRequest)
                    }
                    check(!cancelledOpenReleaseStarted || cancelledOpenRelease != null)
                }

                RecorderPhysicalPhaseV2.OPEN -> {
                    check(openRequest == null)
                    check(recorderId != null)
                    check(recorderTelemetry != null)
                }

                RecorderPhysicalPhaseV2.CLOSING -> {
                    check(openRequest == null)
                    check(recorderId != null)
                    check(recorderTelemetry != null)
                    check(closeRequest?.recorderId == recorderId)
                    check(readerPhase == ReaderPhysicalPhaseV2.NONE)
                    check(stopOperation == null)
                }
            }
            if (readerPhase == ReaderPhysicalPhaseV2.NONE) {
                check(readerLease == null)
                check(readerStopReason == null)
            } else {
                val lease = checkNotNull(readerLease)
                check(recorderId != null && lease.recorderId == recorderId)
                check(physicalPhase == RecorderPhysicalPhaseV2.OPEN)
            }
            // Exactly the stop phases carry a stop reason; every other reader phase must have
            // none.
            if (readerPhase in setOf(
                    ReaderPhysicalPhaseV2.STOP_QUEUED,
                    ReaderPhysicalPhaseV2.STOP_REQUESTED,
                )
            ) {
                check(readerStopReason != null)
            } else {
                check(readerStopReason == null)
            }
            stopOperation?.let { operation ->
                check(operation.coordinatorId == coordinatorId)
                check(recorderId != null && operation.recorderId == recorderId)
                check(physicalPhase == RecorderPhysicalPhaseV2.OPEN)
                check(closeRequest == null)
                check(drainContext == operation.context)
                check(readerTerminalObserved || operation.readerLease == null || readerLease.sameReader(operation.readerLease))
            }
            check(!stopOperationStarted || stopOperation != null)
            closeRequest?.let {
                check(readerPhase == ReaderPhysicalPhaseV2.NONE)
                check(stopOperation == null)
            }
            when (phase) {
                RecorderPhaseV2.STOPPED -> {
                    check(intent == CaptureIntentV2.NONE)
                    check(ownerLease == null)
                    check(!hasPhysicalWork())
                }
                RecorderPhaseV2.PREWARM_PAUSED -> {
                    check(intent == CaptureIntentV2.PREWARM)
                    check(ownerLease != null)
                    check(readerPhase == ReaderPhysicalPhaseV2.NONE)
                }
                RecorderPhaseV2.ACTIVE -> {
                    check(intent == CaptureIntentV2.ACTIVE)
                    check(ownerLease != null)
                }
                RecorderPhaseV2.PAUSED -> {
                    check(intent == CaptureIntentV2.PAUSED)
                    check(ownerLease != null)
                }
                RecorderPhaseV2.STOPPING -> {
                    check(intent == CaptureIntentV2.NONE)
                    check(ownerLease == null)
                    check(hasPhysicalWork())
                }
                RecorderPhaseV2.FAILED -> {
                    check(intent == CaptureIntentV2.NONE)
                    check(ownerLease == null)
                    check(failure != null)
                }
            }
            // Effect ids are unique across pending, claimed and executing envelopes, and at most
            // one envelope is claimed or executing at a time.
            check(pendingEffects.map { it.effectId }.distinct().size == pendingEffects.size)
            check(activeEffectClaim == null || executingEffect == null)
            activeEffectClaim?.let {
                check(pendingEffects.none { pending -> pending.effectId == it.effectId })
                check(isEffectValid(state, it))
            }
            pendingEffects.forEach { effect -> check(isEffectValid(state, effect)) }
            executingEffect?.let { effect ->
                check(pendingEffects.none { pending -> pending.effectId == effect.envelope.effectId })
                check(activeEffectClaim?.effectId != effect.envelope.effectId)
            }
        }
    }

    /**
     * Accepts the eleven values 0 through 10, inclusive.
     */
    fun isValidSource(source: Int): Boolean = source in 0..10
}
