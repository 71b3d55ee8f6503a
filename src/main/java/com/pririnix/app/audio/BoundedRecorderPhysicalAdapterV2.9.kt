package com.pririnix.app.audio

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class BoundedRecorderPhysicalAdapterV2(
    private val callbacks: RecorderPhysicalAdapterCallbacksV2,
    private val maxStopWaitMs: Long,
    private val clock: RecorderWallClockV2 = SystemRecorderWallClockV2,
) : RecorderPhysicalEffectAdapterV2 {
    private val physicalLock = Any()
    private var resource: Resource? = null
    private var reader: Reader? = null

    // Releases the resource opened for a cancelled request, but only while no reader has taken it over.
    private fun resolveCancelledOpen(
        request: CancelledOpenReleaseRequestV2,
        permit: RecorderEffectPermitV2,
        deadlineAtMs: Long,
    ): RecorderEffectRunResultV2 {
        val resource = synchronized(physicalLock) {
            this.resource?.takeIf { it.request == request.openRequest && reader == null }
        }
        // The permit is committed after the lookup but before any release work, so a revoked
        // permit leaves the resource untouched.
        if (!permit.tryCommit()) {
            return RecorderEffectRunResultV2.failed("cancelled-open permit revoked")
        }
        // Nothing to release, either because no resource matches this request or because a reader
        // owns it; the release is still reported as done.
        if (resource == null) {
            callbacks.dispatch(RecorderCommandV2.CancelledOpenReleased(request, true))
            return RecorderEffectRunResultV2.STARTED
        }
        resource.releaseControl.request(resource.device, callbacks)
        if (!resource.releaseControl.awaitConfirmed(
                minOf(maxStopWaitMs, maxOf(0L, deadlineAtMs - clock.nowMs()))
            )
        ) {
            return RecorderEffectRunResultV2.timedOut("cancelled open release exceeded bounded deadline")
        }
        // The PCM worker gets at most 500 ms, or less if the overall deadline is closer, even when
        // maxStopWaitMs is larger.
        if (!resource.processing.closeAndJoin(minOf(500L, maxOf(0L, deadlineAtMs - clock.nowMs())))) {
            return RecorderEffectRunResultV2.timedOut("cancelled open PCM worker close exceeded deadline")
        }
        synchronized(physicalLock) {
            // Clears the field only if it still holds this same resource, so a resource opened
            // while the release was running is left in place.
            if (this.resource === resource) {
                this.resource = null
            }
        }
        callbacks.dispatch(RecorderCommandV2.CancelledOpenReleased(request, true))
        return RecorderEffectRunResultV2.STARTED
    }

    private fun signal(
        effect: RecorderEffectV2.CaptureLeaseSignal,
        permit: RecorderEffectPermitV2,
    ): RecorderEffectRunResultV2 {
        if (!permit.tryCommit()) {
            return RecorderEffectRunResultV2.failed("capture signal permit revoked")
        }
        return try {
            callbacks.captureLeaseChanged(effect)
            RecorderEffectRunResultV2.COMPLETED
        } catch (e: Throwable) {
            // A callback failure is reported as a timeout rather than thrown back to the caller.
            RecorderEffectRunResultV2.timedOut(e.message ?: "capture signal failed")
        }
    }

    private data class Resource(
        val recorderId: Long,
        val request: RecorderOpenRequestV2,
        val device: RecorderDeviceV2,
        val buffer: RecorderCaptureBufferV2,
        val boundary: RecorderCaptureBoundaryV2,
        val sourcePlanEntry: RecorderSourcePlanEntryV2,
        val sourcePlanIndex: Int,
        val sourceAttemptOrdinal: Int,
        val telemetry: TelemetryState,
        val processing: AudioProcessingQueue,
        val startControl: PhysicalStartControl = PhysicalStartControl(),
        val stopControl: PhysicalStopControl = PhysicalStopControl(),
        val releaseControl: PhysicalReleaseControl = PhysicalReleaseControl(),
        val stopFinalizerStarted: AtomicBoolean = AtomicBoolean(false),
    ) {
        fun snapshot(): RecorderRuntimeTelemetryV2 =
            telemetry.snapshot(processing.stats())
    }

    private class Reader(
        val lease: RecorderReaderLeaseV2,
        val resource: Resource,
        startedAtMs: Long,
    ) {
        @Volatile
        var thread: Thread? = null
        val revoked = AtomicBoolean(false)
        val recovering = AtomicBoolean(false)
        val sourceHealthRotating = AtomicBoolean(false)
        val processingFailureReported = AtomicBoolean(false)
        val clientSilencedObservationFailureReported = AtomicBoolean(false)
        val routeObservationFailureReported = AtomicBoolean(false)
        /**
         * Starts at the reader's start time, so the time since the last positive read is measured
         * from start until data arrives.
         */
        val lastPositiveReadAtMs = AtomicLong(startedAtMs)
        val consecutivePremarkZeroMs = AtomicLong(0L)
        val premarkObservedMs = AtomicLong(0L)
        val premarkUniqueFingerprints = LongArray(8)
        var premarkUniqueFingerprintCount = 0

        /**
         * Synchronized with observePremarkFingerprint so a reset cannot interleave with a
         * fingerprint being added.
         */
        @Synchronized
        fun resetPremarkProbe() {
            consecutivePremarkZeroMs.set(0L)
            premarkObservedMs.set(0L)
            premarkUniqueFingerprintCount = 0
            premarkUniqueFingerprints.fill(0L)
        }

        @Synchronized
        fun observePremarkFingerprint(fingerprint: Long): Int {
            // Records at most eight distinct fingerprints; once the array is full, new ones are
            // not counted, so the result never exceeds eight.
            if (!(0 until premarkUniqueFingerprintCount).any { premarkUniqueFingerprints[it] == fingerprint }) {
                if (premarkUniqueFingerprintCount < premarkUniqueFingerprints.size) {
                    premarkUniqueFingerprints[premarkUniqueFingerprintCount] = fingerprint
                    premarkUniqueFingerprintCount++
                }
            }
            return premarkUniqueFingerprintCount
        }
    }
}
