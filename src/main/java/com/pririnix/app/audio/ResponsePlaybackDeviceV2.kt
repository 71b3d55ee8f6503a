/*
 * Abstracts an output device offering start, PCM writes, head-position polling, stop and release.
 */
package com.pririnix.app.audio

interface ResponsePlaybackDeviceV2 {
    val isPlaying: Boolean
    /**
     * Diagnostic getters default to -1, "UNKNOWN" or null, so implementations may omit them.
     */
    val audioSessionId: Int get() = -1
    val bufferSizeBytes: Int get() = -1
    val routeDeviceType: String get() = "UNKNOWN"
    val initializationState: Int get() = -1
    val underrunCount: Int? get() = null
    fun start()
    fun playbackHeadFrames(): Long
    fun stop()
    fun release()
    fun write(pcm: ByteArray, offset: Int, length: Int): Int
}
