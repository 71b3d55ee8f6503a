/*
 * Accumulates per-frame capture statistics into windows that each belong to one owner, and hands
 * back each finished window as an immutable Window snapshot. observe folds one frame into the
 * running counters and returns the previous window when the owner changes. noteForwarded adds
 * output only for the current owner, so it belongs after that frame's observe. drainIfDue and
 * drain copy the counters into a Window and reset them, and the next observe then opens a fresh
 * window.
 */
package com.pririnix.app.audio

internal class CaptureWindowEvidenceV1 {
    data class Window(
        val owner: LegacyCaptureOwnerV1,
        val startedAtMs: Long,
        val endedAtMs: Long,
        val sequence: Int,
        val frames: Long,
        val inputBytes: Long,
        val forwardedFrames: Long,
        val forwardedBytes: Long,
        val pausedFrames: Long,
        val allZeroFrames: Long,
        val floorFrames: Long,
        val lowLevelFrames: Long,
        val higherLevelFrames: Long,
        val peakMaxInt16: Int,
        val rmsMaxInt16: Int,
        val rmsMeanInt16: Int,
        val clippedFrames: Long,
        val reason: String,
    )

    private var owner: LegacyCaptureOwnerV1? = null
    private var startedAtMs: Long = 0L
    private var endedAtMs: Long = 0L
    private var sequence: Int = 0
    private var frames: Long = 0
    private var inputBytes: Long = 0
    private var forwardedFrames: Long = 0
    private var forwardedBytes: Long = 0
    private var pausedFrames: Long = 0
    private var allZeroFrames: Long = 0
    private var floorFrames: Long = 0
    private var lowLevelFrames: Long = 0
    private var higherLevelFrames: Long = 0
    private var peakMaxInt16: Int = 0
    private var rmsMaxInt16: Int = 0
    /**
     * Kept as a running sum so drain can compute the mean; for example, RMS values 100, 200 and
     * 300 over three frames give a mean of 200.
     */
    private var rmsSumInt16: Long = 0
    private var clippedFrames: Long = 0

    fun observe(
        nextOwner: LegacyCaptureOwnerV1,
        stats: LegacyCaptureTelemetryV1.FrameStats,
        inputBytes: Int,
        isPaused: Boolean,
        nowMs: Long,
    ): Window? {
        // A frame from a different owner closes the window collected so far.
        val drained = this.owner?.takeIf { it != nextOwner }?.let {
            // drain clears owner, so the block below opens a new window for nextOwner that starts
            // at this frame's time.
            drain(
                reason = "OWNER_CHANGED",
                nowMs = nowMs,
            )
        }
        if (this.owner == null) {
            this.owner = nextOwner
            startedAtMs = nowMs
        }
        endedAtMs = nowMs
        frames++
        this.inputBytes += inputBytes
        if (isPaused) pausedFrames++
        when {
            // Each frame lands in exactly one bucket by peak: 0 is all-zero, 1–24 is floor, 25–256
            // is low and above 256 is higher; a peak of 30 counts as low-level.
            stats.peakInt16 == 0 -> allZeroFrames++
            stats.peakInt16 <= 24 -> floorFrames++
            stats.peakInt16 <= 256 -> lowLevelFrames++
            else -> higherLevelFrames++
        }
        peakMaxInt16 = maxOf(peakMaxInt16, stats.peakInt16)
        rmsMaxInt16 = maxOf(rmsMaxInt16, stats.rmsInt16)
        rmsSumInt16 += stats.rmsInt16
        if (stats.clippedSamples > 0) clippedFrames++
        return drained
    }

    fun noteForwarded(frameOwner: LegacyCaptureOwnerV1, outputBytes: Int) {
        // Output for a different owner, or output arriving after a drain has cleared owner, is
        // dropped, and empty output is not counted.
        if (this.owner != frameOwner || outputBytes <= 0) return
        forwardedFrames++
        forwardedBytes += outputBytes
    }

    fun drainIfDue(nowMs: Long, intervalMs: Long): Window? {
        // The interval runs from the window's start, not its last frame; a window started at 1000
        // with a 5000 interval is due at 6000.
        if (owner == null || nowMs - startedAtMs < intervalMs) return null
        return drain(reason = "INTERVAL", nowMs = nowMs)
    }

    fun drain(reason: String, nowMs: Long): Window? {
        val drainedOwner = owner ?: return null
        // Also keeps the mean division below from dividing by zero.
        if (frames == 0L) return null
        val window = Window(
            owner = drainedOwner,
            startedAtMs = startedAtMs,
            endedAtMs = maxOf(endedAtMs, nowMs),
            sequence = ++sequence,
            frames = frames,
            inputBytes = inputBytes,
            forwardedFrames = forwardedFrames,
            forwardedBytes = forwardedBytes,
            pausedFrames = pausedFrames,
            allZeroFrames = allZeroFrames,
            floorFrames = floorFrames,
            lowLevelFrames = lowLevelFrames,
            higherLevelFrames = higherLevelFrames,
            peakMaxInt16 = peakMaxInt16,
            rmsMaxInt16 = rmsMaxInt16,
            rmsMeanInt16 = (rmsSumInt16 / frames).toInt(),
            clippedFrames = clippedFrames,
            reason = reason,
        )
        // startedAtMs and endedAtMs are left as they are; the next observe overwrites them when it
        // sets a new owner.
        owner = null
        frames = 0
        inputBytes = 0
        forwardedFrames = 0
        forwardedBytes = 0
        pausedFrames = 0
        allZeroFrames = 0
        floorFrames = 0
        lowLevelFrames = 0
        higherLevelFrames = 0
        peakMaxInt16 = 0
        rmsMaxInt16 = 0
        rmsSumInt16 = 0
        clippedFrames = 0
        return window
    }
}
