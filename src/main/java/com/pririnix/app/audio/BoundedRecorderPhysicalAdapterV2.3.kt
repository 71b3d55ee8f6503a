package com.pririnix.app.audio

import java.util.concurrent.atomic.AtomicLong

class BoundedRecorderPhysicalAdapterV2(
    private val format: RecorderAudioFormatV2,
    private val nativeCaptureGeneration: Long,
    private val calibrationSourceKey: String?,
    private val initiallyTurnMarked: Boolean,
    private val deviceFactory: RecorderDeviceFactoryV2,
    private val callbacks: RecorderPhysicalAdapterCallbacksV2,
    private val clock: RecorderWallClockV2,
    private val readChunkMs: Int,
    private val transportChunkBytes: Int,
    private val sourceHealthPolicy: RecorderSourceHealthPolicyV2,
    private val sourcePlan: List<RecorderSourcePlanEntryV2>,
    private val minVoicedMs: Long,
    private val physicalLock: Any,
    private val recorderSequence: AtomicLong,
    private val initialCursor: RecorderAudioCursorV2,
    /** Calibrated thresholds; used only when the capture source key matches
     * the calibration key, else fixed defaults. */
    private val calibratedPeakFloor: Int,
    private val calibratedNoisePeakP75: Int,
) : RecorderPhysicalEffectAdapterV2 {
    private var captureBuffer: RecorderCaptureBufferV2? = null
    private var captureBoundary: RecorderCaptureBoundaryV2? = null
    private var resource: Resource? = null

    /** Source key the retained capture buffer was created for.
     * null ⇒ no capture established yet. */
    private var captureSourceKey: String? = null

    private companion object

    private fun open(request: RecorderOpenRequestV2, permit: RecorderEffectPermitV2): RecorderEffectRunResultV2 {
        // Early exit while a resource is held; nothing is opened and the permit is not committed.
        val slotOwned = synchronized(physicalLock) { resource != null }
        if (slotOwned) return RecorderEffectRunResultV2.failed("physical recorder slot already owned")
        // Bytes per read chunk. For example 16000 Hz, 1 channel, 2 frame bytes and 20 ms give
        // 16000*1*2*20/1000 = 640 bytes.
        val readChunkBytes = format.sampleRateHz * format.channelCount * format.frameBytes * readChunkMs / 1000
        // The device buffer holds at least two read chunks and never less than one second of
        // frames at the frame size; with the values above that is max(1280, 32000) = 32000 bytes.
        val bufferBytes = maxOf(
            readChunkBytes * 2,
            format.sampleRateHz * format.frameBytes,
        )
        // The permit is committed before any device is opened; once committed, later failures are
        // reported by dispatch instead of a failed result.
        if (!permit.tryCommit()) return RecorderEffectRunResultV2.failed("open permit revoked")
        // An empty plan falls back to the requested source alone at gain 1000.
        val plan = sourcePlan.ifEmpty { listOf(RecorderSourcePlanEntryV2(request.desiredSource, 1000)) }
        // Under source-health supervision the number of attempts is capped by the policy;
        // otherwise every plan entry may be tried.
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
            // An authority check that throws is treated as revoked.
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
            // A factory exception is logged as an incident and treated like an unavailable source.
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
                // A failing route query is recorded as a failed observation rather than aborting
                // the attempt; the route then reads as UNREPORTED.
                opened.routeObservation()
            } catch (e: Throwable) {
                RecorderObservationV2.failed("AudioRecord.getRoutedDevice", e)
            }
            val attemptRoute = (routeObservation as? RecorderObservationV2.Observed<RecorderRouteObservationValueV2>)
                ?.value?.routeDeviceType
                ?: "UNREPORTED"
            // An unreadable actual source becomes -1, which fails the 0..10 check below.
            val attemptActualSource = runCatching { opened.actualSource }.getOrDefault(-1)
            val attemptSourceKey = runCatching {
                RecorderCalibrationSourceKeyV2.of(attemptActualSource, attemptRoute)
            }.getOrNull()
            // A device counts as usable only if it matches the requested sample rate, reports a
            // session id, an actual source in 0..10, positive buffer sizes, a positive
            // initialization state and a buildable source key; any miss releases it and moves on.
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
            // A candidate that opened but failed the telemetry checks is released here so only the
            // chosen device stays open; the loop then tries the next plan entry.
            callbacks.incident("open-source", "source=${entry.source}:invalid physical telemetry")
            runCatching { opened.release() }
        }
        val selected = chosen
        val selectedSourceKey = chosenSourceKey
        val selectedObservation = chosenObservation
        // All three are set together only on a successful attempt, so any null means no source
        // initialized, whether the plan ran out or authority was revoked.
        if (selected == null || selectedSourceKey == null || selectedObservation == null) {
            callbacks.dispatch(RecorderCommandV2.RecorderOpenFailed(
                request,
                "all requested audio sources unavailable:${plan.joinToString(",") { it.source.toString() }}",
            ))
            // Open failures are reported through the dispatched command, so the effect itself
            // still returns STARTED; only a held slot or a revoked permit return failed.
            return RecorderEffectRunResultV2.STARTED
        }
        val (device, routePlan) = selected
        val calibrationState = when {
            calibrationSourceKey == null -> "NOT_PROVIDED"
            calibrationSourceKey == selectedSourceKey -> "MATCHED"
            else -> "CALIBRATION_KEY_MISMATCH"
        }
        val pair = runCatching {
            // The capture buffer and boundary outlive a single open: a later open reuses them, so
            // the slot fields are read and written together under the lock.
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
                        floorPeak = if (calibrationState == "MATCHED") calibratedPeakFloor else 12,
                        calibratedNoisePeakP75 = if (calibrationState == "MATCHED") calibratedNoisePeakP75 else 3,
                        chunkBytes = transportChunkBytes,
                        gain1000 = routePlan.gain1000,
                        minVoicedMs = minVoicedMs,
                    )
                    RecorderCaptureBoundaryV2(format, generationBuffer, initiallyMarked = initiallyTurnMarked)
                        .also {
                            captureBuffer = generationBuffer
                            captureBoundary = it
                            captureSourceKey = selectedSourceKey
                        }
                }
            }
        }.getOrElse { runCatching { device.release() }; callbacks.dispatch(RecorderCommandV2.RecorderOpenFailed(request, it.message ?: "capture profile mismatch")); return RecorderEffectRunResultV2.STARTED }
        // The sequence advances only once a capture buffer is bound, so a failed profile check
        // consumes no generation number.
        val generation = recorderSequence.incrementAndGet()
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
                pair.first,
                pair.second,
                routePlan,
                chosenPlanIndex,
                chosenAttemptOrdinal,
                state,
                captureQueue,
            )
        }.getOrElse {
            // Building the telemetry state or resource failed, so the queue is closed, waiting up
            // to 500 ms, and the device is released before the failure is reported.
            captureQueue.closeAndJoin(500)
            runCatching { device.release() }
            callbacks.dispatch(RecorderCommandV2.RecorderOpenFailed(request, it.message ?: "capture buffer failed"))
            return RecorderEffectRunResultV2.STARTED
        }
        // The slot is checked again at commit because the early check ran under a separate lock
        // hold; another open could have claimed it in between, and this raises rather than
        // overwriting.
        synchronized(physicalLock) {
            check(resource == null) { "physical recorder overlap" }
            resource = ownedResource
        }
        callbacks.dispatch(RecorderCommandV2.RecorderOpened(request, generation, openTelemetry(ownedResource)))
        callbacks.telemetry(ownedResource.snapshot())
        return RecorderEffectRunResultV2.STARTED
    }

}
