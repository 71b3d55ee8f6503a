/*
 * Names capture effect presets; parse matches a name ignoring case and returns null when none
 * match.
 */
package com.pririnix.app.audio

enum class LegacyCaptureDspProfileV1 {
    PLATFORM_DEFAULT,
    OPTIONAL_EFFECTS_OFF,
    SPEECH_AEC_NS,
    SPEECH_AEC_NS_AGC;

    companion object {
        fun parse(value: String?): LegacyCaptureDspProfileV1? = entries.firstOrNull {
            it.name.equals(value, ignoreCase = true)
        }
    }
}
