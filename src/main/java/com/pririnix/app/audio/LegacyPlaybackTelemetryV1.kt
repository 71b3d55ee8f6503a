/*
 * Records telemetry for one playback session: callers report enqueues, dequeues, poll timeouts,
 * decoded input, writes and head positions, and `snapshot` turns that into a read-only report.
 * Every method is `@Synchronized` on the instance, so reporting threads and the snapshot caller
 * share one lock. First-occurrence timestamps are latched once, byte and call counters are running
 * totals, and peak values keep the largest value seen. `snapshot` converts timestamps into
 * latencies relative to `openedAtMonotonicMs`, derives an expected frame count, and copies
 * everything into `Snapshot`. Any latency whose event was never reported stays null in the result.
 */
package com.pririnix.app.audio

/**
 * `inputSampleRateHz` defaults to `sampleRateHz`, so unless a different input rate is given, the
 * expected-frame estimate in `snapshot` assumes no rate conversion.
 */
internal class LegacyPlaybackTelemetryV1(
    private val openedAtMonotonicMs: Long,
    private val playbackGeneration: Int,
    private val playbackPath: String,
    private val sampleRateHz: Int,
    private val inputSampleRateHz: Int = sampleRateHz,
    private val channelCount: Int,
    private val encoding: Int,
    private val transferMode: Int,
    private val minBufferSizeBytes: Int,
    private val bufferSizeBytes: Int,
    private val playbackProfile: String = "LEGACY",
    private val focusRequested: Boolean = false,
    private val focusGranted: Boolean = false,
    private val usage: Int = -1,
    private val evidenceOwner: PlaybackEvidenceOwnerV1? = null
) {
    /**
     * Each of these timestamps stays null until its note method first runs. A null timestamp
     * produces a null latency in `snapshot`.
     */
    private var workerStartedAtMs: Long? = null
    private var firstEnqueueAtMs: Long? = null
    private var firstWriteAtMs: Long? = null
    private var lastWriteAtMs: Long? = null
    private var firstPhysicalPlayAtMs: Long? = null
    private var finishSignaledAtMs: Long? = null

    /**
     * Only chunks with a positive byte count are counted here. The depth maxima are the largest
     * depths the callers reported.
     */
    private var enqueuedChunks = 0L
    private var enqueuedBytes = 0L
    private var dequeuedChunks = 0L
    private var dequeuedBytes = 0L
    private var maxQueueDepthChunks = 0
    private var maxQueueDepthBytes = 0L
    /**
     * Stays null until `noteFinishSignaled` runs, then holds the depth from its latest call.
     */
    private var queueDepthAtFinishChunks: Int? = null
    private var queueDepthAtFinishBytes: Long? = null

    /**
     * `pollTimeoutRun` counts consecutive timeouts since the last positive dequeue, and
     * `maxPollTimeoutRun` keeps the longest such streak.
     */
    private var pollTimeoutCount = 0L
    private var pollTimeoutRun = 0L
    private var maxPollTimeoutRun = 0L

    private var decodeErrorCount = 0L
    private var droppedMisalignedInputBytes = 0L
    private var resamplerOutputBytes = 0L

    private var inputChunks = 0L
    private var inputBytes = 0L

    /**
     * `bytesWritten` counts accepted bytes, while `writeRequestedBytes` counts requested bytes.
     * The short, zero and negative counters split `writeCalls` by outcome.
     */
    private var writeCalls = 0L
    private var writeRequestedBytes = 0L
    private var bytesWritten = 0L
    private var shortWriteCount = 0L
    private var zeroWriteCount = 0L
    private var negativeWriteCount = 0L
    private var lastWriteErrorCode: Int? = null
    private var maxWriteGapMs = 0L

    private var maxHeadFrames = 0

    @Synchronized
    fun noteWorkerStarted(atMonotonicMs: Long) {
        // Only the first report is kept, so repeated calls leave the start time unchanged.
        if (workerStartedAtMs == null) {
            workerStartedAtMs = atMonotonicMs
        }
    }

    @Synchronized
    fun noteEnqueued(bytes: Int, queueDepthChunks: Int, queueDepthBytes: Long, atMonotonicMs: Long) {
        // A zero or negative chunk is ignored completely. It sets no first-enqueue time and does
        // not touch the depth maxima.
        if (bytes <= 0) return
        if (firstEnqueueAtMs == null) {
            firstEnqueueAtMs = atMonotonicMs
        }
        enqueuedChunks += 1
        enqueuedBytes += bytes.toLong()
        maxQueueDepthChunks = maxOf(maxQueueDepthChunks, queueDepthChunks)
        maxQueueDepthBytes = maxOf(maxQueueDepthBytes, queueDepthBytes)
    }

    @Synchronized
    fun noteDequeued(bytes: Int) {
        if (bytes <= 0) return
        dequeuedChunks += 1
        dequeuedBytes += bytes.toLong()
        // A real dequeue ends a timeout streak. For example, timeout, timeout, timeout, dequeue,
        // timeout leaves the run at 1 and the max at 3.
        pollTimeoutRun = 0L
    }

    @Synchronized
    fun notePollTimeout() {
        pollTimeoutCount += 1
        pollTimeoutRun += 1
        maxPollTimeoutRun = maxOf(maxPollTimeoutRun, pollTimeoutRun)
    }

    @Synchronized
    fun noteDecodeError() {
        decodeErrorCount += 1
    }

    @Synchronized
    fun noteMisalignedInputDropped(bytes: Int) {
        if (bytes > 0) {
            droppedMisalignedInputBytes += bytes.toLong()
        }
    }

    @Synchronized
    fun noteResamplerOutput(bytes: Int) {
        if (bytes > 0) {
            resamplerOutputBytes += bytes.toLong()
        }
    }

    @Synchronized
    fun notePhysicalPlay(atMonotonicMs: Long) {
        if (firstPhysicalPlayAtMs == null) {
            firstPhysicalPlayAtMs = atMonotonicMs
        }
    }

    @Synchronized
    fun noteFinishSignaled(atMonotonicMs: Long, queueDepthChunks: Int, queueDepthBytes: Long) {
        // The finish timestamp is latched once, but the queue depths below are overwritten on
        // every call, so the last call's depths win.
        if (finishSignaledAtMs == null) {
            finishSignaledAtMs = atMonotonicMs
        }
        queueDepthAtFinishChunks = queueDepthChunks
        queueDepthAtFinishBytes = queueDepthBytes
    }

    @Synchronized
    fun noteInput(bytes: Int) {
        if (bytes <= 0) return
        inputChunks += 1
        inputBytes += bytes.toLong()
    }

    @Synchronized
    fun observeWrite(requested: Int, written: Int, atMonotonicMs: Long) {
        // Requests of zero or fewer bytes are not counted as write calls at all.
        if (requested <= 0) return
        writeCalls += 1
        writeRequestedBytes += requested.toLong()
        when {
            written > 0 -> {
                if (firstWriteAtMs == null) {
                    firstWriteAtMs = atMonotonicMs
                }
                // The gap is measured only between successful writes, because zero and negative
                // results never update `lastWriteAtMs`. For example, successes at 100 and 250 with
                // failures between them record a gap of 150.
                lastWriteAtMs?.let { previous ->
                    maxWriteGapMs = maxOf(maxWriteGapMs, atMonotonicMs - previous)
                }
                lastWriteAtMs = atMonotonicMs
                // Written bytes are capped at the requested amount. A result of 5000 for a
                // 4096-byte request adds 4096 and is not counted as short.
                bytesWritten += minOf(written, requested).toLong()
                if (written < requested) {
                    shortWriteCount += 1
                }
            }
            written == 0 -> {
                zeroWriteCount += 1
            }
            else -> {
                negativeWriteCount += 1
                // Only the most recent negative result is kept. Earlier error codes are replaced.
                lastWriteErrorCode = written
            }
        }
    }

    @Synchronized
    fun noteHeadFrames(frames: Int) {
        // Keeps the highest head position reported. A later, lower report, such as one taken after
        // a reset, does not lower it.
        if (frames > maxHeadFrames) {
            maxHeadFrames = frames
        }
    }

    @Synchronized
    fun snapshot(
        atMonotonicMs: Long,
        expectedFrames: Int,
        headFrames: Int,
        underrunCount: Int?,
        playStateAtTerminal: Int?,
        trackStateAtTerminal: Int?,
        terminalReason: String
    ): Snapshot {
        // The terminal head position is folded into the maximum first, so the snapshot's
        // `headFrames` is the largest of all reports, not necessarily this argument.
        noteHeadFrames(headFrames)
        // The estimate is 0 when either rate is zero or negative. The multiplication is done in
        // Long and clamped to `Int.MAX_VALUE`. For example, 96000 input bytes give 48000 frames,
        // and at 24000 Hz in and 48000 Hz out that becomes 48000 * 48000 / 24000 = 96000.
        val estimatedFramesFromInput = if (inputSampleRateHz > 0 && sampleRateHz > 0) {
            // Two bytes per input frame, scaled from the input rate to the output rate.
            val inputFrames = inputBytes / 2L
            minOf(Int.MAX_VALUE.toLong(), inputFrames * sampleRateHz / inputSampleRateHz).toInt()
        } else {
            0
        }
        // Every latency is clamped at zero if its timestamp precedes the open time.
        // `expectedFrames` is the larger of the caller's value and the input estimate, floored at
        // zero.
        return Snapshot(
            playbackGeneration = playbackGeneration,
            playbackPath = playbackPath,
            inputSampleRateHz = inputSampleRateHz,
            sampleRateHz = sampleRateHz,
            channelCount = channelCount,
            encoding = encoding,
            transferMode = transferMode,
            minBufferSizeBytes = minBufferSizeBytes,
            bufferSizeBytes = bufferSizeBytes,
            playbackProfile = playbackProfile,
            focusRequested = focusRequested,
            focusGranted = focusGranted,
            usage = usage,
            openedAtMonotonicMs = openedAtMonotonicMs,
            workerStartLatencyMs = workerStartedAtMs?.let { maxOf(0L, it - openedAtMonotonicMs) },
            firstEnqueueLatencyMs = firstEnqueueAtMs?.let { maxOf(0L, it - openedAtMonotonicMs) },
            firstWriteLatencyMs = firstWriteAtMs?.let { maxOf(0L, it - openedAtMonotonicMs) },
            firstPhysicalPlayLatencyMs = firstPhysicalPlayAtMs?.let { maxOf(0L, it - openedAtMonotonicMs) },
            finishSignalLatencyMs = finishSignaledAtMs?.let { maxOf(0L, it - openedAtMonotonicMs) },
            playbackDurationMs = maxOf(0L, atMonotonicMs - openedAtMonotonicMs),
            enqueuedChunks = enqueuedChunks,
            enqueuedBytes = enqueuedBytes,
            dequeuedChunks = dequeuedChunks,
            dequeuedBytes = dequeuedBytes,
            maxQueueDepthChunks = maxQueueDepthChunks,
            maxQueueDepthBytes = maxQueueDepthBytes,
            queueDepthAtFinishChunks = queueDepthAtFinishChunks,
            queueDepthAtFinishBytes = queueDepthAtFinishBytes,
            pollTimeoutCount = pollTimeoutCount,
            maxPollTimeoutRun = maxPollTimeoutRun,
            decodeErrorCount = decodeErrorCount,
            droppedMisalignedInputBytes = droppedMisalignedInputBytes,
            resamplerOutputBytes = resamplerOutputBytes,
            inputChunks = inputChunks,
            inputBytes = inputBytes,
            writeCalls = writeCalls,
            writeRequestedBytes = writeRequestedBytes,
            bytesWritten = bytesWritten,
            shortWriteCount = shortWriteCount,
            zeroWriteCount = zeroWriteCount,
            negativeWriteCount = negativeWriteCount,
            lastWriteErrorCode = lastWriteErrorCode,
            maxWriteGapMs = maxWriteGapMs,
            headFrames = maxHeadFrames,
            expectedFrames = maxOf(0, maxOf(expectedFrames, estimatedFramesFromInput)),
            underrunCount = underrunCount,
            playStateAtTerminal = playStateAtTerminal,
            trackStateAtTerminal = trackStateAtTerminal,
            terminalReason = terminalReason,
            evidenceOwner = evidenceOwner
        )
    }

    /**
     * Holds the values read under the instance lock at one `snapshot` call, so later notes do not
     * change an already returned report. `evidenceOwner` is passed through exactly as given to the
     * constructor.
     */
    data class Snapshot(
        val playbackGeneration: Int,
        val playbackPath: String,
        val inputSampleRateHz: Int,
        val sampleRateHz: Int,
        val channelCount: Int,
        val encoding: Int,
        val transferMode: Int,
        val minBufferSizeBytes: Int,
        val bufferSizeBytes: Int,
        val playbackProfile: String,
        val focusRequested: Boolean,
        val focusGranted: Boolean,
        val usage: Int,
        val openedAtMonotonicMs: Long,
        val workerStartLatencyMs: Long?,
        val firstEnqueueLatencyMs: Long?,
        val firstWriteLatencyMs: Long?,
        val firstPhysicalPlayLatencyMs: Long?,
        val finishSignalLatencyMs: Long?,
        val playbackDurationMs: Long,
        val enqueuedChunks: Long,
        val enqueuedBytes: Long,
        val dequeuedChunks: Long,
        val dequeuedBytes: Long,
        val maxQueueDepthChunks: Int,
        val maxQueueDepthBytes: Long,
        val queueDepthAtFinishChunks: Int?,
        val queueDepthAtFinishBytes: Long?,
        val pollTimeoutCount: Long,
        val maxPollTimeoutRun: Long,
        val decodeErrorCount: Long,
        val droppedMisalignedInputBytes: Long,
        val resamplerOutputBytes: Long,
        val inputChunks: Long,
        val inputBytes: Long,
        val writeCalls: Long,
        val writeRequestedBytes: Long,
        val bytesWritten: Long,
        val shortWriteCount: Long,
        val zeroWriteCount: Long,
        val negativeWriteCount: Long,
        val lastWriteErrorCode: Int?,
        val maxWriteGapMs: Long,
        val headFrames: Int,
        val expectedFrames: Int,
        val underrunCount: Int?,
        val playStateAtTerminal: Int?,
        val trackStateAtTerminal: Int?,
        val terminalReason: String,
        val evidenceOwner: PlaybackEvidenceOwnerV1?
    )
}
