package com.pririnix.app.audio

import android.media.audiofx.AcousticEchoCanceler
import kotlin.jvm.internal.Lambda

/** Creates an echo canceler for the given audio session. */
internal class AudioStreamModuleApplyLegacyDspEffectsAec1(
    private val sessionId: Int
) : Lambda<AcousticEchoCanceler?>(0), () -> AcousticEchoCanceler? {

    override fun invoke(): AcousticEchoCanceler? {
        // AcousticEchoCanceler.create returns null when the device offers no such effect, so
        // callers must handle a null result.
        return AcousticEchoCanceler.create(sessionId)
    }
}
