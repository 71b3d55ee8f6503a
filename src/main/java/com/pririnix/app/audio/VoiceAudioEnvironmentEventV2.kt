/*
 * Holds one named audio environment event with a main observation and keyed detail observations.
 * Names are checked on construction, and the typed getters return null rather than throwing when
 * the type does not match.
 */
package com.pririnix.app.audio

data class VoiceAudioEnvironmentEventV2(
    val event: String,
    val observation: VoiceAudioObservationV2,
    val details: Map<String, VoiceAudioObservationV2> = emptyMap(),
) {
    init {
        // Event names must be 1 to 80 lowercase letters, digits or underscores. For example,
        // route_changed passes, while Route fails with IllegalArgumentException.
        require(Regex("[a-z0-9_]{1,80}").matches(event))
        details.keys.forEach {
            // Detail keys must start with a letter, use only ASCII letters and digits, and be 1 to
            // 64 characters long, so underscores are rejected.
            require(Regex("[A-Za-z][A-Za-z0-9]{0,63}").matches(it))
        }
    }

    /**
     * Returns null unless the observation is Observed and holds a Flag; a Text value also yields
     * null.
     */
    fun observedFlag(): Boolean? =
        (observation as? VoiceAudioObservationV2.Observed)?.value
            ?.let { it as? VoiceAudioObservedValueV2.Flag }
            ?.value

    fun observedText(): String? =
        (observation as? VoiceAudioObservationV2.Observed)?.value
            ?.let { it as? VoiceAudioObservedValueV2.Text }
            ?.value

    fun detailFlag(key: String): Boolean? =
        (details[key] as? VoiceAudioObservationV2.Observed)?.value
            ?.let { it as? VoiceAudioObservedValueV2.Flag }
            ?.value

    fun detailText(key: String): String? =
        (details[key] as? VoiceAudioObservationV2.Observed)?.value
            ?.let { it as? VoiceAudioObservedValueV2.Text }
            ?.value
}
