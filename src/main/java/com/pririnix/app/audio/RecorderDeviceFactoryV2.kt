package com.pririnix.app.audio

/**
 * Device-open abstraction for the V2 recorder implementation.
 */
fun interface RecorderDeviceFactoryV2 {
    /**
     * source uses the values that isValidSource accepts; bufferSizeBytes is a size in bytes.
     */
    fun open(source: Int, format: RecorderAudioFormatV2, bufferSizeBytes: Int): RecorderDeviceV2
}
