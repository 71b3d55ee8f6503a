package com.pririnix.app.audio

import android.media.audiofx.AcousticEchoCanceler

/** Creates an echo canceler for the given audio session. */
internal class LegacyEchoCancelerFactory(
    private val sessionId: Int
) : () -> AcousticEchoCanceler? {

    /**
     * Every call builds a new effect instance that the caller owns and must release.
     */
    override fun invoke(): AcousticEchoCanceler? {
        // AcousticEchoCanceler.create returns null when the device offers no such effect, so
        // callers must handle a null result.
        return AcousticEchoCanceler.create(sessionId)
    }
}
