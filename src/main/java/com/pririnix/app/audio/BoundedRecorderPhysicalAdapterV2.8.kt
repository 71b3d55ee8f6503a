package com.pririnix.app.audio

import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

class BoundedRecorderPhysicalAdapterV2(
    private val clock: RecorderWallClockV2,
    private val callbacks: RecorderPhysicalAdapterCallbacksV2,
    private val minVoicedMs: Long,
    private val maxStopWaitMs: Long,
    private val proofAuthenticator: RecorderReleaseProofAuthenticatorV2,
) : RecorderPhysicalEffectAdapterV2 {
    private companion object {
        private const val BOUNDED_LIFECYCLE_PROOF_VERSION = 1
    }

    private enum class PhysicalStartOutcome { STARTED, FAILED }

    private var resource: Resource? = null
    private var reader: Reader? = null
    private var pendingTurnMark: PendingTurnMark? = null
    private val preActivationFrames = ArrayDeque<RecorderActiveFrameV2>()
    private var preActivationTransportDispatchCount = 0
    private val captureStopping = AtomicBoolean(false)
    private val physicalLock = Any()
    private fun stopAndDrain(
        operation: RecorderStopOperationV2,
        permit: RecorderEffectPermitV2,
        deadlineAtMs: Long,
    ): RecorderEffectRunResultV2 {
        // A stop must carry the same minVoicedMs this adapter was built with, because the manifest
        // records the adapter's value.
        if (operation.context.minVoicedMs != minVoicedMs) {
            return RecorderEffectRunResultV2.failed("stop minVoicedMs does not match frozen native owner")
        }

        val owned: Pair<Resource, Reader?>
        val cancelledMark: RecorderTurnMarkRequestV2?
        synchronized(physicalLock) {
            // Ownership is matched by recorderId, and also by reader lease when the operation
            // carries one. A null lease accepts whatever reader is current, including none.
            val candidate = resource?.takeIf { it.recorderId == operation.recorderId }
            val readerCandidate = reader?.takeIf {
                operation.readerLease == null || it.lease == operation.readerLease
            }
            if (candidate == null || (operation.readerLease != null && readerCandidate == null)) {
                cancelledMark = null
                return RecorderEffectRunResultV2.failed("stop operation does not own exact resource")
            }
            // All shared state is cleared inside the lock, so readers and turn marks observe the
            // stop atomically. Callbacks below run outside the lock so they cannot re-enter it
            // while it is held.
            captureStopping.set(true)
            readerCandidate?.revoked?.set(true)
            cancelledMark = pendingTurnMark?.request
            pendingTurnMark = null
            preActivationFrames.clear()
            preActivationTransportDispatchCount = 0
            owned = Pair(candidate, readerCandidate)
        }
        val (resource, reader) = owned
        // A turn mark that was pending when the stop arrived is reported as revoked rather than
        // dropped silently.
        cancelledMark?.let {
            callbacks.turnMarkFailed(it, "TURN_MARK_REVOKED")
        }
        resource.telemetry.stopRequested(clock.nowMs())
        callbacks.telemetry(resource.snapshot())
        // The state above is already cleared when the permit is checked. A revoked permit
        // therefore still leaves capture stopping, but no finalizer is started.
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
        // Only the first stop for a resource starts a finalizer. Repeated stops report STARTED
        // without spawning another thread.
        if (!resource.stopFinalizerStarted.compareAndSet(false, true)) {
            return RecorderEffectRunResultV2.STARTED
        }
        // Finalization blocks on stop, join and release, so it runs on its own daemon thread
        // instead of the caller's. Being a daemon, it never keeps the process alive.
        Thread({
            finalizeStop(operation, resource, reader, deadlineAtMs)
        }, "pririnix-recorder-v2-finalize-${operation.operationId}").apply {
            isDaemon = true
            start()
        }
        return RecorderEffectRunResultV2.STARTED
    }

    private fun finalizeStop(
        operation: RecorderStopOperationV2,
        resource: Resource,
        reader: Reader?,
        deadlineAtMs: Long,
    ) {
        // This is a plain local because it is only touched from the finalizer thread. It
        // guarantees at most one StopAndSnapshotTimedOut per stop, whichever phase fails first.
        var timeoutDispatched = false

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

        // The effective deadline is the earlier of the caller's deadline and the adapter cap. For
        // example, with deadline 5000, now 1000 and maxStopWaitMs 2000, it becomes 3000. Every
        // wait below shares this single budget.
        val effectiveDeadlineAtMs = min(
            deadlineAtMs,
            clock.nowMs() + maxStopWaitMs,
        )
        val stopStartedAtMs = clock.nowMs()
        resource.stopControl.request(resource.device, callbacks)
        val stopStopped = resource.stopControl.await(
            max(0L, effectiveDeadlineAtMs - clock.nowMs()),
        )
        callbacks.diagnostic(
            "native_capture_recorder_stop_result",
            mapOf(
                "result" to NativeVoiceDiagnosticValueV2.Text(
                    if (stopStopped) "STOPPED" else "TIMEOUT",
                ),
                "latencyMs" to NativeVoiceDiagnosticValueV2.Integer(
                    max(0L, clock.nowMs() - stopStartedAtMs),
                ),
                "attempts" to NativeVoiceDiagnosticValueV2.Integer(1),
            ),
        )
        if (stopStopped) {
            resource.telemetry.stopCompleted(clock.nowMs())
        }
        val readerRemaining = max(0L, effectiveDeadlineAtMs - clock.nowMs())
        val readerThread = reader?.thread
        val readerJoinStartedAtMs = clock.nowMs()
        // The reader is joined only after a successful stop, and never from its own thread, which
        // would otherwise wait on itself.
        if (
            stopStopped &&
            readerThread != null &&
            readerThread !== Thread.currentThread() &&
            readerThread.isAlive &&
            readerRemaining > 0L
        ) {
            try {
                readerThread.join(readerRemaining)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored so the interruption is not lost. The release
                // phase still proceeds.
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
        // Release is attempted even after a stop or drain timeout. The reported reason is the
        // earliest phase that failed.
        if (!stopStopped) {
            dispatchTimeoutOnce("AudioRecord.stop exceeded bounded deadline; release forced")
        } else if (readerThread?.isAlive == true) {
            dispatchTimeoutOnce("reader drain exceeded bounded deadline; release forced")
        } else if (!confirmed) {
            dispatchTimeoutOnce("recorder release was not confirmed within bounded deadline")
        }
        // Keep waiting until the release attempt has finished, even past the deadline.
        var released = confirmed
        // Past the deadline, the loop polls in 100 ms steps until the release attempt reports
        // completion, so the outcome is known before telemetry is recorded.
        while (!released && !resource.releaseControl.isCompleted) {
            released = resource.releaseControl.awaitConfirmed(100L)
        }
        if (!released) {
            released = resource.releaseControl.isConfirmed
        }
        resource.telemetry.releaseCompleted(
            nowMs = clock.nowMs(),
            attemptCount = resource.releaseControl.attemptCount(),
            confirmed = released && resource.releaseControl.isConfirmed,
        )
        callbacks.telemetry(resource.snapshot())
        callbacks.diagnostic(
            "native_capture_recorder_release_result",
            mapOf(
                "result" to NativeVoiceDiagnosticValueV2.Text(
                    if (released && resource.releaseControl.isConfirmed) {
                        "RELEASED"
                    } else {
                        "UNCONFIRMED"
                    },
                ),
                "latencyMs" to NativeVoiceDiagnosticValueV2.Integer(
                    max(0L, clock.nowMs() - releaseAttemptStartedAtMs),
                ),
                "attempts" to NativeVoiceDiagnosticValueV2.Integer(
                    resource.releaseControl.attemptCount(),
                ),
                "physicalResourceOpen" to NativeVoiceDiagnosticValueV2.Flag(
                    !released || !resource.releaseControl.isConfirmed,
                ),
                "quarantined" to NativeVoiceDiagnosticValueV2.Flag(
                    !released || !resource.releaseControl.isConfirmed,
                ),
            ),
        )
        // Without confirmed release, resource and reader stay assigned, so this adapter keeps
        // owning the device and a close for it cannot succeed.
        if (!released || !resource.releaseControl.isConfirmed) {
            callbacks.incident("release", "recorder release completed without confirmation")
            dispatchTimeoutOnce("recorder release could not be confirmed")
            return
        }

        // After a confirmed release the reader gets one more bounded chance to exit.
        val hardReaderDeadline = System.nanoTime() +
            TimeUnit.MILLISECONDS.toNanos(1_000L)
        while (
            readerThread != null &&
            readerThread !== Thread.currentThread() &&
            readerThread.isAlive &&
            System.nanoTime() < hardReaderDeadline
        ) {
            try {
                // Each join waits between 1 and 100 ms. The floor of 1 matters because join(0)
                // would wait forever.
                readerThread.join(min(100L, max(1L, TimeUnit.NANOSECONDS.toMillis(hardReaderDeadline - System.nanoTime()))))
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
        }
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
                    "latencyMs" to NativeVoiceDiagnosticValueV2.Integer(1_000L),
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
        // Pending PCM work must drain before the snapshot, or the snapshot could miss audio
        // already read.
        if (!resource.processing.drain(1_000L)) {
            resource.telemetry.quarantine()
            callbacks.telemetry(resource.snapshot())
            callbacks.incident("pcm-processing", "stop drain exceeded bounded deadline")
            dispatchTimeoutOnce("native PCM processing did not drain; generation quarantined")
            return
        }
        val snapshot = try {
            // The snapshot is taken from the turn's initial cursor. A mismatch throws, and that is
            // reported as a timeout rather than as a completed stop.
            resource.buffer.snapshot(operation.context.initialAudioCursor)
        } catch (error: Throwable) {
            callbacks.incident("snapshot-cursor", error.message ?: error.javaClass.simpleName)
            dispatchTimeoutOnce("authoritative audio cursor mismatch")
            return
        }
        // The worker is closed only after the snapshot, so the buffer is not torn down while it is
        // still being read.
        if (!resource.processing.closeAndJoin(500L)) {
            resource.telemetry.quarantine()
            callbacks.telemetry(resource.snapshot())
            callbacks.incident("pcm-processing", "worker exit exceeded bounded deadline")
            dispatchTimeoutOnce("native PCM processing worker did not exit; generation quarantined")
            return
        }
        callbacks.telemetry(resource.snapshot())
        // Fields are cleared only if they still hold these exact instances, so a resource or
        // reader installed since then is not dropped.
        synchronized(physicalLock) {
            if (this.reader === reader) {
                this.reader = null
            }
            if (this.resource === resource) {
                this.resource = null
            }
        }
        val unsigned = RecorderUnsignedReleaseProofV2(
            lifecycleVersion = BOUNDED_LIFECYCLE_PROOF_VERSION,
            coordinatorId = operation.coordinatorId,
            clientTurnId = operation.context.clientTurnId,
            turnGeneration = operation.context.turnGeneration,
            captureGeneration = operation.context.nativeCaptureGeneration,
            releaseToken = operation.releaseToken,
            lastAudioSeq = snapshot.lastAudioSeq,
            totalAudioBytes = snapshot.totalAudioBytes,
            audioSha256 = snapshot.audioSha256,
            physicalStopCompleted = true,
            physicalReleaseConfirmed = true,
        )
        val proof = proofAuthenticator.sign(unsigned)
        // The proof is verified right after signing. A missing or unverifiable proof yields a
        // timeout, never a manifest without a proof.
        if (proof == null || !proofAuthenticator.verify(proof)) {
            callbacks.incident("release-proof", "AndroidKeyStore HMAC unavailable or self-verification failed")
            dispatchTimeoutOnce("released recorder but authenticated proof unavailable")
            return
        }
        val manifest = RecorderStopManifestV2(
            clientTurnId = operation.context.clientTurnId,
            captureGeneration = operation.context.nativeCaptureGeneration,
            turnGeneration = operation.context.turnGeneration,
            stopRequested = true,
            releaseToken = operation.releaseToken,
            producerReleaseProof = proof,
            audioFormat = operation.context.audioFormat,
            lastAudioSeq = snapshot.lastAudioSeq,
            totalAudioBytes = snapshot.totalAudioBytes,
            audioSha256 = snapshot.audioSha256,
            capturedDurationMs = snapshot.capturedDurationMs,
            voicedEvidenceMs = snapshot.voicedEvidenceMs,
            classification = snapshot.classification,
            pcmChunks = snapshot.chunks,
            minVoicedMs = minVoicedMs,
        )
        callbacks.dispatch(
            RecorderCommandV2.StopAndSnapshotCompleted(
                operation = operation,
                manifest = manifest,
            ),
        )
    }

    private fun close(
        request: RecorderCloseRequestV2,
        permit: RecorderEffectPermitV2,
        deadlineAtMs: Long,
    ): RecorderEffectRunResultV2 {
        // Close applies only to an idle recorder: matching id and no active reader.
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
        // A start that is still in flight must settle before release. Otherwise it could start a
        // device that is being released.
        if (owned.startControl.wasRequested()) {
            when (
                owned.startControl.await(
                    max(0L, effectiveDeadlineAtMs - clock.nowMs()),
                )
            ) {
                // A null outcome means the start did not resolve within the budget, so the
                // resource stays owned and nothing is released.
                null ->
                    return RecorderEffectRunResultV2.timedOut(
                        "pending start exceeded close deadline",
                    )
                // A start that completed late has to be stopped before it can be released.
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
                min(500L, max(0L, effectiveDeadlineAtMs - clock.nowMs())),
            )
        ) {
            return RecorderEffectRunResultV2.timedOut("idle PCM worker close exceeded deadline")
        }
        // The field is cleared only after release and worker exit both succeeded. Any timeout
        // above leaves the resource owned.
        synchronized(physicalLock) {
            if (resource === owned) {
                resource = null
            }
        }
        callbacks.dispatch(RecorderCommandV2.RecorderClosed(request))
        // STARTED here means the close finished. RecorderClosed has already been dispatched.
        return RecorderEffectRunResultV2.STARTED
    }

}
