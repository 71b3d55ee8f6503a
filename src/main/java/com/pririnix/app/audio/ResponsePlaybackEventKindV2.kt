/*
 * Lifecycle and outcome kinds; every ResponsePlaybackEventV2 carries exactly one.
 */
package com.pririnix.app.audio

enum class ResponsePlaybackEventKindV2 {
    STARTED,
    NEAR_END,
    FINISHED,
    STOPPED,
    SUPERSEDED,
    FAILED,
}
