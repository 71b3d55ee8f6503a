package com.pririnix.app.audio

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class BoundedRecorderPhysicalAdapterV2(
    private val deviceFactory: RecorderDeviceFactoryV2,
    private val callbacks: RecorderPhysicalAdapterCallbacksV2,
    private val clock: RecorderWallClockV2,
    private val format: RecorderAudioFormatV2,
    private val readChunkMs: Int,
    private val maxStopWaitMs: Long,
    private val nativeCaptureGeneration: Long,
    private val recoveryPolicy: RecorderRecoveryPolicyV2,
    private val beforeInternalPhysicalStartForTest: (() -> Unit)? = null,
) : RecorderPhysicalEffectAdapterV2 {
    private var resource: Resource? = null
    private var reader: Reader? = null
    private val physicalLock = Any()
    private val recoveryAttempts = AtomicInteger(0)
    private val captureStopping = AtomicBoolean(false)

    private companion object

    private fun recoverStalledReader(worker: Reader, chunkBytes: Int, observedGapMs: Long) {
        val device = worker.resource
        // The stalled reader is revoked before anything else so any frame it still produces during
        // the teardown below is ignored.
        worker.revoked.set(true)
        device.telemetry.recovery(0, "STALL_DETECTED", null)
        val detectedSnapshot = device.snapshot()
        callbacks.telemetry(detectedSnapshot)
        callbacks.incident(
            "read-stall",
            "detected:generation=$nativeCaptureGeneration:gapMs=$observedGapMs",
        )
        device.stopControl.request(device.device, callbacks)
        val stopConfirmed = device.stopControl.await(maxStopWaitMs)
        val oldThread = worker.thread
        if (
            oldThread !== null &&
            oldThread !== Thread.currentThread() &&
            oldThread.isAlive
        ) {
            try {
                // Joining is skipped when recovery runs on the stalled thread itself, since a
                // thread cannot join itself.
                oldThread.join(maxStopWaitMs)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // The processing queue is drained even when the old reader could not be stopped.
        val drained = device.processing.drain(1000L)
        // The old recorder is never released while its stop is unconfirmed, its thread is still
        // alive or the queue did not drain, because releasing under a live reader could leave two
        // readers on one device; the lease fails instead.
        if (
            !stopConfirmed ||
            oldThread?.isAlive == true ||
            !drained
        ) {
            device.telemetry.recovery(0, "UNSAFE_OLD_READER", null)
            callbacks.telemetry(device.snapshot())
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
                event = "native_capture_recovery_result",
                fields = mapOf(
                    "attempt" to NativeVoiceDiagnosticValueV2.Integer(0L),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(
                        device.sourcePlanEntry.source.toLong()
                    ),
                    "actualSource" to NativeVoiceDiagnosticValueV2.Integer(
                        device.snapshot().actualSource.toLong()
                    ),
                    "result" to NativeVoiceDiagnosticValueV2.Text("UNSAFE_OLD_READER"),
                    "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(worker.lease.readGeneration),
                ),
            )
            return
        }
        device.releaseControl.request(device.device, callbacks)
        val releaseConfirmed = device.releaseControl.awaitConfirmed(maxStopWaitMs)
        if (!releaseConfirmed) {
            device.telemetry.recovery(0, "RELEASE_UNCONFIRMED", null)
            callbacks.telemetry(device.snapshot())
            callbacks.incident("read-recovery", "failed:release_unconfirmed")
            callbacks.dispatch(
                RecorderCommandV2.ReaderFailed(
                    worker.lease,
                    "read stall recovery could not confirm recorder release",
                ),
            )
            return
        }
        // recoveryAttempts is never reset here, so the budget covers every stall in this adapter's
        // lifetime, not just this one.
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
                event = "native_capture_recovery_attempt",
                fields = mapOf(
                    "attempt" to NativeVoiceDiagnosticValueV2.Integer(attempt.toLong()),
                    "backoffMs" to NativeVoiceDiagnosticValueV2.Integer(recoveryPolicy.retryMs),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(device.sourcePlanEntry.source.toLong()),
                    "actualSource" to NativeVoiceDiagnosticValueV2.Integer(
                        device.snapshot().actualSource.toLong()
                    ),
                    "result" to NativeVoiceDiagnosticValueV2.Text("ATTEMPT"),
                ),
            )
            device.telemetry.recovery(attempt, "ATTEMPT", recoveryPolicy.retryMs)
            callbacks.telemetry(device.snapshot())
            val opened = try {
                deviceFactory.open(
                    device.sourcePlanEntry.source,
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
                val expectedTelemetry = device.snapshot()
                val observedCalibrationKey = try {
                    // With no routed device type and an unchanged source, the previous calibration
                    // key is reused; any other case builds a fresh key, and a missing route type
                    // makes checkNotNull throw, giving a null key that fails the match check.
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
                // A reopened recorder is kept only if its rate, session id, source and calibration
                // key match the stalled one; otherwise its audio would be calibrated for a
                // different route, so it is closed and the attempt counts as spent.
                if (
                    opened.sampleRateHz != format.sampleRateHz ||
                    opened.audioSessionId < 0 ||
                    actualSource !in 0..10 ||
                    observedCalibrationKey != expectedTelemetry.calibrationSourceKey
                ) {
                    callbacks.incident("read-recovery-open", "reopened recorder telemetry mismatch")
                    // Stop and release errors are swallowed so a bad reopen cannot end the retry
                    // loop.
                    runCatching { opened.stop() }
                    runCatching { opened.release() }
                } else {
                    val newTelemetry = TelemetryState(
                        device.request,
                        device.sourcePlanEntry.source,
                        device.recorderId,
                        nativeCaptureGeneration,
                        opened,
                        checkNotNull(observedCalibrationKey),
                        "RECOVERY_MATCHED",
                        format,
                        readChunkMs,
                        device.sourcePlanEntry.gain1000,
                        clock.nowMs(),
                        device.sourcePlanIndex,
                        device.sourceAttemptOrdinal,
                        device.snapshot().sourceHealthStatus,
                        routedObservation,
                    )
                    newTelemetry.readerStarted(clock.nowMs())
                    newTelemetry.recovery(attempt, "RECOVERED", null)
                    // The buffer, boundary and processing queue are carried over so audio stays in
                    // one sequence across the recorder swap.
                    val replacement = Resource(
                        recorderId = device.recorderId,
                        request = device.request,
                        device = opened,
                        buffer = device.buffer,
                        boundary = device.boundary,
                        sourcePlanEntry = device.sourcePlanEntry,
                        sourcePlanIndex = device.sourcePlanIndex,
                        sourceAttemptOrdinal = device.sourceAttemptOrdinal,
                        telemetry = newTelemetry,
                        processing = device.processing,
                    )
                    // The replacement reuses the stalled reader's lease, so frames it delivers
                    // still match the lease the rest of the pipeline expects.
                    val replacementLease = worker.lease
                    val nowMs = clock.nowMs()
                    val replacementReader = Reader(
                        replacementLease,
                        replacement,
                        nowMs,
                    )
                    beforeInternalPhysicalStartForTest?.invoke()
                    val installed = try {
                        callbacks.runInternalTransitionIfAuthorized {
                            // Only take over if the stalled reader still owns the capture.
                            synchronized(physicalLock) {
                                // The swap happens only while the stalled reader and its resource
                                // are still current and no stop has begun; a stop or newer reader
                                // that got in first wins, and the reopened recorder is stopped and
                                // released below instead of started.
                                if (
                                    resource !== device ||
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
                    // installed is compared to true because the authorized transition may return
                    // null when it does not run the block.
                    if (installed == true) {
                        val thread = Thread(
                            { readLoop(replacementReader, chunkBytes) },
                            "pririnix-recorder-v2-${worker.lease.readGeneration}-recovery-$attempt",
                        )
                        replacementReader.thread = thread
                        thread.start()
                        // The replacement gets its own watchdog so a second stall starts recovery
                        // again within the same attempt budget.
                        startRecoveryWatchdog(replacementReader, chunkBytes)
                        callbacks.telemetry(newTelemetry.snapshot())
                        callbacks.incident(
                            "read-recovery",
                            "recovered:$attempt:generation=$nativeCaptureGeneration",
                        )
                        callbacks.diagnostic(
                            event = "native_capture_recovery_result",
                            fields = mapOf(
                                "attempt" to NativeVoiceDiagnosticValueV2.Integer(attempt.toLong()),
                                "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(
                                    device.sourcePlanEntry.source.toLong()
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
                    runCatching { opened.stop() }
                    runCatching { opened.release() }
                }
            }
            // No sleep follows the final attempt or a stop request; continue re-checks the loop
            // condition, which then ends the loop.
            if (attempt >= recoveryPolicy.maxAttempts || captureStopping.get()) continue
            try {
                Thread.sleep(recoveryPolicy.retryMs)
            } catch (_: InterruptedException) {
                // An interrupt during backoff ends recovery and falls through to the exhausted
                // report, keeping the interrupt flag set for the caller.
                Thread.currentThread().interrupt()
                break
            }
        }
        // When capture is stopping, the stop path owns the outcome, so no failure is dispatched.
        if (!captureStopping.get()) {
            device.telemetry.recovery(recoveryAttempts.get(), "EXHAUSTED", null)
            callbacks.telemetry(device.snapshot())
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
                event = "native_capture_recovery_result",
                fields = mapOf(
                    "attempt" to NativeVoiceDiagnosticValueV2.Integer(recoveryAttempts.get().toLong()),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(
                        device.sourcePlanEntry.source.toLong()
                    ),
                    "actualSource" to NativeVoiceDiagnosticValueV2.Integer(
                        device.snapshot().actualSource.toLong()
                    ),
                    "result" to NativeVoiceDiagnosticValueV2.Text("EXHAUSTED"),
                    "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(worker.lease.readGeneration),
                ),
            )
        }
    }

    private fun deliver(
        frame: RecorderFrameV2,
        permit: RecorderEffectPermitV2,
    ): RecorderEffectRunResultV2 {
        // A frame is delivered only if it belongs to the reader that currently owns the capture;
        // frames from a revoked or replaced reader are refused.
        val active = synchronized(physicalLock) {
            reader?.takeIf { current -> current.lease == frame.readerLease }?.resource
        } ?: return RecorderEffectRunResultV2.failed("stale frame resource")
        val bufferedPeek = active.buffer.peekDelivery()
            ?: return RecorderEffectRunResultV2.failed("frame callback has no immutable PCM")
        // The permit is committed only after the PCM is known to exist, so a refused frame leaves
        // the permit unused.
        if (!permit.tryCommit()) {
            return RecorderEffectRunResultV2.failed("frame permit revoked")
        }
        return try {
            callbacks.emitFrame(bufferedPeek)
            // The buffer is acknowledged only after emitFrame returns, so a frame that throws
            // stays in the buffer.
            active.buffer.acknowledgeDelivery(bufferedPeek.audioSeq)
            RecorderEffectRunResultV2.COMPLETED
        } catch (error: Throwable) {
            // A failure after commit is reported as a timeout, not a failure, because the permit
            // is already spent and the frame may have been partly handled.
            RecorderEffectRunResultV2.timedOut(error.message ?: "frame delivery failed after commit")
        }
    }

}
