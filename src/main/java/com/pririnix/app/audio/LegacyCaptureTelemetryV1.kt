/*
 * Collects statistics for one 16-bit PCM capture session. The constructor fixes the session's
 * configuration, and synchronized note and observe methods update mutable counters as the caller
 * reports each read, emit, error or recovery. snapshot() folds these counters into an immutable
 * Snapshot. Each observePcm16 call counts as one frame, which is classed as signal or near-zero by
 * its peak. All times are caller-supplied monotonic milliseconds, and latencies are measured from
 * openedAtMonotonicMs.
 */
package com.pririnix.app.audio

// Frames whose peak stays at or below this are counted as near-zero.
private const val NEAR_ZERO_MAX_PEAK_INT16 = 24

internal class LegacyCaptureTelemetryV1(
    private val openedAtMonotonicMs: Long,
    private val owner: LegacyCaptureOwnerV1,
    private val recorderGeneration: Int,
    private val sourcePreference: String,
    private val actualSource: Int,
    private val sampleRateHz: Int,
    private val outputSampleRateHz: Int = sampleRateHz,
    private val captureIoProfile: String = "LEGACY",
    private val captureDspProfile: String = "PLATFORM_DEFAULT",
    private val captureRouteProfile: String = "SYSTEM_DEFAULT",
    private val captureRouteApplied: Boolean = true,
    private val captureRecoveryProfile: String = "BALANCED",
    private val readMode: String = "BLOCKING",
    private val channelCount: Int,
    private val minBufferSizeBytes: Int,
    private val bufferSizeBytes: Int,
    private val openAttemptCount: Int = 1,
    private val initFailureCount: Int = 0,
    private val startFailureCount: Int = 0
) {
    /**
     * Stays "UNOBSERVED" until noteRoutedDevice is called, which keeps it apart from the "UNKNOWN"
     * that a sanitized value with no usable characters produces.
     */
    private var routedDeviceType: String = "UNOBSERVED"
    /**
     * firstReadAtMs and firstSignalAtMs are set only once, by the first data read and the first
     * signal frame, so the snapshot latencies stay null until then.
     */
    private var firstReadAtMs: Long? = null
    private var firstSignalAtMs: Long? = null
    private var lastReadAtMs: Long? = null
    private var readCallCount = 0L
    private var framesRead = 0L
    private var framesEmitted = 0L
    private var emptyReadCount = 0L
    /**
     * Counts consecutive empty reads and is reset by a data read or a read error; maxEmptyReadRun
     * keeps its highest value.
     */
    private var emptyReadRun = 0L
    private var maxEmptyReadRun = 0L
    private var totalBytesRead = 0L
    private var totalBytesEmitted = 0L
    private var misalignedBytesDropped = 0L
    private var nearZeroFrames = 0L
    private var allZeroFrames = 0L
    private var signalFrames = 0L
    /**
     * Counts consecutive near-zero frames. Its value when the snapshot is taken is reported as
     * trailingNearZeroFrames.
     */
    private var nearZeroRun = 0L
    private var maxNearZeroRunFrames = 0L
    /**
     * Null until the first frame, so that frame sets a baseline instead of counting as a
     * transition.
     */
    private var previousFrameWasSignal: Boolean? = null
    private var signalTransitions = 0L
    private var peakMaxInt16 = 0
    /**
     * Holds the session's sum of squared samples as a Double. Two full-scale squares (2 × 32768²)
     * would already overflow an Int.
     */
    private var squaredAmplitudeSum = 0.0
    private var sampleCount = 0L
    private var zeroSampleCount = 0L
    private var clippedSamples = 0L
    private var clippedFrames = 0L
    private var maxReadGapMs = 0L
    private var slowReadGapCount = 0L
    private var readErrorCount = 0L
    private var lastReadErrorCode: Int? = null
    private var recoveryTriggerCount = 0
    private var recoveryCycle = 0
    /**
     * The -1 initial values mark that no recovery has happened, because noteRecovery clamps
     * everything it stores to 0 or above.
     */
    private var recoveryPeakInt16 = -1
    private var recoveryRunFrames = 0
    private var recoveryQuietAfterPlaybackMs = -1L

    @Synchronized
    fun noteRoutedDevice(type: String) {
        // Drops every character outside A-Z, 0-9 and underscore without uppercasing anything, then
        // keeps at most 32 characters. For example, "Builtin Mic" becomes "BM".
        val sanitized = type
            .replace(Regex("[^A-Z0-9_]"), "")
            .take(32)
        routedDeviceType = sanitized.ifBlank { "UNKNOWN" }
    }

    @Synchronized
    fun observePcm16(
        bytes: ByteArray,
        length: Int,
        atMonotonicMs: Long
    ): FrameStats {
        // A negative length or one larger than the buffer throws IllegalArgumentException before
        // any counter changes.
        require(length in 0..bytes.size)
        readCallCount++
        emptyReadRun = 0
        val previousReadAt = lastReadAtMs
        if (firstReadAtMs == null) firstReadAtMs = atMonotonicMs
        // Only data reads set lastReadAtMs. For example, reads at 1000 and then 1300 give a gap of
        // 300, which raises maxReadGapMs and counts as slow because it is at least 250.
        if (previousReadAt != null) {
            val readGap = atMonotonicMs - previousReadAt
            maxReadGapMs = maxOf(maxReadGapMs, readGap)
            if (readGap >= 250L) slowReadGapCount++
        }
        lastReadAtMs = atMonotonicMs
        // Counts one frame per call whatever the length, so a zero-length call is also a frame.
        framesRead++
        totalBytesRead += length.toLong()

        var peak = 0
        var squaredSum = 0.0
        var samples = 0
        var zeroSamples = 0
        var clipped = 0
        var index = 0
        // Walks the bytes in pairs. With an odd length the last byte is skipped here, and lengths
        // 0 and 1 yield no samples.
        while (index + 1 < length) {
            // Little-endian 16-bit PCM sample.
            val sample =
                ((bytes[index + 1].toInt() shl 8) or (bytes[index].toInt() and 0xFF))
                    .toShort()
            // Gives -32768 the magnitude 32768, so magnitude spans 0..32768.
            val magnitude = if (sample.toInt() == Short.MIN_VALUE.toInt()) {
                32768
            } else {
                kotlin.math.abs(sample.toInt())
            }
            peak = maxOf(peak, magnitude)
            // Keeps the sum in Double so that long frames cannot overflow.
            squaredSum += sample.toDouble() * sample.toDouble()
            if (sample.toInt() == 0) zeroSamples++
            if (magnitude >= 32_760) clipped++
            samples++
            index += 2
        }
        // The RMS is truncated to an Int. For example, samples 3 and -4 give √(25/2) ≈ 3.54,
        // stored as 3.
        val rms = if (samples == 0) 0 else kotlin.math.sqrt(squaredSum / samples).toInt()
        // The zero ratio is in parts per thousand: 3 zeros in 4 samples gives 750. A frame with no
        // samples counts as 1000.
        val zeroRatio1000 = if (samples == 0) 1000 else zeroSamples * 1000 / samples
        // A peak of 24 is near-zero and 25 is signal. An empty frame has peak 0, so it also counts
        // toward allZeroFrames.
        val isSignal = peak > NEAR_ZERO_MAX_PEAK_INT16
        if (isSignal) {
            signalFrames++
            if (firstSignalAtMs == null) firstSignalAtMs = atMonotonicMs
            nearZeroRun = 0
        } else {
            nearZeroFrames++
            nearZeroRun++
            maxNearZeroRunFrames = maxOf(maxNearZeroRunFrames, nearZeroRun)
        }
        // Counts each change of class. For example, the sequence near-zero, signal, near-zero
        // gives 2 transitions.
        if (previousFrameWasSignal != null && previousFrameWasSignal != isSignal) {
            signalTransitions++
        }
        previousFrameWasSignal = isSignal
        if (peak == 0) allZeroFrames++
        peakMaxInt16 = maxOf(peakMaxInt16, peak)
        // Adds the raw sums instead of frame RMS values, so snapshot() can compute the RMS over
        // every sample rather than an average of per-frame RMS values.
        squaredAmplitudeSum += squaredSum
        sampleCount += samples.toLong()
        zeroSampleCount += zeroSamples.toLong()
        clippedSamples += clipped.toLong()
        if (clipped > 0) clippedFrames++
        return FrameStats(peak, rms, zeroRatio1000, clipped)
    }

    @Synchronized
    fun noteEmptyRead(atMonotonicMs: Long) {
        // An empty read counts as a read call but not as a frame. It leaves lastReadAtMs
        // unchanged, so repeated empty reads measure a growing gap from the last data read. It
        // also never counts toward slowReadGapCount.
        readCallCount++
        emptyReadCount++
        emptyReadRun++
        maxEmptyReadRun = maxOf(maxEmptyReadRun, emptyReadRun)
        lastReadAtMs?.let { previousReadAt ->
            maxReadGapMs = maxOf(maxReadGapMs, atMonotonicMs - previousReadAt)
        }
    }

    @Synchronized
    fun noteMisalignedBytesDropped(bytes: Int) {
        // Zero or negative counts are ignored.
        if (bytes > 0) misalignedBytesDropped += bytes.toLong()
    }

    @Synchronized
    fun noteEmitted(bytes: Int) {
        // Each positive call adds one emitted frame. Zero or negative sizes change nothing.
        if (bytes <= 0) return
        framesEmitted++
        totalBytesEmitted += bytes.toLong()
    }

    @Synchronized
    fun noteReadError(code: Int) {
        // A read error counts as a call and breaks the empty-read run, but it touches neither the
        // frame counters nor the read-gap timing.
        readCallCount++
        emptyReadRun = 0
        readErrorCount++
        lastReadErrorCode = code
    }

    @Synchronized
    fun noteRecovery(
        cycle: Int,
        peakInt16: Int,
        runFrames: Int,
        quietAfterPlaybackMs: Long
    ) {
        // Only the latest recovery's values are kept, with negatives clamped to 0.
        // recoveryTriggerCount counts every call.
        recoveryTriggerCount++
        recoveryCycle = cycle.coerceAtLeast(0)
        recoveryPeakInt16 = peakInt16.coerceAtLeast(0)
        recoveryRunFrames = runFrames.coerceAtLeast(0)
        recoveryQuietAfterPlaybackMs = quietAfterPlaybackMs.coerceAtLeast(0L)
    }

    @Synchronized
    fun snapshot(
        atMonotonicMs: Long,
        terminalReason: String
    ): Snapshot {
        // Uses the session-wide sums, with the same empty-input rule as observePcm16: no samples
        // gives an RMS of 0.
        val rms = if (sampleCount == 0L) {
            0
        } else {
            kotlin.math.sqrt(squaredAmplitudeSum / sampleCount).toInt()
        }
        // With no samples yet, the ratio is 1000, the same as for an empty frame.
        val zeroRatio1000 = if (sampleCount == 0L) {
            1_000
        } else {
            (zeroSampleCount * 1_000L / sampleCount).toInt()
        }
        // Only reads the counters and never resets them, so it can be called repeatedly. Latencies
        // and duration are clamped to 0 if the timestamps run backwards.
        return Snapshot(
            ownerId = owner.ownerId,
            ownerGeneration = owner.generation,
            recorderGeneration = recorderGeneration,
            sourcePreference = sourcePreference,
            actualSource = actualSource,
            sampleRateHz = sampleRateHz,
            outputSampleRateHz = outputSampleRateHz,
            captureIoProfile = captureIoProfile,
            captureDspProfile = captureDspProfile,
            captureRouteProfile = captureRouteProfile,
            captureRouteApplied = captureRouteApplied,
            captureRecoveryProfile = captureRecoveryProfile,
            readMode = readMode,
            routedDeviceType = routedDeviceType,
            channelCount = channelCount,
            minBufferSizeBytes = minBufferSizeBytes,
            bufferSizeBytes = bufferSizeBytes,
            openAttemptCount = openAttemptCount,
            initFailureCount = initFailureCount,
            startFailureCount = startFailureCount,
            openedAtMonotonicMs = openedAtMonotonicMs,
            firstReadLatencyMs = firstReadAtMs?.let {
                (it - openedAtMonotonicMs).coerceAtLeast(0L)
            },
            firstSignalLatencyMs = firstSignalAtMs?.let {
                (it - openedAtMonotonicMs).coerceAtLeast(0L)
            },
            captureDurationMs = (atMonotonicMs - openedAtMonotonicMs).coerceAtLeast(0L),
            readCallCount = readCallCount,
            framesRead = framesRead,
            framesEmitted = framesEmitted,
            emptyReadCount = emptyReadCount,
            maxEmptyReadRun = maxEmptyReadRun,
            totalBytesRead = totalBytesRead,
            totalBytesEmitted = totalBytesEmitted,
            misalignedBytesDropped = misalignedBytesDropped,
            nearZeroFrames = nearZeroFrames,
            allZeroFrames = allZeroFrames,
            signalFrames = signalFrames,
            maxNearZeroRunFrames = maxNearZeroRunFrames,
            trailingNearZeroFrames = nearZeroRun,
            signalTransitions = signalTransitions,
            peakMaxInt16 = peakMaxInt16,
            rmsOverallInt16 = rms,
            zeroRatio1000 = zeroRatio1000,
            clippedSamples = clippedSamples,
            clippedFrames = clippedFrames,
            maxReadGapMs = maxReadGapMs,
            slowReadGapCount = slowReadGapCount,
            readErrorCount = readErrorCount,
            lastReadErrorCode = lastReadErrorCode,
            recoveryTriggerCount = recoveryTriggerCount,
            recoveryCycle = recoveryCycle,
            recoveryPeakInt16 = recoveryPeakInt16,
            recoveryRunFrames = recoveryRunFrames,
            recoveryQuietAfterPlaybackMs = recoveryQuietAfterPlaybackMs,
            terminalReason = terminalReason
        )
    }

    /**
     * An immutable copy of the session's configuration and counters. Recovery fields hold -1 when
     * no recovery was reported.
     */
    internal data class Snapshot(
        val ownerId: String,
        val ownerGeneration: Long,
        val recorderGeneration: Int,
        val sourcePreference: String,
        val actualSource: Int,
        val sampleRateHz: Int,
        val outputSampleRateHz: Int,
        val captureIoProfile: String,
        val captureDspProfile: String,
        val captureRouteProfile: String,
        val captureRouteApplied: Boolean,
        val captureRecoveryProfile: String,
        val readMode: String,
        val routedDeviceType: String,
        val channelCount: Int,
        val minBufferSizeBytes: Int,
        val bufferSizeBytes: Int,
        val openAttemptCount: Int,
        val initFailureCount: Int,
        val startFailureCount: Int,
        val openedAtMonotonicMs: Long,
        val firstReadLatencyMs: Long?,
        val firstSignalLatencyMs: Long?,
        val captureDurationMs: Long,
        val readCallCount: Long,
        val framesRead: Long,
        val framesEmitted: Long,
        val emptyReadCount: Long,
        val maxEmptyReadRun: Long,
        val totalBytesRead: Long,
        val totalBytesEmitted: Long,
        val misalignedBytesDropped: Long,
        val nearZeroFrames: Long,
        val allZeroFrames: Long,
        val signalFrames: Long,
        val maxNearZeroRunFrames: Long,
        val trailingNearZeroFrames: Long,
        val signalTransitions: Long,
        val peakMaxInt16: Int,
        val rmsOverallInt16: Int,
        val zeroRatio1000: Int,
        val clippedSamples: Long,
        val clippedFrames: Long,
        val maxReadGapMs: Long,
        val slowReadGapCount: Long,
        val readErrorCount: Long,
        val lastReadErrorCode: Int?,
        val recoveryTriggerCount: Int,
        val recoveryCycle: Int,
        val recoveryPeakInt16: Int,
        val recoveryRunFrames: Int,
        val recoveryQuietAfterPlaybackMs: Long,
        val terminalReason: String
    )

    /**
     * The per-call results of observePcm16, using the same units as the session totals.
     */
    internal data class FrameStats(
        val peakInt16: Int,
        val rmsInt16: Int,
        val zeroRatio1000: Int,
        val clippedSamples: Int
    )
}
