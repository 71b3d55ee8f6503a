/*
 * Turns a requested sample rate into a ready playback device. It asks the platform for the minimum
 * mono 16-bit buffer, scales that into the buffer size and builds the streaming track with it. The
 * track goes to the device wrapper, together with that size, only after it reports
 * STATE_INITIALIZED. A failure leaves as IllegalStateException from check or error.
 */
package com.pririnix.app.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/**
 * Opens a streaming mono PCM16 [AudioTrack] with the same speech/assistant attributes as the
 * playback focus request. The buffer is the platform minimum times four, at least 32 000 bytes.
 */
internal object AudioTrackResponsePlaybackDeviceFactoryV2 : ResponsePlaybackDeviceFactoryV2 {
    private const val BUFFER_MULTIPLIER = 4
    private const val MINIMUM_BUFFER_BYTES = 32_000

    override fun create(format: ResponsePlaybackFormatV2): ResponsePlaybackDeviceV2 {
        val minBufferSize = AudioTrack.getMinBufferSize(
            format.sampleRateHz,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code for parameters it cannot support, so
        // stopping here keeps a negative or zero size out of the multiplication below.
        check(minBufferSize > 0) { "AudioTrack.getMinBufferSize returned $minBufferSize" }
        // Example: a minimum of 3 840 bytes gives 15 360, under the floor, so 32 000 is used; a
        // minimum of 10 000 gives 40 000.
        val bufferSize = maxOf(minBufferSize * BUFFER_MULTIPLIER, MINIMUM_BUFFER_BYTES)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(format.sampleRateHz)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(bufferSize)
            .build()
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            val state = track.state
            // The state is captured before release, and the native track is released before
            // throwing, so a track that failed to initialize does not keep holding its resources.
            track.release()
            error("AudioTrack did not initialize (state=$state)")
        }
        return AudioTrackResponsePlaybackDeviceV2(track, bufferSize)
    }
}
