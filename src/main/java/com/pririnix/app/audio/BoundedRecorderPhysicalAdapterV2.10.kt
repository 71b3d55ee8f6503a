package com.pririnix.app.audio

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class BoundedRecorderPhysicalAdapterV2 : RecorderPhysicalEffectAdapterV2 {
    private val format: RecorderAudioFormatV2
    private val nativeCaptureGeneration: Long
    private val calibrationSourceKey: String
    private val readChunkMs: Int

    private data class PendingTurnMark(val request: RecorderTurnMarkRequestV2, val deadlineAtMs: Long, val probeStartMonitorSeq: Long)

    private class AudioProcessingQueue(
        frameCapacityBytes: Int,
        capacity: Int = 32,
    ) {
        init {
            require(frameCapacityBytes > 0)
            require(capacity > 0)
        }

        private val queue = LinkedBlockingQueue<Runnable>(capacity)
        /**
         * One frame more than the task queue can hold, so with capacity 32 there are 33 frames.
         * That lets a caller hold a frame while all 32 queued tasks hold theirs.
         */
        private val freeFrames = ArrayBlockingQueue<ByteArray>(capacity + 1).apply {
            repeat(capacity + 1) { add(ByteArray(frameCapacityBytes)) }
        }
        private val closed = AtomicBoolean(false)
        private val frameOffers = AtomicLong(0L)
        private val frameCompletions = AtomicLong(0L)
        private val frameRejections = AtomicLong(0L)
        private val queueHighWater = AtomicInteger(0)
        private val worker = Thread(::runLoop, "pririnix-recorder-v2-pcm-worker").apply {
            isDaemon = true
            start()
        }

        fun submit(action: () -> Unit): Boolean {
            if (closed.get()) return false
            val accepted = queue.offer(Runnable(action))
            if (accepted) observeHighWater()
            return accepted
        }

        /**
         * Returns null when closed or when all frames are in flight; callers record starvation
         * themselves.
         */
        fun acquireFrame(): ByteArray? =
            if (closed.get()) null else freeFrames.poll()

        fun recordFramePoolStarvation() {
            frameRejections.incrementAndGet()
        }

        fun releaseUnsubmittedFrame(frame: ByteArray) {
            // Every frame comes from this pool and the pool never holds more than capacity + 1, so
            // an offer that fails means a frame was returned twice.
            check(freeFrames.offer(frame)) { "PCM frame pool overflow" }
        }

        fun submitFrame(frame: ByteArray, action: (ByteArray) -> Unit): Boolean {
            if (closed.get()) {
                frameRejections.incrementAndGet()
                releaseUnsubmittedFrame(frame)
                return false
            }
            val task = Runnable {
                // The completion is counted and the frame returned to the pool
                // even when the action throws.
                try {
                    action(frame)
                } catch (error: Throwable) {
                    // The frame goes back before the error is rethrown, so a failing action does
                    // not shrink the pool; the worker then swallows the error.
                    frameCompletions.incrementAndGet()
                    check(freeFrames.offer(frame)) { "PCM frame pool overflow" }
                    throw error
                }
                frameCompletions.incrementAndGet()
                check(freeFrames.offer(frame)) { "PCM frame pool overflow" }
            }
            // A rejected offer counts as a rejection and gives the frame back, so on a full queue
            // the frame is neither lost nor counted as offered.
            val accepted = queue.offer(task)
            if (accepted) {
                frameOffers.incrementAndGet()
                observeHighWater()
            } else {
                frameRejections.incrementAndGet()
                releaseUnsubmittedFrame(frame)
            }
            return accepted
        }

        /**
         * Returns null when closed, when the queue is full, when cancelled before commit, or when
         * the waiting thread is interrupted. Worker failures are rethrown as
         * IllegalStateException.
         */
        fun <T> call(timeoutMs: Long, action: (() -> Boolean) -> T): T? {
            if (closed.get()) return null
            val permit = OrderedCallPermit()
            val task = FutureTask<T> { action(permit::tryCommit) }
            // Returns null when the queue is full, so a boundary call never waits for room and the
            // action never runs.
            if (!queue.offer(task)) return null
            return try {
                task.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                // A successful cancel means the action had not yet called tryCommit, so
                // interrupting it is allowed. If cancel fails, the action already committed and
                // must not be abandoned halfway.
                if (permit.cancel()) {
                    task.cancel(true)
                    null
                } else {
                    // The action has already committed; give it a short,
                    // bounded grace period to finish.
                    try {
                        // A committed action gets at most 250 ms more; total wait is then
                        // timeoutMs + 250, for example 1000 + 250 = 1250 ms.
                        task.get(250L, TimeUnit.MILLISECONDS)
                    } catch (timeout: TimeoutException) {
                        throw IllegalStateException(
                            "committed PCM boundary exceeded hard deadline",
                            timeout,
                        )
                    }
                }
            } catch (error: ExecutionException) {
                throw IllegalStateException(
                    "PCM boundary worker failed",
                    error.cause ?: error,
                )
            } catch (_: InterruptedException) {
                // The interrupt flag is restored and null is returned; the queued task may still
                // run later.
                Thread.currentThread().interrupt()
                null
            }
        }

        fun drain(timeoutMs: Long): Boolean {
            val done = CountDownLatch(1)
            // The latch task goes behind everything already queued, so when it runs, all earlier
            // tasks have run. Returns false when the queue is full or closed.
            if (!submit { done.countDown() }) return false
            return try {
                done.await(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
        }

        fun closeAndJoin(timeoutMs: Long): Boolean {
            closed.set(true)
            return try {
                worker.join(timeoutMs)
                // True only if the worker exited and nothing is left queued; a join timeout leaves
                // the thread running.
                !worker.isAlive && queue.isEmpty()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
        }

        fun depth(): Int = queue.size

        fun stats(): AudioProcessingStats =
            AudioProcessingStats(
                frameOffers.get(),
                frameCompletions.get(),
                frameRejections.get(),
                queue.size,
                queueHighWater.get(),
            )

        private fun observeHighWater() {
            val depth = queue.size
            while (true) {
                val observed = queueHighWater.get()
                // CAS loop so that concurrent submitters only ever raise the mark; a lower depth,
                // or one equal to the mark, returns at once.
                if (depth <= observed ||
                    queueHighWater.compareAndSet(observed, depth)
                ) {
                    return
                }
            }
        }

        private fun runLoop() {
            // After close the worker keeps draining queued tasks and exits once the queue is
            // empty.
            while (!closed.get() || queue.isNotEmpty()) {
                val task = try {
                    queue.poll(50, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    null
                } ?: if (closed.get()) return else continue
                try {
                    task.run()
                } catch (_: Throwable) {
                    // A failing task must not stop the worker.
                }
            }
        }

        // Settles once whether a timed-out call is cancelled or allowed to commit.
        class OrderedCallPermit {
            private val state = AtomicInteger(OPEN)

            /**
             * Only the first of tryCommit or cancel succeeds, so the action and the timeout path
             * agree on one outcome.
             */
            fun tryCommit(): Boolean = state.compareAndSet(OPEN, COMMITTED)

            fun cancel(): Boolean = state.compareAndSet(OPEN, CANCELLED)

            private companion object {
                const val OPEN = 0
                const val COMMITTED = 1
                const val CANCELLED = 2
            }
        }
    }

    private class TelemetryState(
        private val request: RecorderOpenRequestV2,
        private val selectedRequestedSource: Int,
        private val recorderId: Long,
        private val nativeCaptureGeneration: Long,
        private val device: RecorderDeviceV2,
        private val calibrationSourceKey: String,
        private val calibrationStatus: String,
        private val format: RecorderAudioFormatV2,
        private val readChunkMs: Int,
        private val appliedGain1000: Int,
        private val openedAtMs: Long,
        private val sourcePlanIndex: Int,
        private val sourceAttemptOrdinal: Int,
        initialSourceHealthStatus: String,
        initialRouteObservation: RecorderObservationV2<RecorderRouteObservationValueV2> =
            device.routeObservation(),
    ) {
        private var activeFrameEventCount = 0L
        private var firstReadAtMs: Long? = null
        private var firstUsableFrameAtMs: Long? = null
        private var lastEmittedAtMs: Long? = null
        private var lastFrameAtMs: Long? = null
        private var lastFrameGapMs: Long? = null
        private var lastMonitorFrameAtMs: Long? = null
        private var lastReadAudioBytes: Long? = null
        private var lastReadDurationMs: Long? = null
        private var maxFrameGapMs = 0L
        private var monitorFrameEventCount = 0L
        private var monitoredAudioBytes = 0L
        private var monitoringStartedAtMs: Long? = null
        private var pcmReadProducedBytes = 0L
        private var pcmReadProducedCount = 0L
        private var pcmWorkerFirstMissingExpectedThroughBytes: Long? = null
        private var pcmWorkerFirstMissingFrameSeq: Long? = null
        private var postGainPeakInt16: Int? = null
        private var postGainRmsInt16: Int? = null
        private var quarantined = false
        private var rawPeakInt16: Int? = null
        private var rawRmsInt16: Int? = null
        private var readErrorCode: Int? = null
        private var readExceptionClass: String? = null
        private var readFrameSeq: Long? = null
        private var readerStartedAtMs: Long? = null
        private var recoveryAttempt = 0
        private var recoveryBackoffMs: Long? = null
        private var recoveryResult: String? = null
        private var releaseAttempts = 0
        private var releaseCompletedAtMs: Long? = null
        private var releaseStartedAtMs: Long? = null
        private var stopCompletedAtMs: Long? = null
        private var stopRequestedAtMs: Long? = null
        private var totalClippedSamples = 0L
        private var transportChunkEventCount = 0L
        private var turnMarkedAtMs: Long? = null
        private var zeroRatio1000: Int? = null
        private var zeroReadCount = 0L

        // Device facts are snapshotted when this state is created.
        private val frozenActualSource = device.actualSource
        private val frozenAudioSessionId = device.audioSessionId
        private val frozenSampleRateHz = device.sampleRateHz
        /**
         * The route starts from the observation at construction time and is null unless it was
         * Observed.
         */
        private var frozenRoute: String? =
            (initialRouteObservation as? RecorderObservationV2.Observed)?.value?.route
        private var frozenRouteDeviceType: String? =
            (initialRouteObservation as? RecorderObservationV2.Observed)?.value?.routeDeviceType
        private val frozenMinBufferSizeBytes = device.minBufferSizeBytes
        private val frozenBufferSizeBytes = device.bufferSizeBytes
        private val frozenInitializationState = device.initializationState
        private var physicalResourceOpen = true
        private var sourceHealthStatus = initialSourceHealthStatus
        /**
         * Until a first read happens, client silencing reads as not reached.
         */
        private var clientSilencedObservation: RecorderObservationV2<Boolean> =
            RecorderObservationV2.NotReached("FIRST_READ", "PREREQUISITE_FAILED")
        private var routeObservation: RecorderObservationV2<RecorderRouteObservationValueV2> =
            initialRouteObservation

        @Synchronized
        fun readerStarted(atMs: Long) {

            // Starting a reader is not evidence of a healthy microphone; only the
            // reader start time is recorded here.
            if (readerStartedAtMs == null) {
                readerStartedAtMs = atMs
            }
        }

        @Synchronized
        fun captureFrame(
            frame: RecorderActiveFrameV2,
            readStartedAtMs: Long,
            atMs: Long,
            transportChunkSealed: Boolean,
        ): Boolean {
            // A frame is counted before usability is judged, so unusable frames still appear in
            // activeFrameEventCount.
            activeFrameEventCount++
            if (transportChunkSealed) transportChunkEventCount++
            updateRead(
                bytes = frame.audioByteLength,
                rawPeak = frame.rawPeakInt16,
                rawRms = frame.rawRmsInt16,
                postPeak = frame.postGainPeakInt16,
                postRms = frame.postGainRmsInt16,
                zeroRatio = frame.zeroRatio1000,
                clipped = frame.clippedSampleCount,
                readStartedAt = readStartedAtMs,
                atMs = atMs,
            )
            return usableFrame(atMs)
        }

        @Synchronized
        fun monitorFrame(
            frame: RecorderMonitorFrameV2,
            readStartedAtMs: Long,
            atMs: Long,
        ): Boolean {
            // The first monitor frame fixes monitoringStartedAtMs; later frames only move
            // lastMonitorFrameAtMs.
            val monitoringIsNewlyStarted = monitoringStartedAtMs == null
            if (monitoringIsNewlyStarted) monitoringStartedAtMs = atMs
            lastMonitorFrameAtMs = atMs
            // Monitor bytes are counted here as well as through updateRead, so monitoredAudioBytes
            // holds only the monitor share.
            monitoredAudioBytes += frame.audioByteLength
            monitorFrameEventCount++
            updateRead(
                bytes = frame.audioByteLength,
                rawPeak = frame.rawPeakInt16,
                rawRms = frame.rawRmsInt16,
                postPeak = frame.postGainPeakInt16,
                postRms = frame.postGainRmsInt16,
                zeroRatio = frame.zeroRatio1000,
                clipped = frame.clippedSampleCount,
                readStartedAt = readStartedAtMs,
                atMs = atMs,
            )
            return usableFrame(atMs)
        }
    }
}
