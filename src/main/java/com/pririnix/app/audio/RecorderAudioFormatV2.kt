/*
 * Describes the audio layout; the encoding defaults to pcm_s16le unless one is given.
 */
package com.pririnix.app.audio

data class RecorderAudioFormatV2(val sampleRateHz: Int, val channelCount: Int, val frameBytes: Int, val encoding: String = "pcm_s16le")
