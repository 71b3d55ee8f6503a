/*
 * Holds the identifiers that tag a native voice diagnostic record, and every field except the
 * scope kind is optional. validate() checks which fields must be set, must be null or must fall in
 * a range for the scope kind, and the first failing require throws IllegalArgumentException.
 * Checks shared by all kinds run first. APP then requires every session, turn, policy and playback
 * field to be absent, while any other kind needs session, page, surface, transport and policy
 * data, and TURN also needs turn and capture fields.
 */
package com.pririnix.app.audio

data class NativeVoiceDiagnosticScopeV2(
    val scopeKind: NativeVoiceDiagnosticScopeKindV2,
    val sessionKey: String? = null,
    val voiceSessionId: String? = null,
    val pageLeaseId: String? = null,
    val pageEpoch: Long? = null,
    val clientTurnId: String? = null,
    val turnGeneration: Long? = null,
    val coordinatorId: String? = null,
    val captureLeaseId: String? = null,
    val nativeCaptureGeneration: Long? = null,
    val socketEpoch: Long? = null,
    val surface: String? = null,
    val transport: String? = null,
    val policyEpoch: Long? = null,
    val policyRevision: Long? = null,
    val policyDigestPrefix: String? = null,
    val policyAssignmentId: String? = null,
    val policyCohortId: String? = null,
    val matchedRuleIds: List<String> = emptyList(),
    val captureAttemptOrdinal: Long? = null,
    val telemetryPrincipalId: String? = null,
    val telemetryPrincipalEpoch: Long? = null,
    val finalizeAttemptOrdinal: Long? = null,
    val responseRequestId: String? = null,
    val providerItemId: String? = null,
    val responseAttemptOrdinal: Long? = null,
    val providerResponseId: String? = null,
    val nativePlaybackGeneration: Long? = null,
    val playbackLeaseId: String? = null,
) {
    fun validate() {
        // Allows at most 32 rule ids, each passing validId; an empty list passes.
        require(matchedRuleIds.size <= 32 && matchedRuleIds.all { validId(it) })
        // Every scope kind, APP included, needs a valid telemetry principal id and an epoch of at
        // least 1.
        require(validId(telemetryPrincipalId) && telemetryPrincipalEpoch != null && telemetryPrincipalEpoch > 0L)
        require(finalizeAttemptOrdinal == null || finalizeAttemptOrdinal > 0L)
        require(responseAttemptOrdinal == null || responseAttemptOrdinal > 0L)
        require(
            listOf(
                responseRequestId,
                providerItemId,
                providerResponseId,
                playbackLeaseId,
            ).all { it == null || validId(it) },
        )
        // Playback generation and lease id are a pair: both are set or both are null, so a
        // generation of 3 with a null lease id fails.
        require((nativePlaybackGeneration == null) == (playbackLeaseId == null))
        require(nativePlaybackGeneration == null || nativePlaybackGeneration > 0L)

        // APP returns early below, so the session, surface and policy checks after this block
        // apply only to other kinds.
        if (scopeKind == NativeVoiceDiagnosticScopeKindV2.APP) {
            // App-scope diagnostics carry no session, turn, policy or playback identifiers.
            require(
                listOf(
                    sessionKey,
                    voiceSessionId,
                    pageLeaseId,
                    clientTurnId,
                    coordinatorId,
                    captureLeaseId,
                    surface,
                    transport,
                    policyDigestPrefix,
                    policyAssignmentId,
                    policyCohortId,
                    responseRequestId,
                    providerItemId,
                    providerResponseId,
                    playbackLeaseId,
                ).all { it == null },
            )
            require(
                listOf(
                    pageEpoch,
                    turnGeneration,
                    nativeCaptureGeneration,
                    socketEpoch,
                    policyEpoch,
                    policyRevision,
                    captureAttemptOrdinal,
                    finalizeAttemptOrdinal,
                    responseAttemptOrdinal,
                    nativePlaybackGeneration,
                ).all { it == null },
            )
            require(matchedRuleIds.isEmpty())
            return
        }

        // Every kind other than APP must name a session, a voice session and a page lease.
        require(validId(sessionKey) && validId(voiceSessionId) && validId(pageLeaseId))
        require(pageEpoch != null && pageEpoch > 0L)
        require(surface in setOf("CHAT_LIVE", "CHAT_PTT", "LESSON_PTT"))
        require(transport == "turntxn_v2")
        // Socket epoch, policy epoch and policy revision accept zero, while pageEpoch above must
        // be at least 1.
        require(socketEpoch != null && socketEpoch >= 0L)
        require(policyEpoch != null && policyEpoch >= 0L && policyRevision != null && policyRevision >= 0L)
        // The digest prefix must be 8 to 32 lowercase hex characters, so an uppercase or
        // 7-character prefix fails.
        require(policyDigestPrefix != null && Regex("^[0-9a-f]{8,32}$").matches(policyDigestPrefix))
        require(validId(policyAssignmentId) && validId(policyCohortId))

        // Turn and capture identifiers are required only for TURN, and for other non-APP kinds
        // they are not checked.
        if (scopeKind == NativeVoiceDiagnosticScopeKindV2.TURN) {
            require(validId(clientTurnId) && validId(coordinatorId) && validId(captureLeaseId))
            require(turnGeneration != null && turnGeneration >= 0L)
            require(nativeCaptureGeneration != null && nativeCaptureGeneration >= 0L)
            require(captureAttemptOrdinal != null && captureAttemptOrdinal > 0L)
        }
    }

    companion object {
        /**
         * Null fails here before the reducer's id check runs, which lets callers pass nullable
         * fields directly.
         */
        fun validId(value: String?): Boolean = value != null &&
            RecorderCoordinatorV2Reducer.isValidId(value)
    }
}
