/*
 * Lists the states of the physical recorder resource, including an open that was cancelled.
 */
package com.pririnix.app.audio

enum class RecorderPhysicalPhaseV2 {
    NONE,
    OPENING,
    CANCELLED_OPEN,
    OPEN,
    CLOSING
}
