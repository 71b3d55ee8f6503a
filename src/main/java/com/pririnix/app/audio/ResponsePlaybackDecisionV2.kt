/*
 * Two-value decision carried by append results and passed to completion callbacks.
 */
package com.pririnix.app.audio

enum class ResponsePlaybackDecisionV2 {
    NEW,
    REPLAY,
}
