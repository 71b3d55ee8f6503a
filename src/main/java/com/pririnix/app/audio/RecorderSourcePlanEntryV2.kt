/*
 * Pairs a source in 0..10 with a gain1000 in 500..MAX_SAFE_GAIN_1000, and construction throws
 * otherwise.
 */
package com.pririnix.app.audio

data class RecorderSourcePlanEntryV2(val source: Int, val gain1000: Int) {
    init {
        require(source in 0..10)
        require(gain1000 in 500..MAX_SAFE_GAIN_1000)
    }
    companion object { const val MAX_SAFE_GAIN_1000 = 4000 }
}
