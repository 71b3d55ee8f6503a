/*
 * Supplies monotonic time in milliseconds by truncating System.nanoTime, so only differences
 * between readings mean anything.
 */
package com.pririnix.app.audio

internal object ResponsePlaybackClock : () -> Long {
    override fun invoke(): Long = System.nanoTime() / 1_000_000L
}
