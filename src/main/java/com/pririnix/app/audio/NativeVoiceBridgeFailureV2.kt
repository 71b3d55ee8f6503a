/*
 * Describes one lost task and the reason reported to its failure callback.
 */
package com.pririnix.app.audio

data class NativeVoiceBridgeFailureV2(
    val kind: String,
    val sequence: Long?,
    val audioBytes: Long,
    val reason: String,
)
