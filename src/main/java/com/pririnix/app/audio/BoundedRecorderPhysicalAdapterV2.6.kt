package com.pririnix.app.audio

import java.util.concurrent.atomic.AtomicBoolean

class BoundedRecorderPhysicalAdapterV2 internal constructor(
    private val format: RecorderAudioFormatV2,
    private val callbacks: RecorderPhysicalAdapterCallbacksV2,
    private val clock: RecorderWallClockV2,
    private val readChunkMs: Int,
    private val transportChunkBytes: Int,
    private val recoveryPolicy: RecorderRecoveryPolicyV2,
    private val sourceHealthPolicy: RecorderSourceHealthPolicyV2,
    private val sourcePlan: List<RecorderSourcePlanEntryV2>,
    private val minVoicedMs: Long,
    private val initialCursor: RecorderAudioCursorV2,
    private val deviceFactory: RecorderDeviceFactoryV2,
    private val nativeCaptureGeneration: Long,
    private val calibratedPeakFloor: Int,
    private val calibratedNoisePeakP75: Int,
    private val calibrationSourceKey: String?,
    private val maxStopWaitMs: Long,
    private val beforeInternalPhysicalStartForTest: (() -> Unit)?,
) : RecorderPhysicalEffectAdapterV2 {
    private val physicalLock = Any()
    private val captureStopping = AtomicBoolean(false)

    private var resource: Resource? = null
    private var reader: Reader? = null
    private var captureBuffer: RecorderCaptureBufferV2? = null
    private var captureBoundary: RecorderCaptureBoundaryV2? = null
    private var captureSourceKey: String? = null

    private fun rotatePremarkSource(awaitingReader: Reader, chunkBytes: Int) {
        val owned = awaitingReader.resource
        owned.stopControl.request(owned.device, callbacks)
        // A false result here means the old device may still be capturing, so the code fails the
        // lease instead of opening a second recorder beside it.
        val physicallyStopped = owned.stopControl.await(maxStopWaitMs)
        val thread = awaitingReader.thread
        if (thread != null && thread !== Thread.currentThread() && thread.isAlive) {
            try {
                thread.join(maxStopWaitMs)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // The queue is only closed once it has drained.
        val drainedAndClosed = owned.processing.drain(1_000L) && owned.processing.closeAndJoin(500L)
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

        val candidates = sourcePlan.takeIf(List<RecorderSourcePlanEntryV2>::isNotEmpty)
            ?: listOf(owned.sourcePlanEntry)
        val maxAttempts = minOf(sourceHealthPolicy.maxSourceAttempts, candidates.size)
        // The buffer holds at least two read chunks and at least one second of audio. At 16,000 Hz
        // with 2-byte frames, that is max(2*chunkBytes, 32,000) bytes.
        val minimumBufferBytes = maxOf(chunkBytes * 2, format.sampleRateHz * format.frameBytes)
        // Rotation starts after the current plan index and is capped by both policy and plan size.
        // With maxSourceAttempts 3, five candidates and index 0, it tries indices 1 and 2 only.
        for (nextIndex in owned.sourcePlanIndex + 1 until maxAttempts) {
            // This is checked again before each candidate, because a stop request or a turn mark
            // during a slow open must end rotation without installing anything.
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
            val routeType = ((observation as? RecorderObservationV2.Observed<*>)
                ?.value as RecorderRouteObservationValueV2?)
                ?.routeDeviceType
                ?: "UNREPORTED"
            val actualSource = runCatching { device.actualSource }.getOrDefault(-1)
            val sourceKey = runCatching {
                RecorderCalibrationSourceKeyV2.of(actualSource, routeType)
            }.getOrNull()
            // A device is refused if it does not report a usable source key, runs at a different
            // sample rate than requested, has a negative session id, or reports a source outside
            // 0..10. The device is released before moving on.
            if (sourceKey == null || device.sampleRateHz != format.sampleRateHz ||
                device.audioSessionId < 0 || actualSource !in 0..10
            ) {
                runCatching { device.release() }
                continue
            }
            val calibrationKey = calibrationSourceKey
            val status = when {
                calibrationKey == null -> "NOT_PROVIDED"
                calibrationKey == sourceKey -> "MATCHED"
                else -> "CALIBRATION_KEY_MISMATCH"
            }
            // Calibrated thresholds apply only when the calibration came from this exact source
            // and route. In every other case the fixed defaults 12 and 3 are used.
            val peakFloor = if (status == "MATCHED") calibratedPeakFloor else 12
            val noisePeakP75 = if (status == "MATCHED") {
                calibratedNoisePeakP75
            } else {
                3
            }
            val buffer = RecorderCaptureBufferV2(
                format = format,
                initialCursor = initialCursor,
                peakFloor = peakFloor,
                noisePeakP75 = noisePeakP75,
                chunkBytes = transportChunkBytes,
                gain1000 = candidate.gain1000,
                minVoicedMs = minVoicedMs,
            )
            val boundary = RecorderCaptureBoundaryV2(format, buffer, false)
            val telemetry = TelemetryState(
                request = owned.request,
                requestedSource = candidate.source,
                recorderId = owned.recorderId,
                nativeCaptureGeneration = nativeCaptureGeneration,
                device = device,
                calibrationSourceKey = sourceKey,
                gainFingerprintStatus = status,
                format = format,
                readChunkMs = readChunkMs,
                gain1000 = candidate.gain1000,
                installedAtMs = clock.nowMs(),
                sourcePlanIndex = nextIndex,
                sourceAttemptOrdinal = sourceAttempt,
                sourceHealthStatus = "PROBING",
                initialObservation = observation,
            )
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
                lastPositiveReadAtMs = clock.nowMs(),
            )
            beforeInternalPhysicalStartForTest?.invoke()
            val started = runCatching {
                callbacks.runInternalTransitionIfAuthorized {
                    synchronized(physicalLock) {
                        // The same check as above is repeated under the lock, because the state
                        // may have changed while the device was being opened. Starting and
                        // installing inside one lock block means other holders of physicalLock see
                        // either the old reader or the fully started new one, never a mix.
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
            // A start that was refused or threw returns without trying further candidates, after
            // stopping and releasing this device and closing its queue.
            if (!started) {
                runCatching { device.stop() }
                runCatching { device.release() }
                newResource.processing.closeAndJoin(500L)
                return
            }
            callbacks.sourceHealthReopened(openTelemetry(newResource))
            callbacks.telemetry(telemetry.snapshot())
            // The thread is only created after the install has been committed, so a rejected start
            // never leaves a read loop running.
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
        // Reaching this point means every allowed candidate was skipped, or the range was empty
        // because the current index was already at the limit.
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

    private fun startRecoveryWatchdog(recovering: Reader, chunkBytes: Int) {
        if (!recoveryPolicy.enabled) return
        Thread(
            {
                // The poll interval is a quarter of stallMs, clamped to between 50 and 250 ms. For
                // example, stallMs 600 gives 150 ms, and stallMs 4000 gives 250 ms.
                val pollMs = minOf(250L, maxOf(50L, recoveryPolicy.stallMs / 4L))
                while (!recovering.revoked.get()) {
                    try {
                        Thread.sleep(pollMs)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return@Thread
                    }
                    if (recovering.revoked.get()) return@Thread
                    // The watchdog exits as soon as its reader has been replaced or capture is
                    // stopping, so a rotated reader never triggers recovery.
                    val stillCurrent = synchronized(physicalLock) {
                        reader === recovering && resource === recovering.resource &&
                            !captureStopping.get()
                    }
                    if (!stillCurrent) return@Thread
                    val gapMs = clock.nowMs() - recovering.lastPositiveReadAtMs.get()
                    if (gapMs >= recoveryPolicy.stallMs) {
                        // The compareAndSet makes sure only one recovery runs per reader, even if
                        // another path has already started one.
                        if (!recovering.recovering.compareAndSet(false, true)) return@Thread
                        callbacks.diagnostic(
                            "native_capture_stall",
                            mapOf(
                                "gapMs" to NativeVoiceDiagnosticValueV2.Integer(gapMs),
                                "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(
                                    recovering.lease.readGeneration.toLong()
                                ),
                                "result" to NativeVoiceDiagnosticValueV2.Text("DETECTED"),
                            ),
                        )
                        recoverStalledReader(recovering, chunkBytes, gapMs)
                        return@Thread
                    }
                }
            },
            "pririnix-recorder-v2-watchdog-${recovering.lease.readGeneration}",
        ).apply {
            // This is a daemon thread, so a watchdog that is still sleeping never keeps the
            // process alive.
            isDaemon = true
            start()
        }
    }

    private companion object
}
