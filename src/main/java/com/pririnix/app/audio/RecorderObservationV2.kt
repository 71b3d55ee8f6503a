/*
 * Models the result of probing one recorder API as one of four cases: a value that was seen, a
 * stage not reached because a prerequisite was missing, an API that is not supported, or a probe
 * that threw. Each case carries a fixed state string for reporting. The companion's failed factory
 * turns a caught throwable into a coded failure.
 */
package com.pririnix.app.audio

sealed class RecorderObservationV2<out T> {
    abstract val state: String

    /**
     * The default timestamp comes from System.nanoTime in milliseconds, so it can only be compared
     * with other values from the same monotonic clock, not with wall-clock time.
     */
    data class Observed<T>(
        val value: T,
        val observedAtMonotonicMs: Long = System.nanoTime() / 1_000_000L
    ) : RecorderObservationV2<T>() {
        override val state: String = "OBSERVED"
    }

    data class NotReached(
        val prerequisiteStageId: String,
        val reason: String
    ) : RecorderObservationV2<Nothing>() {
        override val state: String = "NOT_REACHED"
    }

    data class Unsupported(
        val api: String,
        val reason: String
    ) : RecorderObservationV2<Nothing>() {
        override val state: String = "UNSUPPORTED"
    }

    data class ObservationFailed(
        val api: String,
        val errorClass: String,
        val resultCode: String
    ) : RecorderObservationV2<Nothing>() {
        override val state: String = "OBSERVATION_FAILED"
    }

    companion object {
        /**
         * The three named exception types do not overlap, so branch order does not change the
         * result; subclasses such as NumberFormatException fall into the IllegalArgumentException
         * branch, and any other throwable gets the UNKNOWN_ALLOWLISTED codes. The throwable's
         * message is not kept.
         */
        fun failed(api: String, failure: Throwable): ObservationFailed = when (failure) {
            is SecurityException -> ObservationFailed(
                api = api,
                errorClass = "SECURITY_EXCEPTION",
                resultCode = "SECURITY_DENIED"
            )
            is IllegalStateException -> ObservationFailed(
                api = api,
                errorClass = "ILLEGAL_STATE",
                resultCode = "INVALID_OPERATION"
            )
            is IllegalArgumentException -> ObservationFailed(
                api = api,
                errorClass = "ILLEGAL_ARGUMENT",
                resultCode = "ERROR_RESULT"
            )
            else -> ObservationFailed(
                api = api,
                errorClass = "UNKNOWN_ALLOWLISTED",
                resultCode = "UNKNOWN_ALLOWLISTED"
            )
        }
    }
}
