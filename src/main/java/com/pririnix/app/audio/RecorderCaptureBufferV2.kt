/*
 * Buffers mono 16-bit little-endian PCM after applying a fixed gain, seals it into sequenced
 * transport chunks, and hashes each chunk alone and the whole stream cumulatively with SHA-256.
 * Raw reads enter through appendRead (or append for a forced chunk), which scales the samples,
 * feeds 10 ms-style windows into voicing and non-silence evidence, and collects bytes in a pending
 * buffer until a chunk fills. Each sealed chunk's manifest is stored for cursor checks and also
 * queued for delivery, where only the queue head can be peeked and acknowledged. The acknowledged
 * cursor only moves forward, and only to a cursor whose byte total and cumulative hash match a
 * retained chunk. snapshot flushes pending bytes, classifies the capture from the evidence and
 * lists the chunks after a given cursor.
 */
package com.pririnix.app.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Collections
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Samples are scaled by gain1000 / 1000, so with gain1000 = 1500 a sample of 20000 becomes 30000
 * and 25000 becomes 37500, which is clipped to 32767 and counted as saturated.
 */
internal class RecorderCaptureBufferV2(
    private val format: RecorderAudioFormatV2,
    initialCursor: RecorderAudioCursorV2,
    private val calibratedPeakFloor: Int = DEFAULT_PEAK_FLOOR,
    private val calibratedNoisePeakP75: Int = DEFAULT_NOISE_PEAK_P75,
    private val transportChunkBytes: Int = DEFAULT_TRANSPORT_CHUNK_BYTES,
    val gain1000: Int = 1_000,
    val minVoicedMs: Long = DEFAULT_MIN_VOICED_MS,
) {
    /**
     * Running hash over every sealed chunk in seal order; it is only read through clones, so it
     * keeps accumulating.
     */
    private val digest = MessageDigest.getInstance("SHA-256")
    /**
     * Indexed by audioSeq, because seal assigns audioSeq = chunks.size; acceptsCursor and snapshot
     * rely on that index matching.
     */
    private val chunks = ArrayList<StoredChunk>()
    /**
     * Holds the originals of sealed manifests until acknowledgeDelivery removes the head; callers
     * only ever get copies.
     */
    private val deliveryQueue = ArrayDeque<RecorderDrainedAudioChunkV2>()
    /**
     * Gained PCM from appendRead not yet sealed; it counts toward the byte limit but not toward
     * totalBytes.
     */
    private var pendingTransportPcm = ByteArray(0)
    private var totalBytes = initialCursor.totalAudioBytes
    private var acknowledgedCursor = initialCursor.copy()
    /**
     * The streak carries across appends and windows and resets on any unvoiced window; only its
     * maximum feeds classification.
     */
    private var currentVoicedStreakMs = 0L
    private var maxVoicedStreakMs = 0L
    private var nonSilentMs = 0L

    init {
        // The digest starts empty, so only a fresh cursor can be accepted; resuming would need the
        // earlier hash state.
        require(
            initialCursor.acceptedThroughAudioSeq == null &&
                initialCursor.totalAudioBytes == 0L &&
                initialCursor.audioSha256 == null,
        ) { "non-empty native prefix requires serialized SHA-256 state" }
        require(
            format.encoding == "pcm_s16le" &&
                format.channelCount == 1 &&
                format.frameBytes == 2,
        )
        require(calibratedPeakFloor in 4..32_767)
        require(calibratedNoisePeakP75 in 0..32_767)
        // Chunks must hold whole frames, so the bound starts at one frame and the size must be a
        // multiple of frameBytes.
        require(transportChunkBytes in format.frameBytes..MAX_TRANSPORT_CHUNK_BYTES)
        require(transportChunkBytes % format.frameBytes == 0)
        require(gain1000 in 500..RecorderSourcePlanEntryV2.MAX_SAFE_GAIN_1000)
        require(minVoicedMs in RecorderCoordinatorV2Reducer.MIN_VOICED_MS_MIN..RecorderCoordinatorV2Reducer.MIN_VOICED_MS_MAX)
    }

    @Synchronized
    fun append(source: ByteArray, length: Int): RecorderDrainedAudioChunkV2 {
        validateAppend(source, length)
        // append seals its bytes at once, so any pending PCM would end up after them and change
        // the stream order and hashes.
        check(pendingTransportPcm.isEmpty()) { "cannot force a chunk across pending PCM" }
        val (immutablePcm, _) = applyGain(source, length)
        recordEvidence(immutablePcm)
        return seal(immutablePcm)
    }

    @Synchronized
    fun appendRead(source: ByteArray, length: Int): RecorderDrainedAudioChunkV2? {
        validateAppend(source, length)
        require(length <= transportChunkBytes) { "raw PCM read exceeds transport chunk bound" }
        val (immutablePcm, _) = applyGain(source, length)
        recordEvidence(immutablePcm)
        var sealed: RecorderDrainedAudioChunkV2? = null
        // Seals the pending bytes early when this read would overflow them; with a 64000-byte
        // bound, 40000 pending plus a 30000-byte read seals the 40000 and leaves 30000 pending.
        if (
            pendingTransportPcm.isNotEmpty() &&
            pendingTransportPcm.size + length > transportChunkBytes
        ) {
            sealed = seal(pendingTransportPcm)
            pendingTransportPcm = ByteArray(0)
        }
        val buffered = pendingTransportPcm + immutablePcm
        pendingTransportPcm = buffered
        // One raw read seals at most one transport chunk: after an early seal, a read of exactly
        // transportChunkBytes stays pending and is sealed by the next read or the snapshot.
        if (sealed == null && buffered.size == transportChunkBytes) {
            sealed = seal(buffered)
            pendingTransportPcm = ByteArray(0)
        }
        return sealed?.copy()
    }

    private fun validateAppend(source: ByteArray, length: Int) {
        require(length > 0 && length <= source.size && length % format.frameBytes == 0) {
            "invalid PCM chunk length"
        }
        check(chunks.size < MAX_CHUNKS) { "native capture chunk limit exceeded" }
        // Pending bytes are included, so the limit covers everything already accepted, not only
        // sealed audio.
        check(totalBytes + pendingTransportPcm.size + length <= MAX_AUDIO_BYTES) {
            "native capture byte limit exceeded"
        }
    }

    private fun recordEvidence(immutablePcm: ByteArray) {
        nonSilentMs += evidence(immutablePcm).nonSilentMs
    }

    /**
     * Computes stats on a scaled copy without recording evidence or touching buffer state.
     */
    fun gainStats(source: ByteArray, length: Int): RecorderPcmGainStatsV2 =
        applyGain(source, length).second

    private fun applyGain(source: ByteArray, length: Int): Pair<ByteArray, RecorderPcmGainStatsV2> {
        require(length > 0 && length <= source.size && length % 2 == 0)
        val amplified = source.copyOf(length)
        var peak = 0
        var saturated = 0
        var energy = 0.0
        var sampleCount = 0
        var index = 0
        // Reads the original samples from source and writes the scaled ones into the copy, two
        // bytes per sample.
        while (index + 1 < amplified.size) {
            val sample = ByteBuffer
                .wrap(source, index, 2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .short
                .toLong()
            // Long math avoids overflow, and division truncates toward zero, so -3 at gain 1500
            // gives -4500 / 1000 = -4.
            val scaled = sample * gain1000 / 1_000
            val clipped = when {
                scaled > Short.MAX_VALUE -> {
                    saturated++
                    Short.MAX_VALUE.toInt()
                }
                scaled < Short.MIN_VALUE -> {
                    saturated++
                    Short.MIN_VALUE.toInt()
                }
                else -> scaled.toInt()
            }
            amplified[index] = (clipped and 0xFF).toByte()
            amplified[index + 1] = ((clipped ushr 8) and 0xFF).toByte()
            // The magnitude of -32768 is counted as 32768, so a fully negative clip still reports
            // the largest peak.
            peak = maxOf(peak, if (clipped == Short.MIN_VALUE.toInt()) 32_768 else abs(clipped))
            energy += clipped.toDouble() * clipped
            sampleCount++
            index += 2
        }
        // RMS is taken from the clipped values, so saturation lowers it against the unclipped
        // signal.
        val rms = if (sampleCount == 0) 0 else sqrt(energy / sampleCount).toInt()
        return amplified to RecorderPcmGainStatsV2(peak, rms, saturated, gain1000)
    }

    private fun seal(immutablePcm: ByteArray): RecorderDrainedAudioChunkV2 {
        check(immutablePcm.isNotEmpty() && immutablePcm.size <= MAX_TRANSPORT_CHUNK_BYTES)
        check(chunks.size < MAX_CHUNKS) { "native capture chunk limit exceeded" }
        val audioSeq = chunks.size.toLong()
        // Per-chunk hash uses a fresh digest, separate from the running cumulative one.
        val pcmSha256 = sha256(immutablePcm)
        digest.update(immutablePcm)
        // The running digest is cloned so the cumulative hash can be read without finalizing it.
        val cumulativeSha256 = runCatching {
            (digest.clone() as MessageDigest).digest().toLowerHex()
        }.getOrElse { cause ->
            throw IllegalStateException("SHA-256 provider cannot snapshot cumulative state", cause)
        }
        totalBytes += immutablePcm.size.toLong()
        val chunk = RecorderDrainedAudioChunkV2(
            audioSeq = audioSeq,
            audioByteLength = immutablePcm.size.toLong(),
            audioBase64 = CanonicalBase64V2.encode(immutablePcm),
            chunkSha256 = pcmSha256,
            acceptedThroughTotalAudioBytes = totalBytes,
            acceptedThroughAudioSha256 = cumulativeSha256,
        )
        chunks += StoredChunk(chunk, immutablePcm)
        deliveryQueue.addLast(chunk)
        // The stored and queued manifest stays private; the caller gets a copy.
        return chunk.copy()
    }

    @Synchronized
    fun peekDelivery(): RecorderDrainedAudioChunkV2? = deliveryQueue.peekFirst()?.copy()

    @Synchronized
    fun acknowledgeDelivery(audioSeq: Long) {
        // Acknowledging any sequence other than the head does nothing, so deliveries must be
        // acknowledged in order.
        if (deliveryQueue.peekFirst()?.audioSeq == audioSeq) deliveryQueue.removeFirst()
    }

    @Synchronized
    fun acceptsCursor(cursor: RecorderAudioCursorV2): Boolean {
        val seq = cursor.acceptedThroughAudioSeq
        if (seq == null) {
            return cursor.totalAudioBytes == 0L && cursor.audioSha256 == null
        }
        // A sequence past the last sealed chunk or outside Int range cannot name a retained chunk.
        if (seq !in 0..Int.MAX_VALUE || seq >= chunks.size) return false
        val manifest = chunks[seq.toInt()].manifest
        return cursor.totalAudioBytes == manifest.acceptedThroughTotalAudioBytes &&
            cursor.audioSha256 == manifest.acceptedThroughAudioSha256
    }

    @Synchronized
    fun acknowledge(cursor: RecorderAudioCursorV2): Boolean {
        if (!acceptsCursor(cursor)) return false
        val acknowledgedSeq = acknowledgedCursor.acceptedThroughAudioSeq
        val requestedSeq = cursor.acceptedThroughAudioSeq
        // Moving back to an earlier sequence, or to the empty cursor once one has been
        // acknowledged, is refused.
        if (acknowledgedSeq != null && (requestedSeq == null || requestedSeq < acknowledgedSeq)) {
            return false
        }
        // Re-sending the identical cursor succeeds, but a different cursor for the same sequence
        // is refused.
        if (acknowledgedSeq == requestedSeq && acknowledgedCursor != cursor) return false
        acknowledgedCursor = cursor.copy()
        return true
    }

    @Synchronized
    fun acknowledgedCursor(): RecorderAudioCursorV2 = acknowledgedCursor.copy()

    @Synchronized
    fun snapshot(afterCursor: RecorderAudioCursorV2): RecorderCaptureSnapshotV2 {
        // The flush runs before the cursor check, so a snapshot seals pending PCM even when its
        // require then fails.
        if (pendingTransportPcm.isNotEmpty()) {
            seal(pendingTransportPcm)
            pendingTransportPcm = ByteArray(0)
        }
        require(acceptsCursor(afterCursor)) { "audio ACK does not match retained native PCM" }
        val lastChunk = chunks.lastOrNull()?.manifest
        val durationMs = durationMs(totalBytes)
        // Voiced evidence is capped at the captured duration because window durations are summed
        // from truncated values.
        val voicedMs = minOf(maxVoicedStreakMs, durationMs)
        // With minVoicedMs 300, a 200 ms longest streak and some non-silence, 1000 ms of audio is
        // UNKNOWN but 250 ms is NOISE.
        val classification = when {
            voicedMs >= minVoicedMs -> RecorderStopClassificationV2.SPEECH
            durationMs >= minVoicedMs && nonSilentMs > 0 -> RecorderStopClassificationV2.UNKNOWN
            nonSilentMs > 0 -> RecorderStopClassificationV2.NOISE
            else -> RecorderStopClassificationV2.SILENCE
        }
        return RecorderCaptureSnapshotV2(
            lastAudioSeq = lastChunk?.audioSeq,
            totalAudioBytes = totalBytes,
            audioSha256 = lastChunk?.acceptedThroughAudioSha256,
            capturedDurationMs = durationMs,
            voicedEvidenceMs = voicedMs,
            classification = classification,
            chunks = chunks
                .asSequence()
                .filter { it.manifest.audioSeq > (afterCursor.acceptedThroughAudioSeq ?: -1L) }
                .map { it.manifest.copy() }
                .toList()
                .let(Collections::unmodifiableList),
        )
    }

    /**
     * At 16000 Hz, mono and 2-byte frames, 32000 bytes gives 32000000 / 32000 = 1000 ms.
     */
    private fun durationMs(bytes: Long): Long =
        bytes * 1_000L / (format.sampleRateHz.toLong() * format.channelCount * format.frameBytes)

    private fun evidence(pcm: ByteArray): FrameEvidence {
        var nonSilentMs = 0L
        val totalFrames = pcm.size / format.frameBytes
        // Windows restart at each call's first frame, so a window that spans two reads is analyzed
        // as two shorter windows.
        val windowFrames = max(1, format.sampleRateHz / EVIDENCE_WINDOWS_PER_SECOND)
        var frame = 0
        while (frame < totalFrames) {
            val end = minOf(totalFrames, frame + windowFrames)
            val evidence = analyzeWindow(pcm, frame, end)
            // Durations truncate, so a trailing 50-frame window at 16000 Hz counts as 3 ms.
            val durationMs = (end - frame) * 1_000L / format.sampleRateHz
            if (evidence.voiced) {
                currentVoicedStreakMs += durationMs
                maxVoicedStreakMs = max(maxVoicedStreakMs, currentVoicedStreakMs)
            } else {
                currentVoicedStreakMs = 0
            }
            if (evidence.nonSilent) nonSilentMs += durationMs
            frame = end
        }
        return FrameEvidence(nonSilentMs)
    }

    private fun analyzeWindow(pcm: ByteArray, startFrame: Int, endFrame: Int): WindowEvidence {
        val start = startFrame * format.frameBytes
        val end = endFrame * format.frameBytes
        // The peak floor always sits above the calibrated noise peak; with the defaults it is
        // max(12, 4) = 12.
        val effectivePeakFloor = max(calibratedPeakFloor, calibratedNoisePeakP75 + 1)
        var peak = 0
        var sumSquares = 0.0
        var aboveFloor = 0
        var sampleCount = 0
        var previousSign = 0
        var crossings = 0
        var index = start
        while (index + 1 < end) {
            val value = ByteBuffer
                .wrap(pcm, index, 2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .short
            val magnitude = if (value == Short.MIN_VALUE) 32_768 else abs(value.toInt())
            peak = maxOf(peak, magnitude)
            if (magnitude >= effectivePeakFloor) aboveFloor++
            sumSquares += value.toDouble() * value
            val sign = when {
                value > 0 -> 1
                value < 0 -> -1
                else -> 0
            }
            // Zero samples neither count as crossings nor reset the last sign, and the sign resets
            // with each window.
            if (sign != 0 && previousSign != 0 && sign != previousSign) crossings++
            if (sign != 0) previousSign = sign
            sampleCount++
            index += 2
        }
        if (sampleCount == 0) return WindowEvidence(voiced = false, nonSilent = false)
        val rms = sqrt(sumSquares / sampleCount)
        // With the default noise peak the non-silence threshold is max(2.0, 1.0) = 2.0 RMS.
        val nonSilent = rms >= max(2.0, calibratedNoisePeakP75 / 3.0)
        if (peak < effectivePeakFloor) {
            return WindowEvidence(voiced = false, nonSilent = nonSilent)
        }

        // A window counts as voiced only when level, peak-to-noise ratio, crest factor and
        // zero-crossing rate all fall inside speech-like bounds.
        val snr100 = peak * 100 / max(2, calibratedNoisePeakP75)
        // A peak of 1000 over an RMS of 400 gives 250, which falls inside the 170..600 crest
        // range.
        val crest100 = if (rms <= 0.0) 0 else (peak * 100.0 / rms).toInt()
        // Crossings are counted per thousand adjacent sample pairs: 40 crossings in 160 samples
        // gives 40000 / 159 = 251.
        val zcr1000 = crossings * 1_000 / max(1, sampleCount - 1)
        // For a 160-sample window, at least max(8, 16) = 16 samples must reach the peak floor.
        val voiced = aboveFloor >= max(8, sampleCount / 10) &&
            rms >= max(2.0, effectivePeakFloor / 4.0) &&
            snr100 >= MIN_SNR100 &&
            crest100 in MIN_CREST100..MAX_CREST100 &&
            zcr1000 <= MAX_ZCR1000
        return WindowEvidence(voiced = voiced, nonSilent = nonSilent)
    }

    private data class FrameEvidence(val nonSilentMs: Long)

    private data class WindowEvidence(
        val voiced: Boolean,
        val nonSilent: Boolean,
    )

    /**
     * Keeps the gained bytes next to the manifest they were hashed into.
     */
    private data class StoredChunk(
        val manifest: RecorderDrainedAudioChunkV2,
        val pcm: ByteArray,
    )

    companion object {
        const val MAX_CHUNKS = 4_096
        /**
         * This limit applies to sealed plus pending bytes.
         */
        const val MAX_AUDIO_BYTES = 16L * 1024L * 1024L
        const val MAX_TRANSPORT_CHUNK_BYTES = 64 * 1024
        const val DEFAULT_TRANSPORT_CHUNK_BYTES = 32_000 * 2
        const val DEFAULT_PEAK_FLOOR = 12
        const val DEFAULT_NOISE_PEAK_P75 = 3
        const val DEFAULT_MIN_VOICED_MS = 300L
        const val EVIDENCE_WINDOWS_PER_SECOND = 100
        const val MIN_SNR100 = 150
        const val MIN_CREST100 = 170
        const val MAX_CREST100 = 600
        const val MAX_ZCR1000 = 400

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).toLowerHex()

        /**
         * Hex is written high nibble first in lowercase, so the byte 0xAB becomes "ab".
         */
        private fun ByteArray.toLowerHex(): String = buildString(size * 2) {
            for (value in this@toLowerHex) {
                val byte = value.toInt() and 0xFF
                append("0123456789abcdef"[byte ushr 4])
                append("0123456789abcdef"[byte and 0x0F])
            }
        }
    }
}
