/*
 * Lists capture source choices, ADAPTIVE among them; parse returns the entry whose name equals the
 * input ignoring case, else null.
 */
package com.pririnix.app.audio

enum class LegacyCaptureSourceProfileV1 {
    ADAPTIVE,
    REMOTE_DEFAULT,
    VOICE_COMMUNICATION,
    VOICE_RECOGNITION,
    MIC,
    UNPROCESSED;

    companion object {
        fun parse(value: String?): LegacyCaptureSourceProfileV1? = entries.firstOrNull {
            it.name.equals(value, ignoreCase = true)
        }
    }
}
