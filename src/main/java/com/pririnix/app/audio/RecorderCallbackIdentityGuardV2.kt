package com.pririnix.app.audio

/** Only the exact currently-running turn and native generation may return. */
object RecorderCallbackIdentityGuardV2 {
    /**
     * Full data-class equality, so a callback differing in any field, even pageEpoch or leaseId,
     * is rejected; a null current owner rejects everything.
     */
    fun accepts(
        current: RecorderCallbackIdentityV2?,
        callback: RecorderCallbackIdentityV2,
    ): Boolean = current != null && current == callback

    /**
     * The manifest must also carry this callback's turn id, turn generation and native generation.
     */
    fun acceptsManifest(
        current: RecorderCallbackIdentityV2?,
        callback: RecorderCallbackIdentityV2,
        manifest: RecorderStopManifestV2,
    ): Boolean = accepts(current, callback) && callback.owns(manifest)

    /**
     * Accepts only when there is a current owner whose native generation
     * matches the given one.
     */
    fun acceptsGeneration(
        current: RecorderCallbackIdentityV2?,
        nativeCaptureGeneration: Long,
    ): Boolean = current != null && current.nativeCaptureGeneration == nativeCaptureGeneration
}
