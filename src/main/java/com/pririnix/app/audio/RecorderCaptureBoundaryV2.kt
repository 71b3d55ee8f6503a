/*
 * Splits a stream of raw PCM reads into two phases around a single turn mark. Before the mark,
 * each read becomes a monitor frame and is also kept in a bounded pre-roll queue. After the mark,
 * each read becomes an active frame and is appended to the capture buffer. markTurnStart switches
 * the phase once, moves the newest requested span of pre-roll into the capture buffer, and seals
 * its result so that a repeat with the same id and pre-roll length replays it. Each phase keeps
 * its own sequence counter, byte total and running SHA-256, and the public methods are
 * synchronized on the instance, so reads and the mark never interleave.
 */
package com.pririnix.app.audio

import java.security.MessageDigest
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt

internal class RecorderCaptureBoundaryV2(
    private val format: RecorderAudioFormatV2,
    private val captureBuffer: RecorderCaptureBufferV2,
    initiallyTurnMarked: Boolean,
    private val maxPreRollMs: Int = COMPILED_MAX_PRE_ROLL_MS,
) {
    private val preRoll = ArrayDeque<ByteArray>()
    /**
     * Byte cap for the pre-roll queue, derived from the format and maxPreRollMs; for example 16000
     * Hz, 1 channel, frameBytes 2 and 600 ms give 16000*1*2*600/1000 = 19200 bytes.
     */
    private val maxPreRollBytes: Long = format.sampleRateHz.toLong() * format.channelCount *
        format.frameBytes * maxPreRollMs / 1000L
    /**
     * Running digests over every byte accepted in each phase; snapshotDigest reads them without
     * ending accumulation.
     */
    private val monitorRawDigest = MessageDigest.getInstance("SHA-256")
    private val activeRawDigest = MessageDigest.getInstance("SHA-256")
    private var turnMarked = initiallyTurnMarked
    private var activeFrameSequence = 0L
    private var capturedRawTotalBytes = 0L
    private var monitorSequence = 0L
    private var monitoredTotalBytes = 0L
    private var preRollBytes = 0L
    /**
     * These three are set together by the first successful mark, and later marks compare against
     * them to choose between replay and conflict.
     */
    private var sealedMarkRequestId: String? = null
    private var sealedPreRollMs: Int? = null
    private var sealedResult: RecorderTurnMarkResultV2? = null

    init {
        require(maxPreRollMs in 0..COMPILED_MAX_PRE_ROLL_MS)
        // markTurnStart sizes an Int-indexed array from the queued pre-roll bytes, so the cap has
        // to fit in an Int.
        require(maxPreRollBytes <= Int.MAX_VALUE)
    }

    @Synchronized
    fun acceptRead(
        source: ByteArray,
        length: Int,
        readStartedAtMonotonicMs: Long = 0L,
        readCompletedAtMonotonicMs: Long = 0L,
    ): RecorderBoundaryReadV2 {
        // Reads must be non-empty, lie within the source and hold a whole number of frames, so
        // pre-roll trimming can cut on frame boundaries.
        require(length > 0 && length <= source.size && length % format.frameBytes == 0)
        // Copies the read so the caller may reuse its buffer while the queue and the frames keep
        // this data.
        val bytes = source.copyOf(length)

        // After the mark, reads bypass pre-roll and go straight to the capture buffer; the active
        // digest covers only these post-mark reads, not the promoted pre-roll.
        if (turnMarked) {
            val stats = bytes.rawSignalStats()
            val adjustedStats = captureBuffer.gainStats(bytes, bytes.size)
            // The total is updated before the frame is built, so each frame reports the bytes
            // captured up to and including itself.
            capturedRawTotalBytes += bytes.size.toLong()
            val rawSha = bytes.rawSha256()
            activeRawDigest.update(bytes)
            val frame = RecorderActiveFrameV2(
                activeFrameSeq = activeFrameSequence++,
                audioByteLength = bytes.size.toLong(),
                audioBase64 = CanonicalBase64V2.encode(bytes),
                rawPeakInt16 = stats.peakInt16,
                rawRmsInt16 = stats.rmsInt16,
                postGainPeakInt16 = adjustedStats.peakInt16,
                postGainRmsInt16 = adjustedStats.rmsInt16,
                clippedSampleCount = adjustedStats.clippedSampleCount,
                appliedGain1000 = adjustedStats.appliedGain1000,
                zeroRatio1000 = stats.zeroRatio1000,
                capturedRawTotalAudioBytes = capturedRawTotalBytes,
                rawChunkSha256 = rawSha,
                acceptedThroughRawAudioSha256 = activeRawDigest.snapshotDigest(),
                readStartedAtMonotonicMs = readStartedAtMonotonicMs,
                readCompletedAtMonotonicMs = readCompletedAtMonotonicMs,
                frameDurationMs = bytes.durationMsCeiling(),
                clientSilencedObservationState = "NOT_REACHED",
            )
            return RecorderBoundaryReadV2.Capture(
                frame,
                captureBuffer.appendRead(bytes, bytes.size),
            )
        }

        // The read is queued before trimming, so the cap holds with the newest read counted and
        // only the oldest audio is dropped.
        preRoll.addLast(bytes)
        preRollBytes += bytes.size.toLong()
        // Unlike preRollBytes, this total never shrinks when pre-roll is trimmed.
        monitoredTotalBytes += bytes.size.toLong()
        trimPreRoll()

        val stats = bytes.rawSignalStats()
        val adjustedStats = captureBuffer.gainStats(bytes, bytes.size)
        val rawSha = bytes.rawSha256()
        monitorRawDigest.update(bytes)
        val frame = RecorderMonitorFrameV2(
            monitorSeq = monitorSequence++,
            audioByteLength = bytes.size.toLong(),
            audioBase64 = CanonicalBase64V2.encode(bytes),
            rawPeakInt16 = stats.peakInt16,
            rawRmsInt16 = stats.rmsInt16,
            postGainPeakInt16 = adjustedStats.peakInt16,
            postGainRmsInt16 = adjustedStats.rmsInt16,
            clippedSampleCount = adjustedStats.clippedSampleCount,
            appliedGain1000 = adjustedStats.appliedGain1000,
            zeroRatio1000 = stats.zeroRatio1000,
            monitoredTotalAudioBytes = monitoredTotalBytes,
            rawChunkSha256 = rawSha,
            acceptedThroughRawAudioSha256 = monitorRawDigest.snapshotDigest(),
            readStartedAtMonotonicMs = readStartedAtMonotonicMs,
            readCompletedAtMonotonicMs = readCompletedAtMonotonicMs,
            frameDurationMs = bytes.durationMsCeiling(),
            clientSilencedObservationState = "NOT_REACHED",
            signalFingerprint64 = stats.fingerprint64,
            sampleTransitionCount = stats.sampleTransitionCount,
            sampleCount = stats.sampleCount,
            sampleMeanInt16 = stats.sampleMeanInt16,
        )
        return RecorderBoundaryReadV2.Monitor(frame)
    }

    @Synchronized
    fun markTurnStart(
        markRequestId: String,
        preRollMs: Int,
        allowNew: Boolean = true,
    ): RecorderTurnMarkResponseV2 {
        require(RecorderCoordinatorV2Reducer.isValidId(markRequestId))
        require(preRollMs in 0..COMPILED_MAX_PRE_ROLL_MS)

        // Once marked, further marks never change state: an identical id and preRollMs replays a
        // copy of the sealed result, and anything else is a conflict.
        if (turnMarked) {
            val sealed = sealedResult
            return if (
                sealedMarkRequestId == markRequestId &&
                sealedPreRollMs == preRollMs &&
                sealed != null
            ) {
                RecorderTurnMarkResponseV2(
                    decision = RecorderTurnMarkDecisionV2.REPLAY,
                    result = sealed.copy(),
                )
            } else {
                RecorderTurnMarkResponseV2(
                    decision = RecorderTurnMarkDecisionV2.CONFLICT,
                    result = null,
                )
            }
        }
        // With allowNew false, an unmarked boundary reports NOT_READY and stays in the monitor
        // phase.
        if (!allowNew) {
            return RecorderTurnMarkResponseV2(
                decision = RecorderTurnMarkDecisionV2.NOT_READY,
                result = null,
            )
        }

        turnMarked = true
        // Flattens the queued chunks, oldest first, into one contiguous array and empties the
        // queue.
        val recent = ByteArray(preRollBytes.toInt())
        var cursor = 0
        while (preRoll.isNotEmpty()) {
            val array = preRoll.removeFirst()
            array.copyInto(recent, cursor)
            cursor += array.size
        }
        val desired = format.sampleRateHz.toLong() * format.channelCount *
            format.frameBytes * preRollMs / 1000L
        // Keeps only the newest bytes up to the requested length; 19200 queued bytes with a
        // desired length of 9600 give drainStart 9600 and keep the last 9600, while a request
        // longer than the queue takes all of it.
        val drainedBytes = minOf(recent.size.toLong(), desired)
        val drainStart = recent.size - drainedBytes.toInt()
        val drainPcm = recent.copyOfRange(drainStart, recent.size)
        // Promoted audio goes in as one append, so at most one chunk is reported and the first and
        // last audio sequence are the same.
        val promotedChunk = if (drainPcm.isNotEmpty()) {
            captureBuffer.append(drainPcm, drainPcm.size)
        } else {
            null
        }
        preRollBytes = 0L
        // preRollDurationMs is truncated; for example 9600 bytes at 32000 bytes per second gives
        // 300 ms.
        val result = RecorderTurnMarkResultV2(
            monitorSeqThrough = if (monitorSequence == 0L) {
                null
            } else {
                monitorSequence - 1L
            },
            preRollAudioBytes = drainedBytes,
            preRollDurationMs = 1000L * drainedBytes /
                (format.sampleRateHz.toLong() * format.channelCount * format.frameBytes),
            promotedChunkCount = if (promotedChunk == null) 0 else 1,
            firstAudioSeq = promotedChunk?.audioSeq,
            lastAudioSeq = promotedChunk?.audioSeq,
        )
        sealedMarkRequestId = markRequestId
        sealedPreRollMs = preRollMs
        // A copy is stored, so the instance returned now and the one replayed later are separate
        // objects.
        sealedResult = result.copy()
        return RecorderTurnMarkResponseV2(
            decision = RecorderTurnMarkDecisionV2.NEW,
            result = result,
        )
    }

    @Synchronized
    fun isTurnMarked(): Boolean = turnMarked

    @Synchronized
    fun monitoredTotalAudioBytes(): Long = monitoredTotalBytes

    @Synchronized
    fun nextMonitorSequence(): Long = monitorSequence

    /**
     * Drops whole oldest chunks while the excess covers them; otherwise it cuts a frame-aligned
     * prefix from the oldest chunk.
     */
    private fun trimPreRoll() {
        while (preRollBytes > maxPreRollBytes && preRoll.isNotEmpty()) {
            val excess = preRollBytes - maxPreRollBytes
            val first = preRoll.removeFirst()
            if (excess >= first.size) {
                preRollBytes -= first.size
            } else {
                // Rounds the excess down to whole frames; with frameBytes 2, an excess of 5 and a
                // 100-byte first chunk, 4 bytes are cut and 96 are kept, then the remaining excess
                // of 1 gives 0.
                val trim = (excess / format.frameBytes * format.frameBytes).toInt()
                // When the excess is under one frame, nothing can be cut, so the chunk is put back
                // and the queue may exceed the cap by less than a frame.
                if (trim <= 0) {
                    preRoll.addFirst(first)
                    return
                }
                preRoll.addFirst(first.copyOfRange(trim, first.size))
                preRollBytes -= trim
            }
        }
    }

    private fun ByteArray.rawSignalStats(): RecorderRawSignalStatsV2 {
        var peak = 0
        var sumSquares = 0.0
        var zeroSamples = 0
        // FNV-1a 64-bit offset basis
        var fingerprint = -0x340d631b7bdddcdbL
        var transitions = 0
        var sum = 0L
        var previous: Int? = null
        var sampleCount = 0
        var index = 0
        // Decodes little-endian signed 16-bit samples; a trailing odd byte is ignored.
        while (index + 1 < size) {
            val sample = ((this[index].toInt() and 0xff) or
                (this[index + 1].toInt() shl 8)).toShort().toInt()
            // Counts changes between consecutive sample values.
            if (previous != null && previous != sample) transitions++
            previous = sample
            // Peak is an absolute value, reported as 32768 for the most negative sample.
            peak = maxOf(peak, if (sample == Short.MIN_VALUE.toInt()) 32768 else abs(sample))
            sumSquares += sample.toDouble() * sample.toDouble()
            if (sample == 0) zeroSamples++
            fingerprint = (fingerprint xor (this[index].toLong() and 0xffL)) * 1099511628211L
            fingerprint = (fingerprint xor (this[index + 1].toLong() and 0xffL)) * 1099511628211L
            sum += sample
            sampleCount++
            index += 2
        }
        // Empty input yields zero for rms, zero ratio and mean instead of dividing by zero.
        val rms = if (sampleCount == 0) 0 else sqrt(sumSquares / sampleCount).toInt()
        // The zero ratio is in thousandths, so 50 zero samples out of 400 give 125; the mean is
        // truncated toward zero.
        return RecorderRawSignalStatsV2(
            peakInt16 = peak,
            rmsInt16 = rms,
            zeroRatio1000 = if (sampleCount == 0) 0 else zeroSamples * 1000 / sampleCount,
            fingerprint64 = fingerprint,
            sampleTransitionCount = transitions,
            sampleCount = sampleCount,
            sampleMeanInt16 = if (sampleCount == 0) 0 else (sum / sampleCount).toInt(),
        )
    }

    /**
     * Lowercase hex SHA-256 of this chunk alone, computed with a fresh digest rather than the
     * running ones.
     */
    private fun ByteArray.rawSha256(): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(this)
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Rounds up to whole milliseconds with a floor of 1; for example 100 bytes at 32000 bytes per
     * second gives (100000 + 31999) / 32000 = 4.
     */
    private fun ByteArray.durationMsCeiling(): Long {
        val bytesPerSecond = format.sampleRateHz.toLong() *
            format.channelCount * format.frameBytes
        return maxOf(
            1L,
            (size.toLong() * 1000L + bytesPerSecond - 1L) / bytesPerSecond,
        )
    }

    // Digests a clone so the running digest keeps accumulating.
    private fun MessageDigest.snapshotDigest(): String =
        try {
            (clone() as MessageDigest).digest().joinToString("") { "%02x".format(it) }
        } catch (error: Throwable) {
            throw IllegalStateException("SHA-256 provider cannot snapshot raw frame state", error)
        }

    companion object {
        /**
         * Upper bound for both the constructor's maxPreRollMs and each mark's preRollMs.
         */
        const val COMPILED_MAX_PRE_ROLL_MS = 600
    }
}
