/*
 * Supplies wall-clock milliseconds; as a fun interface, a lambda can implement it.
 */
package com.pririnix.app.audio

internal fun interface RecorderWallClockV2 {
    fun nowMs(): Long
}
