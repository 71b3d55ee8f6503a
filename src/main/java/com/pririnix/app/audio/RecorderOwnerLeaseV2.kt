/*
 * Holds the identity of one recorder owner lease, with its sequence, session epoch, issuing
 * generation and drain context.
 */
package com.pririnix.app.audio

class RecorderOwnerLeaseV2(
    val ownerId: String,
    val sequence: Long,
    val sessionEpoch: Long,
    val issuedForGeneration: Long,
    val drainContext: RecorderDrainContextV2
) {
    /**
     * Leaves issuedForGeneration and drainContext out of the text.
     */
    override fun toString(): String =
        "RecorderOwnerLeaseV2(ownerId=$ownerId, sequence=$sequence, sessionEpoch=$sessionEpoch)"
}
