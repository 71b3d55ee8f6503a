package com.pririnix.app.audio

import android.media.AudioTrack

/**
 * Response playback device backed by one streaming [AudioTrack]. The underrun count is kept at
 * release, because the rollup reads it after the track is gone.
 */
internal class AudioTrackResponsePlaybackDeviceV2(
    private val track: AudioTrack,
    override val bufferSizeBytes: Int,
) : ResponsePlaybackDeviceV2 {
    /**
     * Volatile so a thread reading the counters sees a release made on another thread.
     */
    @Volatile private var releasedUnderrunCount: Int? = null
    @Volatile private var released = false

    override val isPlaying: Boolean get() = !released && track.playState == AudioTrack.PLAYSTATE_PLAYING
    /**
     * Captured once at construction, so both stay readable after release.
     */
    override val audioSessionId: Int = track.audioSessionId
    override val initializationState: Int = track.state
    override val routeDeviceType: String
        get() = (if (released) null else track.routedDevice)
            ?.let { VoiceAudioEnvironmentV2.deviceTypeName(it.type) } ?: "UNKNOWN"
    /**
     * After release this returns the snapshot and no longer queries the track.
     */
    override val underrunCount: Int? get() = if (released) releasedUnderrunCount else track.underrunCount

    override fun start() = track.play()

    // The head position is an unsigned 32-bit frame counter.
    override fun playbackHeadFrames(): Long = track.playbackHeadPosition.toLong() and 0xFFFF_FFFFL

    override fun stop() = track.stop()

    override fun release() {
        // Only the first release takes the snapshot, so a second call keeps the value read from
        // the live track.
        if (!released) releasedUnderrunCount = track.underrunCount
        track.release()
        released = true
    }

    override fun write(pcm: ByteArray, offset: Int, length: Int): Int = track.write(pcm, offset, length)
}
