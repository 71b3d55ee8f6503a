/*
 * Wraps Android MediaRecorder in a synchronized start, stop and abort cycle for short AAC clips in
 * an MPEG-4 file. start configures the recorder and writes to a timestamped file in the given
 * cache directory. stop finalizes the file, checks its size, and returns its bytes as Base64.
 * abort discards the recording instead. The recorder, output file and start time are set together
 * only after a successful start, and stop and abort clear them together.
 */
package com.pririnix.app.audio

import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import java.io.File

/**
 * Headless push-to-talk capture backed by Android [MediaRecorder].
 */
class MediaRecorderCaptureV2 {

    companion object {
        private const val TAG = "MediaRecorderCapture"
        const val FORMAT = "aac"
        const val MIME_TYPE = "audio/mp4"
        const val SAMPLE_RATE = 16_000
        const val CHANNELS = 1
        const val BIT_RATE = 32_000
        const val MAX_DURATION_MS = 60_000
        /**
         * 4 * 1024 * 1024 is 4,194,304 bytes; it is both the recorder's file limit and the ceiling
         * stop accepts.
         */
        const val MAX_FILE_BYTES = 4 * 1024 * 1024
    }

    data class Started(
        val ok: Boolean,
        val reason: String,
    )

    data class Finished(
        val ok: Boolean,
        val reason: String,
        val base64: String,
        val bytes: Int,
        val durationMs: Long,
    )

    /**
     * A non-null recorder means a session is active; isRecording and the guard in start both rely
     * on this.
     */
    private var recorder: MediaRecorder? = null

    private var outputFile: File? = null

    private var startedAtMs: Long = 0L

    @Volatile
    private var generation: Int = 0

    @Synchronized
    fun isRecording(): Boolean = recorder != null

    @Synchronized
    fun start(cacheDir: File, audioSource: Int): Started {
        if (recorder != null) {
            return Started(false, "already_recording")
        }

        // Advances even when file creation or recorder setup fails afterwards.
        generation++
        val file = try {
            File(cacheDir, "fq_ptt_${System.currentTimeMillis()}.m4a")
        } catch (e: Exception) {
            Log.e(TAG, "cache file failed: ${e.message}")
            return Started(false, "file_create_failed")
        }

        // Until `recorder = mr` below assigns it, this recorder is owned only here, so every failure
        // path must release it.
        val mr = MediaRecorder()
        try {
            mr.setAudioSource(audioSource)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioSamplingRate(SAMPLE_RATE)
            mr.setAudioChannels(CHANNELS)
            mr.setAudioEncodingBitRate(BIT_RATE)
            mr.setMaxDuration(MAX_DURATION_MS)
            mr.setMaxFileSize(MAX_FILE_BYTES.toLong())
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
        } catch (e: Exception) {
            Log.e(TAG, "start failed: ${e.message}")
            try { mr.reset() } catch (_: Exception) {}
            try { mr.release() } catch (_: Exception) {}
            try { file.delete() } catch (_: Exception) {}
            // Puts the exception's simple class name in the reason, for example
            // "start_failed_IllegalStateException".
            return Started(false, "start_failed_${e.javaClass.simpleName ?: "unknown"}")
        }

        recorder = mr
        outputFile = file
        startedAtMs = System.currentTimeMillis()
        Log.d(TAG, "started source=$audioSource file=${file.name}")
        return Started(true, "ok")
    }

    @Synchronized
    fun stop(): Finished {
        // State is cleared before the recorder is touched, so a failing stop still leaves the
        // object ready for a new start.
        val mr = recorder
        val file = outputFile
        recorder = null
        outputFile = null
        generation++

        val durationMs = if (startedAtMs > 0L) {
            System.currentTimeMillis() - startedAtMs
        } else {
            0L
        }
        startedAtMs = 0L

        if (mr == null || file == null) {
            return Finished(false, "not_recording", "", 0, durationMs)
        }

        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, which is
        // reported as no_frames_captured.
        var stopFailed = false
        try {
            mr.stop()
        } catch (e: Exception) {
            stopFailed = true
            Log.e(TAG, "stop threw (no frames?): ${e.message}")
        }
        // Reset and release run whether or not stop succeeded, so the native recorder is always
        // freed.
        try { mr.reset() } catch (_: Exception) {}
        try { mr.release() } catch (_: Exception) {}

        if (stopFailed) {
            try { file.delete() } catch (_: Exception) {}
            return Finished(false, "no_frames_captured", "", 0, durationMs)
        }

        // The 4 MiB cap keeps the length well inside Int range; a failed length read counts as 0
        // and ends as empty_file.
        val bytes = try { file.length().toInt() } catch (_: Exception) { 0 }
        if (bytes <= 0) {
            try { file.delete() } catch (_: Exception) {}
            return Finished(false, "empty_file", "", 0, durationMs)
        }

        // A file over the cap is rejected even though the recorder was told to stop at that size.
        if (bytes > MAX_FILE_BYTES) {
            try { file.delete() } catch (_: Exception) {}
            return Finished(false, "file_too_large", "", bytes, durationMs)
        }

        val b64 = try {
            // NO_WRAP gives a single line of Base64 with no line breaks.
            Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "read failed: ${e.message}")
            try { file.delete() } catch (_: Exception) {}
            return Finished(false, "read_failed", "", bytes, durationMs)
        }

        // Every path after stop deletes the temporary file, including success.
        try { file.delete() } catch (_: Exception) {}
        Log.d(TAG, "finished bytes=$bytes durationMs=$durationMs")
        return Finished(true, "ok", b64, bytes, durationMs)
    }

    @Synchronized
    fun abort(): Boolean {
        val mr = recorder
        val file = outputFile
        recorder = null
        outputFile = null
        startedAtMs = 0L
        generation++
        if (mr == null) return false

        // Errors are ignored because the output is thrown away anyway.
        try { mr.stop() } catch (_: Exception) {}
        try { mr.reset() } catch (_: Exception) {}
        try { mr.release() } catch (_: Exception) {}
        if (file != null) {
            try { file.delete() } catch (_: Exception) {}
        }
        Log.d(TAG, "aborted")
        return true
    }
}
