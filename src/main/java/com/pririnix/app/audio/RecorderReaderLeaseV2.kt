package com.pririnix.app.audio

/** Reader identity: recorder id plus command and read generations. */
data class RecorderReaderLeaseV2(
    val recorderId: Long,
    val commandGeneration: Long,
    val readGeneration: Long
)
