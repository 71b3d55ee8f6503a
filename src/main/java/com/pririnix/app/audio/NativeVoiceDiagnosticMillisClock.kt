/*
 * Supplies a monotonic millisecond clock by dividing System.nanoTime by one million.
 */
package com.pririnix.app.audio

internal object NativeVoiceDiagnosticMillisClock : () -> Long {
    override fun invoke(): Long = System.nanoTime() / 1_000_000L
}
