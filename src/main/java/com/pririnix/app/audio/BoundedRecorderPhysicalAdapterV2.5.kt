package com.pririnix.app.audio

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

/*
 * Processing of each PCM read: it checks route and silence observations, forwards monitor and
 * capture frames, reports reader exits and runs the premark source-health check.
 *
 * Members used here and declared elsewhere in this class:
 *   private fun completePendingTurnMark(worker: Reader)
 *   private fun rotatePremarkSource(worker: Reader, chunkBytes: Int)
 *   private class Resource
 *   private class Reader
 *   private class PendingTurnMark
 *   private class TelemetryState
 */
class BoundedRecorderPhysicalAdapterV2(
    private val format: RecorderAudioFormatV2,
    private val callbacks: RecorderPhysicalAdapterCallbacksV2,
    private val settings: RecorderBoundarySettingsV2,
    private val sourcePlan: List<RecorderSourcePlanEntryV2>,
    private val readChunkMs: Int,
    private val sourceHealthPolicy: RecorderSourceHealthPolicyV2,
    private val minVoicedMs: Long,
    private val incidentQueueCapacity: Int,
    private val factory: RecorderNativeDeviceFactoryV2,
    private val scheduler: RecorderSchedulerV2,
    private val permission: RecorderPermissionStateMachineV2,
    private val beforeAudioRecordRelease: (() -> Unit)?,
    private val beforeReaderJoinForTest: (() -> Unit)?,
    private val beforePcmProcessingForTest: (() -> Unit)?,
    private val physicalLock: Any,
    private val captureStopping: AtomicBoolean,
    private val sourceHealthValidated: AtomicBoolean
) : RecorderPhysicalEffectAdapterV2 {
    private var resource: Resource? = null

    // Capture frames held while a turn mark is prepared but not yet activated.
    private val preActivationFrames = ArrayDeque<RecorderActiveFrameV2>()
    private var preparedTurnMarkRequest: RecorderTurnMarkRequestV2? = null
    private var activatedMarkRequestId: String? = null
    // Transport chunks that arrived while frames were held before activation.
    private var preActivationTransportDispatchCount = 0

    private var reader: Reader? = null

    private var pendingTurnMark: PendingTurnMark? = null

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
                    // If the source cannot be read, it is treated as matching, so only an observed
                    // change fails the check. The failure is reported once per reader.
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
                                    error = error
                                )
                            )
                        }
                        true
                    }
                    // The route is compared only when the frozen snapshot observed it. A mismatch
                    // throws into the catch below, which revokes the reader.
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
            }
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
                    // A failed silencing observation leaves clientSilenced unknown (null), which
                    // the health check does not treat as silenced.
                    null
                }
            }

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
                        clientSilencedNativeState =
                            clientSilencedObservation.state
                    )
                    if (owned.telemetry.monitorFrame(
                            sample,
                            readStartedAtMonotonicMs,
                            readFinishedAtMonotonicMs
                        )
                    ) {
                        callbacks.telemetry(owned.snapshot())
                    }
                    // A revoked or stopping reader neither runs the health check nor emits monitor
                    // frames.
                    val readerLive =
                        !worker.revoked.get() &&
                            !captureStopping.get()
                    val sourceRotating =
                        readerLive &&
                            evaluatePremarkSourceHealth(worker, sample, chunkSize)
                    // The revoked flag is read again because the health check itself may revoke
                    // this reader.
                    if (
                        readerLive &&
                            !sourceRotating &&
                            !worker.revoked.get()
                    ) {
                        callbacks.emitMonitorFrame(sample)
                    }
                    // The monitor frame must account for every byte of this read.
                    check(sample.audioByteLength == count)
                }
                is RecorderBoundaryReadV2.Capture -> {
                    val sample = processed.frame.copy(
                        clientSilenced = clientSilenced,
                        clientSilencedNativeState =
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
                        // Under the lock, the reader and resource are checked again, because both
                        // may have been replaced since the unlocked revoked/stopping test above.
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
                                if (processed.chunk == null) {
                                    null
                                } else {
                                    RecorderCommandV2.ReaderFrameAvailable(worker.lease)
                                }
                            } else if (preparedTurnMarkRequest != null) {
                                check(preActivationFrames.size < 64) {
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
                    // Active emission and dispatch happen after the lock is released, so callbacks
                    // never run while physicalLock is held.
                    if (emitActive) {
                        callbacks.emitActiveFrame(sample)
                    }
                    processed.chunk?.let { chunk ->
                        check(chunk.audioByteLength <= 65_536L)
                        eventToDispatch?.let { callbacks.dispatch(it) }
                    }
                }
            }
        } catch (error: Throwable) {
            owned.telemetry.readException(error.javaClass.name)
            // Only the first processing failure per reader revokes it and reports. Later failures
            // update only telemetry. No ReaderFailed is dispatched while capture is stopping.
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
                            terminal = "native PCM processing failed"
                        )
                    )
                }
            }
        }
    }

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
        // The incident code joins the observation name, error class and result code with ':'.
        callbacks.incident(
            kind = "observation",
            code = "$observation:${failure.errorClass}:${failure.resultCode}"
        )
    }

    private fun reportReaderTerminal(worker: Reader, terminal: String?) {
        val owned = worker.resource
        val generation = worker.lease.readGeneration
        // Precedence runs: recovery handoff, then processing failure, then revocation, then a
        // normal or failed read. A null terminal means the read loop ended without error.
        val result = when {
            worker.recovering.get() -> "RECOVERY_HANDOFF"
            worker.processingFailureReported.get() -> "PROCESSING_FAILED"
            worker.revoked.get() -> "REVOKED"
            terminal == null -> "COMPLETED"
            else -> "READ_FAILED"
        }
        // Characters outside letters, digits, '.' and '_' are replaced with '_', and the result is
        // capped at 160 characters.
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
        // Recovery and processing failure already own the outcome, so no terminal command is
        // dispatched for them.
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
        if (!sourceHealthPolicy.enabled ||
            worker.resource.boundary.isTurnMarked ||
            captureStopping.get()
        ) return false
        // The pending mark is used only while this worker is still the current reader on the
        // current resource. A stale reader gets false and leaves the frame to the normal path.
        val pending = synchronized(physicalLock) {
            pendingTurnMark?.takeIf {
                reader === worker && resource === worker.resource
            }
        } ?: return false
        // Frames read before the probe started are not counted toward source health.
        if (sample.monitorSeq < pending.probeStartMonitorSeq) {
            return false
        }
        val sourceSilenced = sample.clientSilenced == true
        // Frame duration in milliseconds is the byte length over the byte rate (sampleRateHz ×
        // channelCount × frameBytes). For example, 640 bytes at 16000 Hz, 1 channel and 2 frame
        // bytes gives 640000 / 32000 = 20 ms. It is floored at 1 ms, so a very short read still
        // advances the counters.
        val frameDuration = (
            sample.audioByteLength.toLong() * 1_000L
            / (
                format.sampleRateHz.toLong() *
                    format.channelCount *
                    format.frameBytes
                )
            ).coerceAtLeast(1L)
        val observedArrivedMs =
            worker.premarkObservedMs.addAndGet(frameDuration)
        val distinctFingerprints =
            worker.observePremarkFingerprint(sample.signalFingerprint64)
        // A frame counts as live only if all four conditions hold: a nonzero peak, at least 4
        // sample transitions, at least 3 distinct fingerprints seen so far, and at least 250 ms
        // observed since the probe began. A constant or repeating buffer therefore never validates
        // the source.
        val live = sample.rawPeakInt16 > 0 &&
            sample.sampleTransitionCount >= 4 &&
            distinctFingerprints >= 3 &&
            observedArrivedMs >= 250L
        // A silenced client reports the full zero threshold at once, so rotation starts on the
        // first silenced frame. A live frame resets the zero run and returns early. Any other
        // frame adds its duration to the run.
        val zeroMs = if (sourceSilenced) {
            sourceHealthPolicy.preMarkZeroSignalMs
        } else if (live) {
            worker.consecutivePremarkZeroMs.set(0L)
            // The compareAndSet makes the HEALTHY telemetry, callback, diagnostic and incident
            // fire once, shared across readers through sourceHealthValidated. The pending turn
            // mark is completed on every live frame regardless.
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
        if (zeroMs < sourceHealthPolicy.preMarkZeroSignalMs) return false
        // The first guard lets only one rotation start per reader. Later frames still return true,
        // so monitor frames stay suppressed while the rotation runs.
        if (!worker.sourceHealthRotating.compareAndSet(false, true)) {
            return true
        }
        // Setting recovering makes reportReaderTerminal log RECOVERY_HANDOFF and skip dispatching
        // ReaderTerminated or ReaderFailed. If recovery is already set, nothing further is
        // started.
        if (!worker.recovering.compareAndSet(false, true)) return true
        // Validation is cleared and the reader revoked before the rotation thread starts, so this
        // reader forwards no more frames while the source is replaced.
        sourceHealthValidated.set(false)
        worker.revoked.set(true)
        // The reason is checked in this order: client silencing first, then all-zero samples
        // (zeroRatio1000 of 1000 means every sample is zero), and anything else counts as a frozen
        // signal.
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
        // Rotation runs on its own daemon thread, named after the read generation, so that this
        // reader thread returns instead of blocking on the source swap.
        Thread(
            { rotatePremarkSource(worker, chunkSize) },
            "pririnix-recorder-v2-source-health-${worker.lease.readGeneration}"
        ).apply {
            isDaemon = true
            start()
        }
        return true
    }

    /**
     * This builds open telemetry from the current snapshot plus the fixed plan entry and format,
     * with no side effects.
     */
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
            requestedSource = owned.sourcePlanEntry.source,
            appliedGain1000 = owned.sourcePlanEntry.gain1000,
            channelCount = format.channelCount,
            frameBytes = format.frameBytes,
            encoding = format.encoding,
            readChunkMs = readChunkMs,
            clientSilencedNativeState =
                current.clientSilencedObservationState,
            clientSilencedNativeApi =
                current.clientSilencedObservationApi,
            clientSilencedNativeReason =
                current.clientSilencedObservationReason,
            clientSilencedNativeErrorClass =
                current.clientSilencedObservationErrorClass,
            clientSilencedNativeResultCode =
                current.clientSilencedObservationResultCode,
            clientSilencedObservedAtMonotonicMs =
                current.clientSilencedObservedAtMonotonicMs,
            routeNativeState =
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
            minVoicedMs = minVoicedMs
        )
    }

    private companion object
}
