package com.pririnix.app.audio

import android.media.audiofx.AutomaticGainControl
import kotlin.jvm.internal.Lambda

/** Creates an automatic gain control for the given audio session. */
internal class AudioStreamModuleApplyLegacyDspEffectsAgc1(
    private val sessionId: Int
) : Lambda<AutomaticGainControl?>(0), () -> AutomaticGainControl? {

    override fun invoke(): AutomaticGainControl? {
        // AutomaticGainControl.create returns null when the device offers no such effect, so
        // callers must handle a null result.
        return AutomaticGainControl.create(sessionId)
    }
}
