/*
 * Lists the logical phases of a recorder, from stopped through active and paused to failed.
 */
package com.pririnix.app.audio

enum class RecorderPhaseV2 {
    STOPPED,
    PREWARM_PAUSED,
    ACTIVE,
    PAUSED,
    STOPPING,
    FAILED
}
