/*
 * Creates a ResponsePlaybackDeviceV2 configured for the given playback format.
 */
package com.pririnix.app.audio

interface ResponsePlaybackDeviceFactoryV2 {
    fun create(format: ResponsePlaybackFormatV2): ResponsePlaybackDeviceV2
}
