/*
 * Builds a physical effect adapter wired to the given callbacks.
 */
package com.pririnix.app.audio

interface RecorderPhysicalAdapterFactoryV2 {
    fun create(
        callbacks: RecorderPhysicalAdapterCallbacksV2
    ): RecorderPhysicalEffectAdapterV2
}
