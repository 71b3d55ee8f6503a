/*
 * Holds one prepared turn-transaction checkpoint as JSON, together with its registry key and
 * owning ids. The ids are checked against the TurnTxnRegistryV2 rules and the JSON size is capped.
 * A SHA-256 fingerprint of the JSON is derived at construction.
 */
package com.pririnix.app.audio

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

data class TurnTxnPreparedCheckpointV2(
    val registryKey: String,
    val coordinatorId: String,
    val sessionId: String,
    val pageLeaseId: String,
    val checkpointJson: String,
) {
    init {
        require(TurnTxnRegistryV2.validRegistryKey(registryKey))
        require(TurnTxnRegistryV2.validId(coordinatorId))
        require(TurnTxnRegistryV2.validId(sessionId))
        require(TurnTxnRegistryV2.validId(pageLeaseId))
        // The cap counts UTF-8 bytes rather than chars, so non-ASCII text reaches 40 MiB sooner
        // than its length suggests.
        require(checkpointJson.toByteArray(StandardCharsets.UTF_8).size <= MAX_CHECKPOINT_BYTES)
    }

    /**
     * This is set after init has passed, so equal JSON always gives the same 64-char lowercase hex
     * string.
     */
    val fingerprint: String = sha256(checkpointJson)

    companion object {
        const val MAX_REGISTRY_KEY_CHARS = 512
        const val MAX_CHECKPOINT_BYTES = 40 * 1024 * 1024

        private fun sha256(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(StandardCharsets.UTF_8))
            // %02x prints each signed byte as two unsigned hex digits, so -1 becomes ff.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
