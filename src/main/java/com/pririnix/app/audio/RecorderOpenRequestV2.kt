/*
 * Carries one open request: its id, the command generation it belongs to, and the desired source.
 */
package com.pririnix.app.audio

data class RecorderOpenRequestV2(
    val requestId: Long,
    val commandGeneration: Long,
    val desiredSource: Int
)
