package com.tencent.mm.opensdk.a

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pay-event reporter's queue (it reads package members, so this test sits in its package). */
@RunWith(RobolectricTestRunner::class)
class PayReportQueueTest {
    /** NaN has no JSON form: these events build no JSON, so a flush takes them and sends nothing. */
    private fun events(count: Int, from: Int) = List(count) { PayReportEvent("pay_result", mapOf<String, Any>("seq" to from + it, "amount" to Double.NaN)) }

    @Test
    fun theQueueKeepsTheNewest200AndFlushTakesThem() {
        val reporter = HttpPayReporter()
        val first = events(195, 0)
        val next = events(10, 195)
        reporter.report(first, false)
        // 195 + 10 = 205 events, so the oldest 5 are dropped and the queue begins at first[5].
        reporter.report(next, false)
        // Reads under the queue's lock, since flush() runs on another thread.
        synchronized(reporter.pending) {
            assertEquals(200, reporter.pending.size)
            assertSame(first[5], reporter.pending.first())
            assertSame(next.last(), reporter.pending.last())
        }
        reporter.flush()
        val end = System.currentTimeMillis() + 5_000
        // Waits up to 5 s for the flush to empty the queue.
        while (synchronized(reporter.pending) { reporter.pending.isNotEmpty() } && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(0, synchronized(reporter.pending) { reporter.pending.size })
    }
}
