package com.pririnix.app.audio

import android.media.audiofx.NoiseSuppressor
import kotlin.jvm.internal.Lambda

/** Creates a noise suppressor for the given audio session. */
internal class AudioStreamModuleApplyLegacyDspEffectsNs1(
    private val sessionId: Int
) : Lambda<NoiseSuppressor?>(0), () -> NoiseSuppressor? {

    override fun invoke(): NoiseSuppressor? {
        // NoiseSuppressor.create returns null when the device offers no such effect, so callers
        // must handle a null result.
        return NoiseSuppressor.create(sessionId)
    }
}
