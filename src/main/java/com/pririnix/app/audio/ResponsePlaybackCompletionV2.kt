/*
 * Callback contract that reports a playback terminal along with the request's decision.
 */
package com.pririnix.app.audio

interface ResponsePlaybackCompletionV2 {
    fun complete(terminal: ResponsePlaybackTerminalV2, requestDecision: ResponsePlaybackDecisionV2)
}
