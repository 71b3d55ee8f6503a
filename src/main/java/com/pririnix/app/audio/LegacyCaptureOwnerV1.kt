/*
 * Pairs a nonblank owner id with a nonnegative generation; construction throws
 * IllegalArgumentException otherwise.
 */
package com.pririnix.app.audio

data class LegacyCaptureOwnerV1(
    val ownerId: String,
    val generation: Long
) {
    init {
        require(ownerId.isNotBlank())
        require(generation >= 0L)
    }
}
