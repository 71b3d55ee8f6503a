/*
 * Result of a command: resulting state, acceptance and optional rejection reason.
 */
package com.pririnix.app.audio

data class RecorderDecisionV2(
    val state: RecorderCoordinatorStateV2,
    val accepted: Boolean = true,
    val rejection: RecorderRejectionV2? = null,
)
