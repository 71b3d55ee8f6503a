/*
 * Holds one observed value as a boolean, a Long, or a pattern-checked string.
 */
package com.pririnix.app.audio

sealed class VoiceAudioObservedValueV2 {
    data class Flag(val value: Boolean) : VoiceAudioObservedValueV2()
    data class Integer(val value: Long) : VoiceAudioObservedValueV2()
    data class Text(val value: String) : VoiceAudioObservedValueV2() {
        /**
         * Empty strings and spaces throw. Commas are allowed here, unlike in tokens.
         */
        init { require(value.matches(Regex("[A-Za-z0-9_.,:-]{1,256}"))) }
    }
}
