package com.pririnix.app.audio

/**
 * Recorder facts and observation states captured when the recorder is opened.
 */
data class RecorderOpenTelemetryV2(
    val actualSource: Int,
    val route: String,
    val audioSessionId: Int,
    val sampleRateHz: Int,
    val minBufferSizeBytes: Int,
    val bufferSizeBytes: Int,
    val initializationState: Int,
    val recordingState: Int,
    /** Bounded enum string. Defaults to UNKNOWN. */
    val routeDeviceType: String = "UNKNOWN",
    /** Defaults to [actualSource]. */
    val selectedRequestedSource: Int = actualSource,
    val appliedGain1000: Int = 1000,
    val channelCount: Int = 1,
    val frameBytes: Int = 2,
    val encoding: String = "pcm_s16le",
    val readChunkMs: Int = 100,
    val clientSilencedObservationState: String = "NOT_REACHED",
    val clientSilencedObservationApi: String? = null,
    val clientSilencedObservationReason: String? = "RECORDER_OPEN",
    val clientSilencedObservationErrorClass: String? = null,
    val clientSilencedObservationResultCode: String? = null,
    val clientSilencedObservedAtMonotonicMs: Long? = null,
    val routeObservationState: String = "NOT_REACHED",
    val routeObservationApi: String? = null,
    val routeObservationReason: String? = "RECORDER_OPEN",
    val routeObservationErrorClass: String? = null,
    val routeObservationResultCode: String? = null,
    val routeObservedAtMonotonicMs: Long? = null,
    val sourcePlanIndex: Int = 0,
    val sourceAttemptOrdinal: Int = 1,
    val appliedMinVoicedMs: Long = RecorderCaptureBufferV2.DEFAULT_MIN_VOICED_MS,
)
