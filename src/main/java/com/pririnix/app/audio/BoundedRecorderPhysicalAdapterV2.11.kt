package com.pririnix.app.audio

import kotlin.math.max

@Suppress("DEPRECATION")
class BoundedRecorderPhysicalAdapterV2(
    private val format: RecorderAudioFormatV2,
    private val nativeCaptureGeneration: Long,
    private val calibrationSourceKey: String,
    private val readChunkMs: Int
) : RecorderPhysicalEffectAdapterV2 {
    /**
     * This class collects per-recorder telemetry. Construction-time values are frozen, and the
     * mutable fields are changed under this instance's lock. Fields that are still null mean the
     * event has not happened yet.
     */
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
        private val frozenActualSource: Int,
        private val frozenAudioSessionId: Int,
        private val frozenSampleRateHz: Int,
        private val frozenMinBufferSizeBytes: Int,
        private val frozenBufferSizeBytes: Int,
        private val frozenInitializationState: Int
    ) {
        private var monitoringStartedAtMs: Long? = null
        private var lastMonitorFrameAtMs: Long? = null
        private var monitoredAudioBytes: Long = 0L
        private var readerStartedAtMs: Long? = null
        private var firstReadAtMs: Long? = null
        private var lastReadDurationMs: Long? = null
        private var lastReadAudioBytes: Long? = null
        private var readFrameSeq: Long? = null
        private var turnMarkedAtMs: Long? = null
        private var firstUsableFrameAtMs: Long? = null
        private var lastFrameAtMs: Long? = null
        private var lastFrameGapMs: Long? = null
        private var maxFrameGapMs: Long = 0L
        private var readErrorCode: Int? = null
        private var rawPeakInt16: Int? = null
        private var rawRmsInt16: Int? = null
        private var postGainPeakInt16: Int? = null
        private var postGainRmsInt16: Int? = null
        private var zeroRatio1000: Int? = null
        private var totalClippedSamples: Long = 0L
        private var zeroReadCount: Long = 0L
        private var readExceptionClass: String? = null
        private var recoveryAttempt: Int = 0
        private var recoveryResult: String? = null
        private var recoveryBackoffMs: Long? = null
        private var stopRequestedAtMs: Long? = null
        private var stopCompletedAtMs: Long? = null
        private var releaseStartedAtMs: Long? = null
        private var releaseCompletedAtMs: Long? = null
        private var releaseAttempts: Int = 0
        private var physicalResourceOpen: Boolean = false
        private var quarantined: Boolean = false
        private var lastEmittedAtMs: Long? = null
        private var monitorFrameEventCount: Long = 0L
        private var activeFrameEventCount: Long = 0L
        private var transportChunkEventCount: Long = 0L
        private var pcmReadProducedCount: Long = 0L
        private var pcmReadProducedBytes: Long = 0L
        private var pcmWorkerFirstMissingFrameSeq: Long? = null
        private var pcmWorkerFirstMissingExpectedThroughBytes: Long? = null
        private lateinit var clientSilencedObservation: RecorderObservationV2<Boolean>
        private lateinit var routeObservation: RecorderObservationV2<RecorderRouteObservationValueV2>
        private var frozenRoute: String? = null
        private var frozenRouteDeviceType: String? = null
        private var sourceHealthStatus: String? = null

        /**
         * This method has no lock of its own, so callers must hold the instance lock. It updates
         * the gap from lastFrameAtMs but never sets it; only usableFrame advances that field.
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
            // The first read time is set once, and together with readerStartedAtMs it gives the
            // read latency in the snapshot.
            if (firstReadAtMs == null) firstReadAtMs = atMs
            // The gap is measured from the previous usable frame, not the previous read, so it
            // stays null until usableFrame has run once. It is clamped at 0 so that out-of-order
            // timestamps never record a negative gap.
            lastFrameGapMs = lastFrameAtMs?.let { max(0L, atMs - it) }
            lastFrameGapMs?.let { maxFrameGapMs = max(maxFrameGapMs, it) }
            // The sequence starts at 0 on the first read because a null value is treated as -1.
            readFrameSeq = (readFrameSeq ?: -1L) + 1L
            // This is clamped at 0 so that a start time later than the finish time reports 0
            // instead of a negative duration.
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

        @Synchronized
        fun pcmReadProduced(bytes: Int): Pair<Long, Long> {
            // A zero or negative byte count throws IllegalArgumentException before any counter
            // changes.
            require(bytes > 0)
            // Sequence numbers start at 0 and the byte total includes this read. Example: with
            // reads of 640 then 320 bytes, the calls return (0, 640) and then (1, 960).
            val sequence = pcmReadProducedCount++
            pcmReadProducedBytes += bytes
            return sequence to pcmReadProducedBytes
        }

        @Synchronized
        fun pcmWorkerRejected(frameSeq: Long, expectedThroughBytes: Long) {
            // Like the before-read variant, this keeps only the first missing frame and its
            // expected byte total, so later rejections leave the record unchanged.
            if (pcmWorkerFirstMissingFrameSeq == null) {
                pcmWorkerFirstMissingFrameSeq = frameSeq
                pcmWorkerFirstMissingExpectedThroughBytes = expectedThroughBytes
            }
        }

        @Synchronized
        fun pcmWorkerRejectedBeforeRead(expectedBytes: Int) {
            // Only the first gap is kept, so a later rejection never overwrites the earliest
            // missing frame.
            if (pcmWorkerFirstMissingFrameSeq == null) {
                // No read has produced this frame yet, so the next sequence number is the current
                // count. The expected byte total is the running total plus what this read would
                // have added.
                pcmWorkerFirstMissingFrameSeq = pcmReadProducedCount
                pcmWorkerFirstMissingExpectedThroughBytes =
                    pcmReadProducedBytes + expectedBytes
            }
        }

        @Synchronized
        fun readException(type: String) {
            // Type names are cut to 80 characters to keep each telemetry field bounded.
            readExceptionClass = type.take(80)
        }

        @Synchronized
        fun clientSilencedObservation(value: RecorderObservationV2<Boolean>) {
            clientSilencedObservation = value
        }

        @Synchronized
        fun routeObservation(value: RecorderObservationV2<RecorderRouteObservationValueV2>) {
            // Only the first Observed route is frozen into the snapshot. Later observations update
            // the observation fields but never change the frozen route or device type.
            if (value is RecorderObservationV2.Observed && frozenRoute == null) {
                frozenRoute = value.value.route
                frozenRouteDeviceType = value.value.routeDeviceType
            }
            routeObservation = value
        }

        @Synchronized
        fun recovery(attempt: Int, result: String, backoffMs: Long?) {
            recoveryAttempt = attempt
            // The result text is cut to 80 characters, matching the limit on exception class
            // names.
            recoveryResult = result.take(80)
            recoveryBackoffMs = backoffMs
        }

        @Synchronized
        fun sourceHealth(status: String) {
            // Any status outside this fixed set throws IllegalArgumentException, and the stored
            // status stays unchanged.
            require(status in setOf("NOT_REQUIRED", "PROBING", "HEALTHY",
                "CLIENT_SILENCED", "DIGITAL_ZERO", "FROZEN_SIGNAL", "ROTATED"))
            sourceHealthStatus = status
        }

        @Synchronized
        fun stopRequested(atMs: Long) {
            // The first stop request wins, so repeated stop calls keep the original timestamp.
            // stopCompleted, by contrast, keeps the latest time.
            if (stopRequestedAtMs == null) stopRequestedAtMs = atMs
        }

        @Synchronized
        fun stopCompleted(atMs: Long) {
            stopCompletedAtMs = atMs
        }

        @Synchronized
        fun releaseStarted(atMs: Long) {
            // The first release start wins, while the completion time, attempts and flags take the
            // values from the latest call.
            if (releaseStartedAtMs == null) releaseStartedAtMs = atMs
        }

        @Synchronized
        fun releaseCompleted(atMs: Long, attempts: Int, confirmed: Boolean) {
            releaseCompletedAtMs = atMs
            releaseAttempts = attempts
            // Release counts as confirmed only if the resource is closed. If it is not confirmed,
            // the resource is reported as still open and is also quarantined.
            physicalResourceOpen = !confirmed
            quarantined = !confirmed
        }

        @Synchronized
        fun quarantine() {
            // This only ever sets the flag. A later releaseCompleted with confirmed=true clears it
            // again.
            quarantined = true
        }

        @Synchronized
        fun turnMarked(atMs: Long) {
            // Only the first turn mark is kept.
            if (turnMarkedAtMs == null) turnMarkedAtMs = atMs
        }

        // Records the frame time; returns true for the first usable frame and then at most once per second.
        private fun usableFrame(atMs: Long): Boolean {
            val first = firstUsableFrameAtMs == null
            if (first) firstUsableFrameAtMs = atMs
            lastFrameAtMs = atMs
            // The throttle is measured from the last emitted frame, not the last frame seen.
            // Example: frames at 0, 600, 1000 and 1700 ms emit at 0 and 1000 only.
            val emit = first ||
                (lastEmittedAtMs?.let { atMs - it >= 1_000L } ?: true)
            if (emit) lastEmittedAtMs = atMs
            return emit
        }

        @Synchronized
        fun readError(code: Int) {
            readErrorCode = code
        }

        @Synchronized
        fun snapshot(processing: AudioProcessingStats? = null): RecorderRuntimeTelemetryV2 {
            // The lateinit observations are read into locals first, so snapshot throws
            // UninitializedPropertyAccessException if either was never set.
            val clientSilencedObservation = clientSilencedObservation
            val routeObservation = routeObservation
            return RecorderRuntimeTelemetryV2(
            selectedRequestedSource = selectedRequestedSource,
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
            clientSilencedState = clientSilencedObservation.state,
            clientSilencedApi = clientSilencedObservation.observationApi(),
            clientSilencedReason = clientSilencedObservation.observationReason(),
            clientSilencedErrorClass = clientSilencedObservation.observationError(),
            clientSilencedResultCode = clientSilencedObservation.observationResultCode(),
            clientSilencedObservedAtMonotonicMs = clientSilencedObservation.observationTime(),
            routeState = routeObservation.state,
            routeObservationApi = routeObservation.observationApi(),
            routeObservationReason = routeObservation.observationReason(),
            routeObservationErrorClass = routeObservation.observationError(),
            routeObservationResultCode = routeObservation.observationResultCode(),
            routeObservedMonotonicMs = routeObservation.observationTime(),
            roundedGainBits = appliedGain1000,
            channelCount = format.channelCount,
            bytesPerFrame = format.frameBytes,
            encoding = format.encoding,
            configuredReadChunkMs = readChunkMs,
            minBufferSizeBytes = frozenMinBufferSizeBytes,
            bufferSizeBytes = frozenBufferSizeBytes,
            initializationState = frozenInitializationState,
            recordingState = device.recordingState,
            openedAtMonotonicMs = openedAtMs,
            readerStartedAtMonotonicMs = readerStartedAtMs,
            firstReadAtMonotonicMs = firstReadAtMs,
            readLatencyMs = if (readerStartedAtMs == null || firstReadAtMs == null) null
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
            zeroSampleRatio1000 = zeroRatio1000,
            totalClippedSamples = totalClippedSamples,
            zeroReadCount = zeroReadCount,
            readExceptionClass = readExceptionClass,
            recoveryAttempt = recoveryAttempt,
            recoveryResult = recoveryResult,
            recoveryBackoffMs = recoveryBackoffMs,
            stopRequestedAtMonotonicMs = stopRequestedAtMs,
            stopCompletedAtMonotonicMs = stopCompletedAtMs,
            releaseStartedAtMonotonicMs = releaseStartedAtMs,
            releaseCompletedAtMonotonicMs = releaseCompletedAtMs,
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
            workerQueuePendingCount = processing?.queueDepth ?: 0,
            workerQueueHighWaterCount = processing?.queueHighWater ?: 0,
            pcmWorkerFirstMissingFrameSeq = pcmWorkerFirstMissingFrameSeq,
            pcmWorkerFirstMissingExpectedThroughBytes =
                pcmWorkerFirstMissingExpectedThroughBytes,
            sourcePlanIndex = sourcePlanIndex,
            sourceAttemptOrdinal = sourceAttemptOrdinal,
            sourceHealthStatus = sourceHealthStatus
        )
        }

        private fun RecorderObservationV2<*>.observationApi(): String? = when (this) {
            is RecorderObservationV2.Unsupported -> api
            is RecorderObservationV2.ObservationFailed -> api
            else -> null
        }

        /**
         * For NotReached, the stage id and reason are joined as "stage:reason". All other states
         * except Unsupported give null.
         */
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

}
