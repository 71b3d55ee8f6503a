/*
 * Represents the outcome of reading one platform quantity as one of four variants: an observed
 * value with a monotonic timestamp, or an unsupported, not-reached or failed record. Each
 * non-observed variant checks its arguments against a token pattern and fixed code sets, so a bad
 * value throws IllegalArgumentException at construction. The companion builds these variants, and
 * failed maps a caught exception to an allowed code pair.
 */
package com.pririnix.app.audio

import android.os.SystemClock
import java.io.IOException

/**
 * Observation envelope for an optional platform quantity: either an observed value,
 * or the reason it is unsupported, was not reached, or failed to be observed.
 */
sealed class VoiceAudioObservationV2 {
    abstract val state: String

    data class Observed(
        val value: VoiceAudioObservedValueV2,
        val observedAtMonotonicMs: Long = SystemClock.elapsedRealtime()
    ) : VoiceAudioObservationV2() {
        /**
         * elapsedRealtime never returns a negative value, so this check can only fail when a time
         * is passed in explicitly.
         */
        init { require(observedAtMonotonicMs >= 0) }
        override val state: String = "OBSERVED"
    }

    data class Unsupported(
        val api: String,
        val reason: String
    ) : VoiceAudioObservationV2() {
        init {
            // For example, "AudioManager.getDevices" passes, but an empty string or one containing
            // a space throws.
            validateToken(api, 120)
            require(reason in UNSUPPORTED_REASONS)
        }

        override val state: String = "UNSUPPORTED"
    }

    data class NotReached(
        val prerequisiteStage: String,
        val reason: String
    ) : VoiceAudioObservationV2() {
        init {
            // Stage names use the same characters as api, but with a shorter 80-character limit.
            validateToken(prerequisiteStage, 80)
            require(reason in NOT_REACHED_REASONS)
        }

        override val state: String = "NOT_REACHED"
    }

    data class ObservationFailed(
        val api: String,
        val errorClass: String,
        val resultCode: String
    ) : VoiceAudioObservationV2() {
        init {
            validateToken(api, 120)
            // The two codes are checked separately, so any allowed class can be paired with any
            // allowed result code, not only the pairs that failed produces.
            require(errorClass in FAILURE_CLASSES && resultCode in RESULT_CODES)
        }

        override val state: String = "OBSERVATION_FAILED"
    }

    companion object {
        /**
         * When atMs is omitted, the timestamp is the time of this call. text also inherits Text's
         * pattern check.
         */
        fun flag(
            value: Boolean,
            atMs: Long = SystemClock.elapsedRealtime()
        ) = Observed(VoiceAudioObservedValueV2.Flag(value), atMs)

        fun integer(
            value: Long,
            atMs: Long = SystemClock.elapsedRealtime()
        ) = Observed(VoiceAudioObservedValueV2.Integer(value), atMs)

        fun text(
            value: String,
            atMs: Long = SystemClock.elapsedRealtime()
        ) = Observed(VoiceAudioObservedValueV2.Text(value), atMs)

        /**
         * Subclasses take their parent's branch, so NumberFormatException maps to
         * ILLEGAL_ARGUMENT. Any other throwable gets UNKNOWN_ALLOWLISTED for both codes.
         */
        fun failed(api: String, failure: Throwable) = when (failure) {
            is SecurityException -> ObservationFailed(api, "SECURITY_EXCEPTION", "SECURITY_DENIED")
            is IllegalStateException -> ObservationFailed(api, "ILLEGAL_STATE", "INVALID_OPERATION")
            is IllegalArgumentException -> ObservationFailed(api, "ILLEGAL_ARGUMENT", "INVALID_ARGUMENT")
            is IOException -> ObservationFailed(api, "QUERY_FAILED", "IO_ERROR")
            else -> ObservationFailed(api, "UNKNOWN_ALLOWLISTED", "UNKNOWN_ALLOWLISTED")
        }

        private fun validateToken(value: String, max: Int) {
            // The whole string must fit the pattern. The regex is compiled again on every call.
            require(value.length in 1..max && value.matches(Regex("[A-Za-z0-9_.:-]+")))
        }

        /**
         * Codes that failed never produces, such as TIMEOUT, arise only when callers construct
         * ObservationFailed directly.
         */
        private val FAILURE_CLASSES = setOf(
            "SECURITY_EXCEPTION", "ILLEGAL_STATE", "ILLEGAL_ARGUMENT", "REMOTE_ERROR",
            "API_ERROR_RESULT", "CALLBACK_REGISTRATION_FAILED", "CALLBACK_UNREGISTER_FAILED",
            "QUERY_FAILED", "TIMEOUT", "UNKNOWN_ALLOWLISTED"
        )
        private val RESULT_CODES = setOf(
            "SECURITY_DENIED", "INVALID_OPERATION", "DEAD_OBJECT", "ERROR_RESULT", "INVALID_ARGUMENT",
            "CALLBACK_ERROR", "TIMEOUT", "IO_ERROR", "UNKNOWN_ALLOWLISTED"
        )
        private val UNSUPPORTED_REASONS = setOf(
            "API_LEVEL", "PLATFORM_API_ABSENT",
            "CAPABILITY_DISABLED", "PUBLIC_API_UNAVAILABLE", "PLATFORM_VALUE_UNREPORTED", "PHYSICAL_ACOUSTIC_BOUNDARY_UNKNOWABLE"
        )
        private val NOT_REACHED_REASONS = setOf(
            "PREREQUISITE_FAILED", "FLOW_TERMINATED", "POLICY_DISABLED", "SURFACE_NOT_APPLICABLE",
            "NO_ACTIVE_RESOURCE", "NO_MATCHING_CONFIGURATION", "NO_ROUTE_SELECTED", "NO_AUDIO_FRAMES",
            "OUTPUT_MODE_NOT_AUDIO", "NO_SEQUENCE_GAP"
        )
    }
}
