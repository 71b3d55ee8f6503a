/*
 * Playback event for a handle; finish, reason and errorCode default to null.
 */
package com.pririnix.app.audio

data class ResponsePlaybackEventV2(
    val kind: ResponsePlaybackEventKindV2,
    val handle: ResponsePlaybackHandleV2,
    val finish: ResponsePlaybackFinishV2? = null,
    val reason: String? = null,
    val errorCode: String? = null,
)
