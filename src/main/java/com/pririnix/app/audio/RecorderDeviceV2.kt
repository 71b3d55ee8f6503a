package com.pririnix.app.audio

/**
 * Narrow bridge to Android `AudioRecord`.
 *
 * Implementations must wrap Android calls and return observed values, not Android guesses.
 */
interface RecorderDeviceV2 {
  val initializationState: Int
  val recordingState: Int
  val sampleRateHz: Int
  val minBufferSizeBytes: Int
  val bufferSizeBytes: Int
  val audioSessionId: Int
  val actualSource: Int
  val route: String?
  val routeDeviceType: String?

  fun start()
  fun read(target: ByteArray, offset: Int, length: Int): Int
  fun stop()
  fun release()

  /** Observed-only Android hook; null means no API-backed value is available. */
  fun clientSilenced(): Boolean?

  /** A record routed to no device reports its route and type as UNREPORTED. */
  fun routeObservation(): RecorderObservationV2<RecorderRouteObservationValueV2> =
    try {
      RecorderObservationV2.Observed(RecorderRouteObservationValueV2(route ?: "UNREPORTED", routeDeviceType ?: "UNREPORTED"))
    } catch (t: Throwable) {
      RecorderObservationV2.failed("AudioRecord.getRoutedDevice", t)
    }

  fun clientSilencedObservation(): RecorderObservationV2<Boolean> =
    try {
      val value = clientSilenced()
      // A null from clientSilenced means no public API value exists, so it is reported as
      // unsupported, not as false.
      if (value != null) RecorderObservationV2.Observed(value) else RecorderObservationV2.Unsupported(
        "AudioRecordingConfiguration.isClientSilenced",
        "PUBLIC_API_UNAVAILABLE",
      )
    } catch (t: Throwable) {
      // Exceptions from clientSilenced are recorded as a failed observation, kept apart from the
      // unsupported case.
      RecorderObservationV2.failed("AudioRecordingConfiguration.isClientSilenced", t)
    }
}
