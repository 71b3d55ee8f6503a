/*
 * Runs submitted audio actions one at a time on a single worker thread through a bounded FIFO
 * queue, and keeps counters of what was produced, queued, delivered and lost. submit records each
 * task under lock, makes room for non-detail work by evicting the oldest queued detail task, and
 * returns a decision to the caller. runLoop drains the queue and updates the delivery counters
 * after each action. Failures from saturation or from a throwing core action go to reportFailure,
 * which queues at most eight callbacks and runs them on a separate daemon thread that it starts
 * only when needed. closeAndJoin stops new submissions, but the worker still drains queued tasks
 * before it exits.
 */
package com.pririnix.app.audio

import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * The default factory makes a daemon thread, so a worker that is never closed does not keep the
 * JVM alive; a custom factory must start nothing itself, since init calls start.
 */
class NativeVoiceBridgeDispatcherV2(
    private val capacity: Int = 64,
    threadFactory: (Runnable) -> Thread = { task ->
        Thread(task, "pririnix-native-voice-bridge-v2").apply { isDaemon = true }
    },
) {
    // Guards the queue, closeRequested, every counter and the first-missing fields; the worker
    // also waits on it.
    private val lock = Object()
    private val queue = ArrayDeque<Task>()
    // Kept apart from lock so that reporting failures never holds the queue lock, and callbacks
    // run with neither lock held.
    private val failureLock = Object()
    private val failures = ArrayDeque<Pair<NativeVoiceBridgeFailureV2, (NativeVoiceBridgeFailureV2) -> Unit>>()
    // True while a reporter thread is running or about to start, so at most one failureLoop drains
    // the failures.
    private val failureReporterStarted = AtomicBoolean(false)
    private val worker: Thread
    private var closeRequested = false
    private var producedCount = 0L
    private var enqueuedCount = 0L
    private var deliveredCount = 0L
    private var rejectedCount = 0L
    private var detailEvictionCount = 0L
    private var coreOverflowCount = 0L
    private var producedAudioBytes = 0L
    private var deliveredAudioBytes = 0L
    private var queueHighWater = 0
    // These three fields are written once, by the first rejection of either kind, and are never
    // reset.
    private var firstMissingKind: String? = null
    private var firstMissingSequence: Long? = null
    private var firstMissingAudioByteOffset: Long? = null

    init {
        require(capacity in 1..1024)
        worker = threadFactory { runLoop() }
        worker.start()
    }

    fun submit(
        delivery: NativeVoiceBridgeDeliveryV2,
        kind: String,
        sequence: Long?,
        audioBytes: Long,
        onCoreFailure: (NativeVoiceBridgeFailureV2) -> Unit = {},
        action: () -> Unit,
    ): NativeVoiceBridgeDecisionV2 {
        // kind must be 1 to 48 characters drawn from uppercase ASCII letters, digits and
        // underscore.
        require(kind.matches(Regex("[A-Z0-9_]{1,48}")))
        require(sequence == null || sequence >= 0L)
        require(audioBytes >= 0L)
        var failure: NativeVoiceBridgeFailureV2? = null
        synchronized(lock) {
            // A call after close is not counted as produced.
            if (closeRequested) return NativeVoiceBridgeDecisionV2.CLOSED
            producedCount = increment(producedCount)
            producedAudioBytes = saturatingAdd(producedAudioBytes, audioBytes)
            if (queue.size >= capacity) {
                // A detail task that meets a full queue drops itself, and nothing already queued
                // is touched.
                if (delivery == NativeVoiceBridgeDeliveryV2.BOUNDED_DETAIL) {
                    detailEvictionCount = increment(detailEvictionCount)
                    return NativeVoiceBridgeDecisionV2.DETAIL_EVICTED
                }
                // Make room for core audio by dropping the oldest queued detail task.
                var evicted = false
                val iterator = queue.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().delivery == NativeVoiceBridgeDeliveryV2.BOUNDED_DETAIL) {
                        iterator.remove()
                        detailEvictionCount = increment(detailEvictionCount)
                        evicted = true
                        break
                    }
                }
                if (!evicted) {
                    coreOverflowCount = increment(coreOverflowCount)
                    rejectedCount = increment(rejectedCount)
                    if (firstMissingKind == null) {
                        firstMissingKind = kind
                        firstMissingSequence = sequence
                        // This is the byte position where the lost audio started: if 1000 bytes
                        // were produced before and this task adds 200, the offset is 1000.
                        firstMissingAudioByteOffset =
                            producedAudioBytes - audioBytes
                    }
                    failure = NativeVoiceBridgeFailureV2(kind, sequence, audioBytes, "QUEUE_SATURATED")
                }
            }
            // A saturated task is never queued, so queue.size never exceeds capacity.
            if (failure == null) {
                queue.addLast(Task(delivery, kind, sequence, audioBytes, action, onCoreFailure))
                enqueuedCount = increment(enqueuedCount)
                queueHighWater = max(queueHighWater, queue.size)
                lock.notifyAll()
            }
        }
        // Reporting happens after the lock is released, so callback scheduling never blocks other
        // submitters.
        failure?.let {
            reportFailure(it, onCoreFailure)
            return NativeVoiceBridgeDecisionV2.SATURATED
        }
        return NativeVoiceBridgeDecisionV2.ACCEPTED
    }

    // Every field is read under one lock, so the snapshot is consistent.
    fun status(): NativeVoiceBridgeStatusV2 = synchronized(lock) {
        NativeVoiceBridgeStatusV2(
            queue.size,
            queueHighWater,
            producedCount,
            enqueuedCount,
            deliveredCount,
            rejectedCount,
            detailEvictionCount,
            coreOverflowCount,
            producedAudioBytes,
            deliveredAudioBytes,
            firstMissingKind,
            firstMissingSequence,
            firstMissingAudioByteOffset,
            closeRequested,
        )
    }

    fun closeAndJoin(timeoutMs: Long): Boolean {
        require(timeoutMs >= 0L)
        synchronized(lock) {
            closeRequested = true
            lock.notifyAll()
        }
        // Thread.join(0) waits with no limit, so a timeout of 0 blocks until the queue drains and
        // the worker exits.
        worker.join(timeoutMs)
        return !worker.isAlive
    }

    private fun runLoop() {
        var interrupted = false
        while (true) {
            val task = synchronized(lock) {
                while (queue.isEmpty() && !closeRequested) {
                    try {
                        lock.wait()
                    } catch (_: InterruptedException) {
                        // The interrupt is remembered and waiting resumes, so an interrupt alone
                        // never stops the worker; only closeRequested does. The flag is restored
                        // when the worker exits, as restoring it here would make every later
                        // wait throw at once.
                        interrupted = true
                    }
                }
                // After close, the worker keeps taking tasks until the queue is empty and only
                // then returns.
                if (queue.isEmpty() && closeRequested) {
                    if (interrupted) Thread.currentThread().interrupt()
                    return
                }
                queue.removeFirst()
            }
            try {
                // The action runs outside the lock, so a slow action does not block submit or
                // status.
                task.action()
                synchronized(lock) {
                    deliveredCount = increment(deliveredCount)
                    deliveredAudioBytes = saturatingAdd(deliveredAudioBytes, task.audioBytes)
                }
            } catch (error: Throwable) {
                synchronized(lock) {
                    rejectedCount = increment(rejectedCount)
                    if (firstMissingKind == null) {
                        firstMissingKind = task.kind
                        firstMissingSequence = task.sequence
                        // Unlike saturation, this offset is the number of bytes already delivered,
                        // not the number produced.
                        firstMissingAudioByteOffset = deliveredAudioBytes
                    }
                }
                // A failing detail action is only counted, and only CORE_AUDIO failures reach the
                // callback; an IllegalStateException, for example, yields the reason
                // "DELIVERY_ILLEGALSTATEEXCEPTION".
                if (task.delivery == NativeVoiceBridgeDeliveryV2.CORE_AUDIO) {
                    reportFailure(
                        NativeVoiceBridgeFailureV2(
                            task.kind,
                            task.sequence,
                            task.audioBytes,
                            "DELIVERY_${error::class.java.simpleName.take(32).uppercase(Locale.ROOT)}",
                        ),
                        task.onCoreFailure,
                    )
                }
            }
        }
    }

    private fun reportFailure(
        failure: NativeVoiceBridgeFailureV2,
        callback: (NativeVoiceBridgeFailureV2) -> Unit,
    ) {
        synchronized(failureLock) {
            // Once eight failures are pending, further ones are dropped rather than queued.
            if (failures.size < MAX_PENDING_FAILURES) {
                failures.addLast(failure to callback)
            }
            failureLock.notifyAll()
        }
        // Only the caller that flips the flag from false to true starts a reporter thread.
        if (failureReporterStarted.compareAndSet(false, true)) {
            Thread(::failureLoop, "pririnix-native-voice-bridge-failure-v2")
                .apply { isDaemon = true }
                .start()
        }
    }

    private fun failureLoop() {
        while (true) {
            val item = synchronized(failureLock) {
                if (failures.isEmpty()) null else failures.removeFirst()
            }
            if (item == null) {
                // Clearing the flag and then rechecking covers a failure added after the empty
                // check: that caller saw the flag set and started no thread, so this loop takes
                // the new item over.
                failureReporterStarted.set(false)
                // Keep running only if new failures arrived and no other reporter took over.
                if (
                    !synchronized(failureLock) {
                        failures.isNotEmpty() && failureReporterStarted.compareAndSet(false, true)
                    }
                ) {
                    return
                }
                continue
            }
            try {
                // An exception thrown by a callback is swallowed, so one bad callback cannot stop
                // later reports.
                item.second(item.first)
            } catch (_: Throwable) {
            }
        }
    }

    // The value sticks at Long.MAX_VALUE instead of wrapping to a negative number.
    private fun increment(value: Long): Long =
        if (value == Long.MAX_VALUE) value else value + 1L

    private fun saturatingAdd(value: Long, delta: Long): Long {
        // Zero or negative deltas leave the value unchanged.
        if (delta <= 0L) return value
        // The test avoids computing an overflowing sum: with value = MAX - 5 and delta = 5 it
        // returns MAX, which equals the exact sum.
        if (value >= Long.MAX_VALUE - delta) {
            return Long.MAX_VALUE
        }
        return value + delta
    }

    // Carries the failure callback with the task, so the worker can report a delivery failure to
    // the submitter that queued it.
    private data class Task(
        val delivery: NativeVoiceBridgeDeliveryV2,
        val kind: String,
        val sequence: Long?,
        val audioBytes: Long,
        val action: () -> Unit,
        val onCoreFailure: (NativeVoiceBridgeFailureV2) -> Unit,
    )

    private companion object {
        /**
         * Upper bound on callbacks waiting for the reporter thread.
         */
        const val MAX_PENDING_FAILURES = 8
    }
}
