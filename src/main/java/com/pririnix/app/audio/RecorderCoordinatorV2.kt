/*
 * Serializes all recorder state changes behind one lock. Commands first pass stop-proof and lease
 * checks, then go to the reducer, which returns a decision. Side effects follow a fixed order:
 * claimNextEffect hands out a claim, runClaim runs it outside the lock, and the executor commits
 * through a permit before the outcome is completed. Each state change is sanitized and validated
 * by the reducer. Callers only ever see copied snapshots, never the live state. Leases are minted
 * with increasing sequences and remembered by instance, so commands carrying leases not issued
 * here are rejected.
 */
package com.pririnix.app.audio

import java.util.Collections
import java.util.concurrent.atomic.AtomicLong

/** Thread-safe owner of the V2 recorder state. */
internal class RecorderCoordinatorV2(
    initialSource: Int = 0,
    coordinatorId: String = "recorder-v2-${INSTANCE_SEQUENCE.incrementAndGet()}",
    private val releaseProofVerifier: RecorderReleaseProofVerifierV2 = RecorderReleaseProofVerifierV2 { false },
) {
    // Guards current, both issued maps and both sequences. The proof verifier and the effect
    // executor deliberately run outside it.
    private val lock = Any()
    // Keyed by lease sequence. Lookups compare by identity, so an equal copy of an issued lease is
    // still rejected.
    private val issuedOwners = mutableMapOf<Long, RecorderOwnerLeaseV2>()
    private val issuedPlayback = mutableMapOf<Long, PlaybackCaptureLeaseV2>()
    // Assigned in init and afterwards only reassigned while holding lock.
    private var current: RecorderCoordinatorStateV2
    // Starts at 0, so the first lease of each kind gets sequence 1.
    private var ownerSequence = 0L
    private var playbackSequence = 0L

    init {
        // Construction fails with IllegalArgumentException for a malformed id or one longer than
        // 80 characters.
        require(RecorderCoordinatorV2Reducer.isValidId(coordinatorId) && coordinatorId.length <= 80) {
            "coordinatorId must be a bounded StopAndDrain identifier"
        }
        require(RecorderCoordinatorV2Reducer.isValidSource(initialSource)) {
            "initialSource must be an Android public AudioSource value (0..10)"
        }
        current = RecorderCoordinatorStateV2(
            coordinatorId = coordinatorId,
            desiredSource = initialSource,
        )
        // Even the initial state must satisfy the reducer's invariants, or construction throws.
        RecorderCoordinatorV2Reducer.requireValid(current)
    }

    fun dispatch(command: RecorderCommandV2): RecorderDecisionV2 {
        if (command is RecorderCommandV2.StopAndSnapshotCompleted) {
            // The verifier runs outside the coordinator lock; a throwing verifier rejects the proof.
            val proof = command.manifest.releaseProof
            // A missing proof is rejected without calling the verifier. With the default verifier,
            // which always returns false, every StopAndSnapshotCompleted is rejected.
            val proofAccepted = proof != null && try {
                releaseProofVerifier.verify(proof)
            } catch (_: Throwable) {
                false
            }
            if (!proofAccepted) {
                // The rejection leaves current untouched and skips the lease checks entirely.
                return synchronized(lock) {
                    RecorderDecisionV2(
                        state = externalState(current),
                        accepted = false,
                        rejection = RecorderRejectionV2.INVALID_STOP_MANIFEST,
                    )
                }
            }
        }

        return synchronized(lock) {
            // Reject leases this coordinator did not issue before reducing the command.
            unauthorizedLease(command)?.let { rejection ->
                return@synchronized RecorderDecisionV2(
                    state = externalState(current),
                    accepted = false,
                    rejection = rejection,
                )
            }
            // Reduce, sanitize, validate, then prune: pruning reads the lease sequences of the new
            // state, so it must come last.
            val decision = RecorderCoordinatorV2Reducer.reduce(current, command)
            current = RecorderCoordinatorV2Reducer.sanitizeEffects(decision.state)
            RecorderCoordinatorV2Reducer.requireValid(current)
            pruneIssuedCapabilities()
            // The reducer's raw state is swapped for a copied snapshot so callers cannot hold the
            // live lists.
            decision.copy(state = externalState(current))
        }
    }

    /** Mints an owner lease bound to the current session epoch and generation. */
    fun issueOwnerLease(ownerId: String, drainContext: RecorderDrainContextV2): RecorderOwnerLeaseV2 =
        synchronized(lock) {
            require(ownerId.isNotBlank()) { "ownerId must not be blank" }
            require(RecorderCoordinatorV2Reducer.isValidDrainContext(drainContext)) {
                "invalid StopAndDrain ownership/audio context"
            }
            // bump throws IllegalStateException at Long.MAX_VALUE, before any lease is created or
            // stored.
            ownerSequence = ownerSequence.bump("owner lease")
            // Stores the instance itself, so only this exact object later passes
            // unauthorizedLease.
            RecorderOwnerLeaseV2(
                ownerId = ownerId,
                sequence = ownerSequence,
                sessionEpoch = current.sessionEpoch,
                issuedForGeneration = current.generation,
                drainContext = drainContext,
            ).also { issuedOwners[it.sequence] = it }
        }

    /** Mints a playback lease bound to the current generation. */
    fun issuePlaybackLease(ownerId: String, excludesCapture: Boolean): PlaybackCaptureLeaseV2 =
        synchronized(lock) {
            require(ownerId.isNotBlank()) { "playback ownerId must not be blank" }
            playbackSequence = playbackSequence.bump("playback lease")
            PlaybackCaptureLeaseV2(
                ownerId = ownerId,
                sequence = playbackSequence,
                excludesCapture = excludesCapture,
                issuedForGeneration = current.generation,
            ).also { issuedPlayback[it.sequence] = it }
        }

    // The reducer returns the new state paired with a claim, or null when there is nothing to
    // claim. The state is stored even when no claim is returned.
    fun claimNextEffect(): RecorderEffectClaimV2? = synchronized(lock) {
        val claim = RecorderCoordinatorV2Reducer.claimNextEffect(current)
        current = claim.first
        RecorderCoordinatorV2Reducer.requireValid(current)
        claim.second
    }

    /**
     * The executor runs outside the coordinator lock and must commit its side
     * effect through [RecorderEffectPermitV2] before reporting success.
     */
    fun runClaim(
        claim: RecorderEffectClaimV2,
        executor: (RecorderEffectV2, RecorderEffectPermitV2) -> RecorderEffectRunResultV2,
    ): RecorderEffectExecutionV2 {
        // Phase one: the claim must match the active claim by id and effect, and no other effect
        // may be executing. It then moves from activeEffectClaim to executingEffect so it cannot
        // be claimed twice.
        val active = synchronized(lock) {
            val envelope = current.activeEffectClaim
            if (envelope == null ||
                envelope.effectId != claim.effectId ||
                envelope.effect != claim.effect ||
                current.executingEffect != null ||
                !RecorderCoordinatorV2Reducer.isEffectValid(current, envelope)
            ) {
                // A non-local return from runClaim: executed is false because the executor never
                // ran.
                return RecorderEffectExecutionV2(
                    state = externalState(current),
                    executed = false,
                    accepted = false,
                    rejection = RecorderRejectionV2.STALE_EFFECT_CLAIM,
                )
            }
            current = current.copy(
                activeEffectClaim = null,
                executingEffect = RecorderExecutingEffectV2(
                    envelope = envelope,
                ),
            )
            RecorderCoordinatorV2Reducer.requireValid(current)
            envelope
        }

        // The permit calls commitEffect, which takes the lock again, so the executor must call it
        // from its own unlocked execution, as happens here.
        val permit = RecorderEffectPermitV2(commitAction = { commitEffect(active.effectId) })
        // A throwing executor is treated as timed out, with the message or, failing that, the
        // class simple name.
        var result = try {
            executor(active.effect, permit)
        } catch (error: Throwable) {
            RecorderEffectRunResultV2.timedOut("executor threw: ${error.message ?: error.javaClass.simpleName}")
        }

        return synchronized(lock) {
            // executingEffect may have been cleared or replaced while the lock was released. Both
            // cases still report executed true, since the executor did run.
            val executing = current.executingEffect ?: return@synchronized RecorderEffectExecutionV2(
                state = externalState(current),
                executed = true,
                accepted = false,
                rejection = RecorderRejectionV2.STALE_EFFECT_CLAIM,
            )
            if (executing.envelope.effectId != active.effectId) {
                return@synchronized RecorderEffectExecutionV2(
                    state = externalState(current),
                    executed = true,
                    accepted = false,
                    rejection = RecorderRejectionV2.STALE_EFFECT_CLAIM,
                )
            }
            // Reconciles the reported outcome with whether the permit committed. Example: an
            // executor that throws before committing becomes timedOut in the catch, then is turned
            // into failed here because committed is false. If it throws after committing, it stays
            // timed out.
            val committed = executing.sideEffectCommitted
            val synthesizedRejection = when {
                result.outcome in setOf(
                    RecorderEffectRunOutcomeV2.STARTED,
                    RecorderEffectRunOutcomeV2.COMPLETED,
                ) && !committed -> {
                    // Success without a commit is downgraded to failure and flagged with its own
                    // rejection.
                    result = RecorderEffectRunResultV2.failed("executor returned success without permit")
                    RecorderRejectionV2.EFFECT_NOT_COMMITTED
                }
                // A committed side effect may already have happened, so a failure report becomes a
                // timeout instead.
                result.outcome == RecorderEffectRunOutcomeV2.FAILED && committed -> {
                    result = RecorderEffectRunResultV2.timedOut(
                        result.message.ifBlank { "committed effect reported failure" },
                    )
                    null
                }
                result.outcome == RecorderEffectRunOutcomeV2.TIMED_OUT && !committed -> {
                    result = RecorderEffectRunResultV2.failed(
                        result.message.ifBlank { "uncommitted effect timed out" },
                    )
                    null
                }
                else -> null
            }

            // The executing slot is cleared before completeEffect, so the reducer sees no effect
            // in flight.
            val cleared = current.copy(executingEffect = null)
            val decision = RecorderCoordinatorV2Reducer.completeEffect(
                state = cleared,
                envelope = active,
                result = result,
                committed = committed,
                cancelled = executing.cancelled,
            )
            current = RecorderCoordinatorV2Reducer.sanitizeEffects(decision.state)
            RecorderCoordinatorV2Reducer.requireValid(current)
            // Accepted only if the reducer accepted and no rejection was synthesized. A
            // synthesized rejection overrides the reducer's rejection.
            RecorderEffectExecutionV2(
                state = externalState(current),
                executed = true,
                accepted = decision.accepted && synthesizedRejection == null,
                rejection = synthesizedRejection ?: decision.rejection,
            )
        }
    }

    fun snapshot(): RecorderCoordinatorStateV2 = synchronized(lock) { externalState(current) }

    // Returns false when nothing is executing, the id differs, the effect was already committed or
    // cancelled, or the envelope no longer validates. This means a permit commits at most once per
    // execution.
    private fun commitEffect(effectId: Long): Boolean = synchronized(lock) {
        val executing = current.executingEffect ?: return@synchronized false
        if (executing.envelope.effectId != effectId ||
            executing.sideEffectCommitted ||
            executing.cancelled ||
            !RecorderCoordinatorV2Reducer.isEffectValid(current, executing.envelope)
        ) return@synchronized false
        // The reducer may also refuse the commit by returning null.
        val committed = RecorderCoordinatorV2Reducer.commitEffectInvocation(
            current,
            executing.envelope.effect,
        ) ?: return@synchronized false
        // Sets the flag that runClaim reads to reconcile the executor's outcome.
        current = committed.copy(executingEffect = executing.copy(sideEffectCommitted = true))
        current = RecorderCoordinatorV2Reducer.sanitizeEffects(current)
        RecorderCoordinatorV2Reducer.requireValid(current)
        true
    }

    /** Rejects leases that are not the exact instances issued by this coordinator. */
    private fun unauthorizedLease(command: RecorderCommandV2): RecorderRejectionV2? {
        // Each command matches at most one of the two when blocks. A command without a lease
        // passes.
        when (command) {
            is RecorderCommandV2.Start -> command.lease
            is RecorderCommandV2.Prewarm -> command.lease
            is RecorderCommandV2.Pause -> command.lease
            is RecorderCommandV2.Resume -> command.lease
            is RecorderCommandV2.Stop -> command.lease
            is RecorderCommandV2.ChangeSource -> command.lease
            is RecorderCommandV2.AcknowledgeAudio -> command.lease
            else -> null
        }?.let { lease ->
            return if (issuedOwners[lease.sequence] === lease) null else RecorderRejectionV2.INVALID_OWNER_LEASE
        }
        when (command) {
            is RecorderCommandV2.BeginPlayback -> command.lease
            is RecorderCommandV2.EndPlayback -> command.lease
            else -> null
        }?.let { lease ->
            return if (issuedPlayback[lease.sequence] === lease) null else RecorderRejectionV2.INVALID_PLAYBACK_LEASE
        }
        return null
    }

    /**
     * Drops issued leases older than the last recorded lease sequence, keeping
     * the currently active one.
     */
    private fun pruneIssuedCapabilities() {
        // Example: with lastOwnerLeaseSequence 5 and active owner lease 3, sequences 1, 2 and 4
        // are removed, while 3, 5 and any higher are kept.
        issuedOwners.keys.removeAll { sequence ->
            sequence < current.lastOwnerLeaseSequence && current.ownerLease?.sequence != sequence
        }
        issuedPlayback.keys.removeAll { sequence ->
            sequence < current.lastPlaybackLeaseSequence &&
                current.playbackLease?.sequence != sequence
        }
    }

    // Copies the manifest, proof, chunk and effect entries, and wraps the lists as unmodifiable.
    private fun externalState(state: RecorderCoordinatorStateV2): RecorderCoordinatorStateV2 =
        state.copy(
            lastStopManifest = state.lastStopManifest?.let { manifest ->
                manifest.copy(
                    releaseProof = manifest.releaseProof?.copy(),
                    drainedChunks = immutableList(manifest.drainedChunks.map { it.copy() }),
                )
            },
            pendingEffects = immutableList(state.pendingEffects.map { it.copy() }),
            executingEffect = state.executingEffect?.copy(
                envelope = state.executingEffect.envelope.copy(),
            ),
        )

    // Copying into a new ArrayList first keeps later changes to the source list from showing
    // through.
    private fun <T> immutableList(values: List<T>): List<T> =
        Collections.unmodifiableList(ArrayList(values))

    private fun Long.bump(label: String): Long {
        check(this < Long.MAX_VALUE) { "$label sequence overflow" }
        return this + 1L
    }

    companion object {
        /**
         * Shared by all instances, so each default coordinatorId gets a distinct number.
         */
        private val INSTANCE_SEQUENCE = AtomicLong(0)
    }
}
