/*
 * Captures keyed observations together with callback counters and the observer thread's closed
 * state, and offers both strict and lenient lookups.
 */
package com.pririnix.app.audio

data class VoiceAudioEnvironmentSnapshotV2(
    val observations: Map<String, VoiceAudioObservationV2>,
    val callbackAttempted: Long,
    val callbackDelivered: Long,
    val callbackRejected: Long,
    val callbackSequence: Long,
    val lastCallbackAtMonotonicMs: Long?,
    val observerThreadClosed: Boolean,
) {
    /**
     * Throws NoSuchElementException for an unknown key, whereas observedFlag and observedText
     * return null.
     */
    fun observation(key: String): VoiceAudioObservationV2 = observations.getValue(key)
    /**
     * Returns null when the key is missing, is not Observed, or holds a value that is not a Flag.
     */
    fun observedFlag(key: String): Boolean? =
        (observations[key] as? VoiceAudioObservationV2.Observed)?.value
            ?.let { it as? VoiceAudioObservedValueV2.Flag }
            ?.value

    fun observedText(key: String): String? =
        (observations[key] as? VoiceAudioObservationV2.Observed)?.value
            ?.let { it as? VoiceAudioObservedValueV2.Text }
            ?.value
}
