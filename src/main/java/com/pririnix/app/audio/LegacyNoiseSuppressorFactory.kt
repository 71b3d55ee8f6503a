package com.pririnix.app.audio

import android.media.audiofx.NoiseSuppressor

/** Creates a noise suppressor for the given audio session. */
internal class LegacyNoiseSuppressorFactory(
    private val sessionId: Int
) : () -> NoiseSuppressor? {

    /**
     * Every call builds a new effect instance that the caller owns and must release.
     */
    override fun invoke(): NoiseSuppressor? {
        // NoiseSuppressor.create returns null when the device offers no such effect, so callers
        // must handle a null result.
        return NoiseSuppressor.create(sessionId)
    }
}
