/*
 * Bundles a frame identifier with its reader lease and command generation.
 */
package com.pririnix.app.audio

data class RecorderFrameV2(
    val frameId: Long,
    val readerLease: RecorderReaderLeaseV2,
    val commandGeneration: Long,
)
