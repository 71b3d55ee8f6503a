/*
 * Tracks accepted audio progress: an optional last sequence and hash, plus a byte total.
 */
package com.pririnix.app.audio

data class RecorderAudioCursorV2(val acceptedThroughAudioSeq: Long?, val totalAudioBytes: Long, val audioSha256: String?)
