/*
 * Receives each playback event; as a fun interface, it can be given as a lambda.
 */
package com.pririnix.app.audio

internal fun interface ResponsePlaybackListenerV2 {
    fun onEvent(event: ResponsePlaybackEventV2)
}
