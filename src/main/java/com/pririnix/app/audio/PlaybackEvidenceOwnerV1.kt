/*
 * Identifies the turn and session that playback evidence belongs to, and rejects malformed values
 * at construction.
 */
package com.pririnix.app.audio

internal data class PlaybackEvidenceOwnerV1(
    val turnId: String,
    val sessionKey: String,
    val turnIndex: Int,
) {
    init {
        // require throws IllegalArgumentException, so a 97-character turnId or a turnIndex of -2
        // fails.
        require(turnId.length <= 96 && sessionKey.length <= 96 && turnIndex >= -1)
        // An empty id is accepted; otherwise only letters, digits and _ . : - may appear.
        require(turnId.isEmpty() || turnId.matches(Regex("[A-Za-z0-9_.:-]+")))
        require(sessionKey.isEmpty() || sessionKey.matches(Regex("[A-Za-z0-9_.:-]+")))
    }
}
