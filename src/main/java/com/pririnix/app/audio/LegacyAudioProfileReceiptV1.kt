package com.pririnix.app.audio

/** Immutable v1 audio profile receipt. */
data class LegacyAudioProfileReceiptV1(
    val captureSource: LegacyCaptureSourceProfileV1,
    val captureIo: LegacyCaptureIoProfileV1,
    val captureDsp: LegacyCaptureDspProfileV1,
    val captureRoute: LegacyCaptureRouteProfileV1,
    val captureRecovery: LegacyCaptureRecoveryProfileV1,
    val playback: LegacyPlaybackProfileV1,
)
