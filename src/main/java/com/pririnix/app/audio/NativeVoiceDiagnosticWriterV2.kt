package com.pririnix.app.audio

import java.util.ArrayDeque
import kotlin.math.max

/**
 * Moves native diagnostics off the audio and callback threads: offer() only queues, and one
 * writer thread enqueues each record into the outbox, whose every change is a synchronous disk
 * write. When the queue is full, detail records give way to core records; records lost here are
 * reported to the outbox from the writer thread, never from the caller.
 */
internal class NativeVoiceDiagnosticWriterV2(
    private val outbox: NativeVoiceDiagnosticsOutboxV2,
    private val capacity: Int = 128,
    threadFactory: (Runnable) -> Thread = NativeVoiceDiagnosticWriterThreadFactory,
    private val clock: () -> Long = NativeVoiceDiagnosticMillisClock,
    private val beforeWrite: () -> Unit = NativeVoiceDiagnosticWriterBeforeWriteNoOp,
    private val afterWrite: () -> Unit = NativeVoiceDiagnosticWriterAfterWriteNoOp,
) {
    /**
     * One queued diagnostic; fields is the copy taken in offer(), so later changes to the caller's
     * map never reach the outbox.
     */
    private class Record(
        val eventName: String,
        val deliveryClass: NativeVoiceDiagnosticDeliveryV2,
        val scope: NativeVoiceDiagnosticScopeV2,
        val fields: Map<String, NativeVoiceDiagnosticValueV2>,
        val queuedAtMs: Long,
    )

    private val lock = Object()
    private val queue = ArrayDeque<Record>()
    private val worker: Thread
    private var closeRequested = false
    private var drainTimedOut = false
    private var inFlight = false
    private var queueHighWater = 0
    private var acceptedCount = 0L
    private var completedCount = 0L
    private var detailEvictionCount = 0L
    private var coreDropCount = 0L
    // Losses not yet recorded in the outbox; the writer thread reports them.
    private var unreportedDetailEvictions = 0L
    private var unreportedCoreDrops = 0L

    init {
        // Accepts 1 to 1024; any other capacity throws IllegalArgumentException before the thread
        // is created.
        require(capacity in 1..1024)
        // The thread starts inside the constructor, so it can run before the constructor returns;
        // runLoop touches shared state only under lock.
        worker = threadFactory(Runnable { runLoop() })
        worker.start()
    }

    fun offer(
        eventName: String,
        deliveryClass: NativeVoiceDiagnosticDeliveryV2,
        scope: NativeVoiceDiagnosticScopeV2,
        fields: Map<String, NativeVoiceDiagnosticValueV2>,
    ): NativeVoiceDiagnosticWriterDecisionV2 = synchronized(lock) {
        if (closeRequested) return NativeVoiceDiagnosticWriterDecisionV2.CLOSED
        if (queue.size >= capacity) {
            if (deliveryClass == NativeVoiceDiagnosticDeliveryV2.BOUNDED_DETAIL) {
                detailEvictionCount++
                unreportedDetailEvictions++
                lock.notifyAll()
                return NativeVoiceDiagnosticWriterDecisionV2.DETAIL_EVICTED
            }
            // A core record takes the place of the oldest queued detail record.
            val iterator = queue.iterator()
            var evicted = false
            while (iterator.hasNext()) {
                if (iterator.next().deliveryClass == NativeVoiceDiagnosticDeliveryV2.BOUNDED_DETAIL) {
                    iterator.remove()
                    detailEvictionCount++
                    unreportedDetailEvictions++
                    evicted = true
                    break
                }
            }
            if (!evicted) {
                coreDropCount++
                unreportedCoreDrops++
                lock.notifyAll()
                return NativeVoiceDiagnosticWriterDecisionV2.WRITER_SATURATED
            }
        }
        // queuedAtMs feeds oldestQueuedAgeMs in status().
        queue.addLast(Record(eventName, deliveryClass, scope, HashMap(fields), clock()))
        acceptedCount++
        queueHighWater = max(queueHighWater, queue.size)
        lock.notifyAll()
        NativeVoiceDiagnosticWriterDecisionV2.ACCEPTED
    }

    fun status(): NativeVoiceDiagnosticWriterStatusV2 = synchronized(lock) {
        NativeVoiceDiagnosticWriterStatusV2(
            queueDepth = queue.size,
            queueHighWater = queueHighWater,
            acceptedCount = acceptedCount,
            completedCount = completedCount,
            detailEvictionCount = detailEvictionCount,
            coreDropCount = coreDropCount,
            oldestQueuedAgeMs = queue.peekFirst()?.let { max(0L, clock() - it.queuedAtMs) },
            closeRequested = closeRequested,
            drainTimedOut = drainTimedOut,
            inFlight = inFlight,
        )
    }

    /**
     * Records queued before close are still written; true when the writer finished within the
     * timeout.
     */
    fun closeAndDrain(timeoutMs: Long): Boolean {
        require(timeoutMs >= 0L)
        synchronized(lock) {
            closeRequested = true
            lock.notifyAll()
        }
        // The join happens outside the lock because the writer needs the lock to take each record.
        // By Thread.join rules, a timeout of 0 waits with no limit.
        worker.join(timeoutMs)
        val drained = !worker.isAlive
        synchronized(lock) { drainTimedOut = !drained }
        return drained
    }

    private fun runLoop() {
        var interrupted = false
        while (true) {
            var detailEvictions: Long
            var coreDrops: Long
            val record = synchronized(lock) {
                // Sleeps until there is a record, a close, or a loss to report.
                while (queue.isEmpty() && !closeRequested &&
                    unreportedDetailEvictions == 0L && unreportedCoreDrops == 0L
                ) {
                    try {
                        lock.wait()
                    } catch (_: InterruptedException) {
                        // Remembered and restored when the writer exits: restored here, it would
                        // make every later wait throw at once.
                        interrupted = true
                    }
                }
                // The counts are taken and zeroed under the lock but reported outside it, so
                // outbox disk writes never block offer().
                detailEvictions = unreportedDetailEvictions
                coreDrops = unreportedCoreDrops
                unreportedDetailEvictions = 0L
                unreportedCoreDrops = 0L
                val next = queue.pollFirst()
                inFlight = next != null
                // Exits only once the queue is empty and every loss has been taken, so losses seen
                // before close are still reported.
                if (next == null && closeRequested && detailEvictions == 0L && coreDrops == 0L) {
                    if (interrupted) Thread.currentThread().interrupt()
                    return
                }
                next
            }
            // At most MAX_REPORTS_PER_PASS per pass: 3000 evictions taken in one pass record 1024,
            // and the rest are not reported.
            repeat(detailEvictions.coerceAtMost(MAX_REPORTS_PER_PASS).toInt()) { outbox.recordWriterDetailEviction() }
            repeat(coreDrops.coerceAtMost(MAX_REPORTS_PER_PASS).toInt()) { outbox.recordWriterCoreDrop() }
            // A null record means this pass only reported losses.
            if (record == null) continue
            try {
                beforeWrite()
                // A refused record is counted by the outbox itself.
                outbox.enqueue(record.eventName, record.deliveryClass, record.scope, record.fields)
                afterWrite()
            } catch (_: Throwable) {
                // The outbox marks itself unhealthy on write failures; the writer keeps draining.
            } finally {
                // Counted in finally, so completedCount includes writes that threw.
                synchronized(lock) {
                    completedCount++
                    inFlight = false
                }
            }
        }
    }

    private companion object {
        const val MAX_REPORTS_PER_PASS = 1024L
    }
}
