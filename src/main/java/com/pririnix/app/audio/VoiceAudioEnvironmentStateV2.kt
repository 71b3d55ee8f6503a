package com.pririnix.app.audio

import android.os.SystemClock

/**
 * Stores keyed readings of the audio environment and counts listener callbacks, with all state
 * guarded by one lock while the listener itself runs outside it.
 */
class VoiceAudioEnvironmentStateV2(
    private val listener: (VoiceAudioEnvironmentEventV2) -> Unit,
    internal val monotonicClockMs: () -> Long = { SystemClock.elapsedRealtime() }
) {
    private val lock = Any()
    // A repeated key replaces the earlier observation, so the map holds only the latest reading
    // per key.
    private val observations = linkedMapOf<String, VoiceAudioObservationV2>()
    private var callbackAttempted = 0L
    private var callbackDelivered = 0L
    private var callbackRejected = 0L
    // Incremented only alongside callbackAttempted, so the two counters always hold equal values.
    private var callbackSequence = 0L
    // Null until the first emit, then the clock reading from the latest attempt, taken before the
    // listener runs.
    private var lastCallbackAtMonotonicMs: Long? = null
    private var observerThreadClosed = false

    // Keys must be lowerCamelCase identifiers of 2 to 80 characters.
    fun set(key: String, observation: VoiceAudioObservationV2) {
        // The first character must be a lowercase letter, followed by 1 to 79 letters or digits;
        // "ab" passes while "a", "Ab" and "a_b" throw IllegalArgumentException.
        require(key.matches(Regex("[a-z][A-Za-z0-9]{1,79}")))
        synchronized(lock) { observations[key] = observation }
    }

    fun observeFlag(
        key: String,
        api: String,
        query: () -> Boolean
    ): VoiceAudioObservationV2 =
        observe(key, api) { VoiceAudioObservationV2.flag(query(), monotonicClockMs()) }

    fun observeInteger(
        key: String,
        api: String,
        query: () -> Long
    ): VoiceAudioObservationV2 =
        observe(key, api) { VoiceAudioObservationV2.integer(query(), monotonicClockMs()) }

    fun observeText(
        key: String,
        api: String,
        query: () -> String
    ): VoiceAudioObservationV2 =
        observe(key, api) { VoiceAudioObservationV2.text(query(), monotonicClockMs()) }

    private fun observe(
        key: String,
        api: String,
        query: () -> VoiceAudioObservationV2
    ): VoiceAudioObservationV2 {
        // An exception from the query or the clock becomes a failed observation tagged with api,
        // so a failing query never escapes this call.
        val observation = runCatching(query).getOrElse { VoiceAudioObservationV2.failed(api, it) }
        set(key, observation)
        if (observation is VoiceAudioObservationV2.ObservationFailed) {
            // The failure is stored before the listener sees it, and the details carry the failing
            // key as a text observation.
            emit(
                "observation_failed",
                observation,
                mapOf("observationKey" to VoiceAudioObservationV2.text(key, monotonicClockMs()))
            )
        }
        return observation
    }

    fun emit(
        event: String,
        observation: VoiceAudioObservationV2,
        details: Map<String, VoiceAudioObservationV2> = emptyMap()
    ) {
        // Counting happens before delivery, so once emit returns, attempted equals delivered plus
        // rejected.
        synchronized(lock) {
            callbackAttempted++
            callbackSequence++
            lastCallbackAtMonotonicMs = monotonicClockMs()
        }
        runCatching {
            listener(VoiceAudioEnvironmentEventV2(event, observation, details))
        }.onSuccess {
            synchronized(lock) { callbackDelivered++ }
        }.onFailure { failure ->
            // A throwing listener is counted and recorded as an observation instead of propagating.
            synchronized(lock) {
                callbackRejected++
                observations["environmentListenerDelivery"] =
                    VoiceAudioObservationV2.failed("VoiceAudioEnvironment.listener", failure)
            }
        }
    }

    fun markObserverThreadClosed(closed: Boolean) {
        // The flag is only stored here and is exposed through snapshot.
        synchronized(lock) { observerThreadClosed = closed }
    }

    fun snapshot(): VoiceAudioEnvironmentSnapshotV2 =
        synchronized(lock) {
            VoiceAudioEnvironmentSnapshotV2(
                observations = observations.toSortedMap(),
                callbackAttempted = callbackAttempted,
                callbackDelivered = callbackDelivered,
                callbackRejected = callbackRejected,
                callbackSequence = callbackSequence,
                lastCallbackAtMonotonicMs = lastCallbackAtMonotonicMs,
                observerThreadClosed = observerThreadClosed
            )
        }
}
