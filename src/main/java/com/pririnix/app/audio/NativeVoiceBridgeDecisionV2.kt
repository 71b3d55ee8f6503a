/*
 * Lists the four possible outcomes of a bridge decision.
 */
package com.pririnix.app.audio

enum class NativeVoiceBridgeDecisionV2 {
    ACCEPTED,
    DETAIL_EVICTED,
    SATURATED,
    CLOSED,
}
