/*
 * Records how one playback handle ended; finish, reason and errorCode may each be null.
 */
package com.pririnix.app.audio

data class ResponsePlaybackTerminalV2(
    val kind: ResponsePlaybackTerminalKindV2,
    val handle: ResponsePlaybackHandleV2,
    val finish: ResponsePlaybackFinishV2?,
    val reason: String?,
    val errorCode: String?,
)
