/*
 * The four ways a response playback can end.
 */
package com.pririnix.app.audio

enum class ResponsePlaybackTerminalKindV2 {
    FINISHED,
    STOPPED,
    SUPERSEDED,
    FAILED,
}
