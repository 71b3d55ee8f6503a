/*
 * Immutable value identifying a close request by request id, command generation and recorder id.
 */
package com.pririnix.app.audio

data class RecorderCloseRequestV2(
    val requestId: Long,
    val commandGeneration: Long,
    val recorderId: Long,
)
