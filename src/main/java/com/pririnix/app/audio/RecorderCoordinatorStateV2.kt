/*
 * Holds an immutable snapshot of a recorder coordinator's state: its lifecycle phase, its leases,
 * pending open, close and stop requests, sequence counters, the effect queue and any failure.
 * Three derived checks are layered, since baseSafetyGatesOpen feeds capturePermitted, which in
 * turn feeds acceptsFrameInput. With the defaults, permissionGranted and foregroundIntent are
 * false, so a fresh state permits no capture until copies set those fields.
 */
package com.pririnix.app.audio

/**
 * Being a data class, it changes only through copy, and equality compares every field, including
 * pendingEffects.
 */
data class RecorderCoordinatorStateV2(
    val coordinatorId: String,
    val phase: RecorderPhaseV2 = RecorderPhaseV2.STOPPED,
    val intent: CaptureIntentV2 = CaptureIntentV2.NONE,
    val ownerLease: RecorderOwnerLeaseV2? = null,
    val hostAlive: Boolean = true,
    val foregroundIntent: Boolean = false,
    val screenOn: Boolean = true,
    val permissionGranted: Boolean = false,
    val sessionArmed: Boolean = false,
    val safetyArmed: Boolean = false,
    val sessionEpoch: Long = 0L,
    val generation: Long = 0L,
    val desiredSource: Int = 0,
    val physicalPhase: RecorderPhysicalPhaseV2 = RecorderPhysicalPhaseV2.NONE,
    val openRequest: RecorderOpenRequestV2? = null,
    val cancelledOpenRelease: CancelledOpenReleaseRequestV2? = null,
    val cancelledOpenReleaseStarted: Boolean = false,
    val recorderId: Long? = null,
    val recorderTelemetry: RecorderOpenTelemetryV2? = null,
    val closeRequest: RecorderCloseRequestV2? = null,
    val readGeneration: Long = 0L,
    val readerLease: RecorderReaderLeaseV2? = null,
    val readerPhase: ReaderPhysicalPhaseV2 = ReaderPhysicalPhaseV2.NONE,
    val readerStopReason: ReaderStopReasonV2? = null,
    val readerTerminalObserved: Boolean = false,
    val drainContext: RecorderDrainContextV2? = null,
    val stopOperation: RecorderStopOperationV2? = null,
    val stopOperationStarted: Boolean = false,
    val lastStopManifest: RecorderStopManifestV2? = null,
    val playbackLease: PlaybackCaptureLeaseV2? = null,
    val lastOwnerLeaseSequence: Long = 0L,
    val lastPlaybackLeaseSequence: Long = 0L,
    val openRequestSequence: Long = 0L,
    val closeRequestSequence: Long = 0L,
    val cancelledOpenReleaseSequence: Long = 0L,
    val stopOperationSequence: Long = 0L,
    val effectSequence: Long = 0L,
    val frameSequence: Long = 0L,
    val pendingEffects: List<RecorderEffectEnvelopeV2> = emptyList(),
    val activeEffectClaim: RecorderEffectEnvelopeV2? = null,
    val executingEffect: RecorderExecutingEffectV2? = null,
    val failure: RecorderFailureV2? = null,
) {
    // True only when all four host conditions hold, so any single one turning false, such as the
    // screen going off, closes every gate built on it.
    val baseSafetyGatesOpen: Boolean
        get() = hostAlive && foregroundIntent && screenOn && permissionGranted

    // A null playbackLease makes the comparison null != true, which is true, so capture is blocked
    // only by an existing lease that reports excludesCapture as true.
    val capturePermitted: Boolean
        get() = baseSafetyGatesOpen &&
            sessionArmed &&
            safetyArmed &&
            playbackLease?.excludesCapture != true

    // The reader must match the current generation: with generation 3, a lease at
    // commandGeneration 2 fails, and a null readerLease yields null, which also fails. Any
    // stopOperation in progress blocks input as well.
    val acceptsFrameInput: Boolean
        get() = phase == RecorderPhaseV2.ACTIVE &&
            capturePermitted &&
            ownerLease != null &&
            readerPhase == ReaderPhysicalPhaseV2.READING &&
            readerLease?.commandGeneration == generation &&
            stopOperation == null
}
