package com.pririnix.app.audio

import android.media.audiofx.AutomaticGainControl

/** Creates an automatic gain control for the given audio session. */
internal class LegacyAutomaticGainControlFactory(
    private val sessionId: Int
) : () -> AutomaticGainControl? {

    /**
     * Every call builds a new effect instance that the caller owns and must release.
     */
    override fun invoke(): AutomaticGainControl? {
        // AutomaticGainControl.create returns null when the device offers no such effect, so
        // callers must handle a null result.
        return AutomaticGainControl.create(sessionId)
    }
}
