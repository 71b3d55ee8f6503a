package com.pririnix.app.audio

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal class BoundedRecorderPhysicalAdapterV2 : RecorderPhysicalEffectAdapterV2 {
    private var audioThread: AudioThreadV2? = null
    private var stopWatchdogStarted = false
    private var releaseControl: PhysicalReleaseControl? = null
    private val activeRecorder = AtomicReference<RecorderDeviceV2?>(null)
    private val terminationRetainedRecorder = AtomicReference<RecorderDeviceV2?>(null)
    private var incidentCount = 0
    private var startControl: PhysicalStartControl? = null
    private var stopControl: PhysicalStopControl? = null

    private val queueDepth = AtomicInteger(0)
    private var recorder: RecorderDeviceV2? = null
    private var recognizer: SpeechRecognizerDeviceV2? = null
    /**
     * The frame queue is bounded by the core's capacity, so producers cannot grow it without
     * limit.
     */
    private val sampleQueue = LinkedBlockingDeque<ShortArray>(BoundedTranscriptionCoreV2.FRAME_QUEUE_CAPACITY)

    private val queueHighWater = AtomicInteger(0)
    private val readErrors = AtomicInteger(0)

    private val processor = BoundedTranscriptionCoreV2(
        submitWindow = { window ->
            recognizer?.enqueue(window)
            recognizer?.flushReady()
        },

        onPartial = { text, receivedNs ->
            callbacks.partial(text, receivedNs)
        },

        onFinal = { text, receivedNs ->
            callbacks.final(text, receivedNs)
        },

        onFailure = { reason ->
            callbacks.failure(reason)
        },

        shouldTail = { clock.elapsedRealtime() <= tailDeadlineNs }
    )
    @Volatile
    private var running = false

    private val terminationRetainedRecognizer =
        AtomicReference<SpeechRecognizerDeviceV2?>(null)

    private val callbacks: RecorderPhysicalAdapterCallbacksV2
    private val userLatch = CountDownLatch(1)
    private val clock: Clock
    @Volatile
    private var stopping = false
    private val device: DeviceFactoryV2
    @Volatile
    private var tailDeadlineNs = 0L


    private var activeAudioSession: DeviceSession? = null
    private var activeSpeechSession: DeviceSession? = null
    private var terminationRetainedSpeechSession: DeviceSession? = null

    private fun startStopWatchdog(
        settings: PipelineSettingsV2,
        stopStartedNs: Long,
        trigger: String
    ) {
        // The flag is a plain field, so this guard against a second watchdog holds only when
        // callers are on one thread.
        if (stopWatchdogStarted) {
            return
        }
        stopWatchdogStarted = true
        Thread {
            // Milliseconds become nanoseconds to compare with clock.elapsedRealtime(); for example
            // 1500 ms gives 1_500_000_000 ns.
            val timeoutNs = +settings.stopWatchdogMs()   * 1_000_000L
            // The loop polls every 10 ms and ends at the first of closure becoming observable, the
            // timeout, or an interrupt; the incident is reported at most once.
            while (!physicalClosureObservable) {
                val elapsedNs = clock.elapsedRealtime() - stopStartedNs
                if (elapsedNs >= timeoutNs) {
                    incident(
                        "stop-watchdog",
                        "physical closure trigger=$trigger stop_to_closure_ms=${elapsedNs / 1_000_000L}"
                    )
                    break
                }
                try {
                    Thread.sleep(10L)
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored before leaving, and no incident is raised in
                    // that case.
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }.apply {
            // Daemon threads here never keep the process alive while a device call hangs.
            isDaemon = true
            name = "pririnix-stop-watchdog-v2-${settings.stopKey()}"
            start()
        }
    }

    override val retainsRecorderAfterTermination: Boolean
        get() = terminationRetainedRecorder.get() != null

    private class PhysicalStartControl {
        private val started = AtomicBoolean(false)
        private val completed = CountDownLatch(1)
        @Volatile
        private var outcome: PhysicalStartOutcome? = null

        @Volatile
        var errorMessage: String = "AudioRecord.startRecording failed"
            private set

        fun request(device: RecorderDeviceV2) {
            // Only the first request starts a thread; later requests with a different device are
            // ignored.
            if (!started.compareAndSet(false, true)) {
                return
            }
            Thread({
                try {
                    device.start()
                    outcome = PhysicalStartOutcome.STARTED
                } catch (secondary: Throwable) {
                    // The message is written before outcome and before countDown, so a caller that
                    // sees FAILED also sees this message.
                    errorMessage = secondary.message ?: secondary.javaClass.simpleName
                    outcome = PhysicalStartOutcome.FAILED
                } finally {
                    completed.countDown()
                }
            }, "pririnix-recorder-v2-start").also {
                it.isDaemon = true
                it.start()
            }
        }
        fun await(timeoutMs: Long): PhysicalStartOutcome? {
            val finished = try {
                // An already-finished start returns its outcome even with a zero or negative
                // timeout; otherwise a non-positive timeout returns null without blocking.
                completed.count == 0L ||
                    timeoutMs > 0L && completed.await(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
            // A null result means the start thread had not finished in time, which is distinct
            // from FAILED.
            return if (finished) outcome else null
        }
        fun wasRequested(): Boolean {
            return started.get()
        }
    }

    private class PhysicalStopControl {
        private val started = AtomicBoolean(false)
        private val completed = CountDownLatch(1)

        fun request(device: RecorderDeviceV2, callbacks: RecorderPhysicalAdapterCallbacksV2) {
            // A second stop request is ignored, so the device is stopped at most once per control.
            if (!started.compareAndSet(false, true)) {
                return
            }
            Thread({
                try {
                    device.stop()
                } catch (secondary: Throwable) {
                    // Stop failures are only reported as incidents; the latch still counts down,
                    // so await() cannot tell a failed stop from a successful one.
                    callbacks.incident(
                        "stop",
                        secondary.message ?: secondary.javaClass.simpleName
                    )
                } finally {
                    completed.countDown()
                }
            }, "pririnix-recorder-v2-stop").also {
                it.isDaemon = true
                it.start()
            }
        }
        fun await(timeoutMs: Long): Boolean {
            return try {
                completed.count == 0L ||
                    timeoutMs > 0L && completed.await(
                        timeoutMs,
                        TimeUnit.MILLISECONDS
                    )
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
        }
        fun isCompleted(): Boolean = completed.count == 0L
    }

    private class PhysicalReleaseControl {
        private val started = AtomicBoolean(false)
        private val completed = CountDownLatch(1)
        @Volatile
        private var confirmed = false
        private val attempts = AtomicInteger(0)

        fun request(
            device: RecorderDeviceV2,
            callbacks: RecorderPhysicalAdapterCallbacksV2
        ) {
            if (!started.compareAndSet(false, true)) {
                return
            }
            Thread({
                var lastFailure: Throwable? = null
                try {
                    // Up to three release attempts; the recorder is quarantined if none succeeds.
                    for (attempt in 1..3) {
                        attempts.set(attempt)
                        try {
                            device.release()
                            confirmed = true
                            // A success after an earlier failure clears the remembered failure, so
                            // the quarantine incident below never fires once release is confirmed.
                            lastFailure = null
                            break
                        } catch (failure: Throwable) {
                            lastFailure = failure
                            callbacks.incident(
                                "release-retry",
                                "attempt=$attempt:${failure.message ?: failure.javaClass.simpleName}"
                            )
                            if (attempt < 3) {
                                try {
                                    Thread.sleep(50L)
                                } catch (_: InterruptedException) {
                                    Thread.currentThread().interrupt()
                                    // An interrupt during the 50 ms back-off ends the retries
                                    // early; confirmed stays false and the quarantine incident is
                                    // still reported.
                                    break
                                }
                            }
                        }
                    }

                    if (!confirmed) {
                        callbacks.incident(
                            "release-quarantine",
                            "AudioRecord retained after 3 release attempts:" +
                                (lastFailure?.message ?: lastFailure?.javaClass?.simpleName
                                    ?: "unconfirmed")
                        )
                    }
                } finally {
                    completed.countDown()
                }
            }, "pririnix-recorder-v2-release").also {
                it.isDaemon = true
                it.start()
            }
        }
        fun isConfirmed(): Boolean =
            completed.count == 0L && confirmed
        fun attemptCount(): Int =
            attempts.get()
        fun awaitConfirmed(timeoutMs: Long): Boolean {
            val finished = try {
                completed.count == 0L ||
                    timeoutMs > 0L && completed.await(
                        timeoutMs,
                        TimeUnit.MILLISECONDS
                    )
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
            // A finished release that never succeeded still returns false, so callers cannot tell
            // a timeout from a quarantined recorder by this value alone.
            return finished && confirmed
        }

        fun isCompleted(): Boolean =
            completed.count == 0L
    }

    private enum class PhysicalStartOutcome {
        STARTED,
        FAILED
    }

    private data class AudioProcessingStats(
        val admittedFrames: Long,
        val completedFrames: Long,
        val rejectedFrames: Long,
        val queueDepth: Int,
        val queueHighWater: Int
    )

    private companion object
}
