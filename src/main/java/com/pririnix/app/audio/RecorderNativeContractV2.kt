/*
 * Holds the string names of bridge methods and events for native recorder contract version 2, and
 * the key names each payload carries. Each value is a compile-time constant or a read-only Set
 * created when the object is initialized. Nothing here validates or sends data. The mark,
 * activation and cancel key sets are built from MONITOR_START_KEYS by set union. The three frame
 * key sets repeat the same six identity keys as literal entries, so editing MONITOR_START_KEYS
 * does not change them.
 */
package com.pririnix.app.audio

object RecorderNativeContractV2 {
    /**
     * The CAPABILITY_KEYS set below also contains "contractVersion", which sits alongside this
     * number.
     */
    const val CONTRACT_VERSION = 2

    /**
     * setOf keeps the listed order when iterated. The names "nativeInputSha256" and "artifactId"
     * also appear in DIAGNOSTIC_ARTIFACT_BINDING_KEYS.
     */
    val CAPABILITY_KEYS = setOf(
        "contractVersion",
        "liveCoordinator",
        "authenticatedReleaseProof",
        "checkpointAuthentication",
        "durableResume",
        "proofPersistence",
        "monitoringTurnBoundary",
        "compiledMaxPreRollMs",
        "monitorFrameEvent",
        "activeFrameEvent",
        "turnFrameEvent",
        "turnTxnRegistry",
        "registryPersistence",
        "nativeDiagnosticsOutboxV2",
        "nativeInputSha256",
        "artifactId",
        "diagnosticsOutboxPersistence",
        "diagnosticsSchemaRevision",
    )

    /**
     * The string values are the wire names; because they are const, callers inline them at compile
     * time, so a changed value only reaches code that is recompiled. STOP_AND_SNAPSHOT,
     * FORCE_RELEASE_AND_SNAPSHOT and PRIVACY_REVOKE have no V2 suffix, so renaming them to match
     * the others would change the wire names.
     */
    object Method {
        const val START_MONITORING = "startMonitoringV2"
        const val MARK_TURN_START = "markTurnStartV2"
        const val ACTIVATE_MARKED_TURN = "activateMarkedTurnV2"
        const val CANCEL_TURN_MARK = "cancelTurnMarkV2"
        const val BEGIN_RECORDING = "beginRecordingV2"
        const val ACKNOWLEDGE_AUDIO = "acknowledgeAudioV2"
        const val STOP_AND_SNAPSHOT = "stopAndSnapshot"
        const val FORCE_RELEASE_AND_SNAPSHOT = "forceReleaseAndSnapshot"
        const val PRIVACY_REVOKE = "privacyRevoke"
        const val READ_DIAGNOSTICS = "readNativeVoiceDiagnosticsV2"
        const val ROTATE_DIAGNOSTICS_PARTITION = "rotateNativeVoiceDiagnosticsPartitionV2"
        const val ENQUEUE_DIAGNOSTIC = "enqueueNativeVoiceDiagnosticV2"
        const val ACK_DIAGNOSTICS = "ackNativeVoiceDiagnosticsV2"
        const val DIAGNOSTICS_STATUS_SYNC = "getNativeVoiceDiagnosticsV2StatusSync"
        const val LOAD_REGISTRY_COORDINATOR = "loadTurnTxnCoordinatorV2"
        const val START_REGISTRY_COORDINATOR = "startTurnTxnCoordinatorV2"
        const val MUTATE_REGISTRY = "mutateTurnTxnRegistryV2"
        const val LOAD_ACTIVE_CHECKPOINT = "loadActiveTurnTxnCheckpointV2"
        const val MARK_OUTBOX_ACKNOWLEDGED = "markTurnTxnOutboxAcknowledgedV2"
        const val PURGE_AUDIO = "purgeTurnTxnAudioV2"
        const val RECORD_TERMINAL = "recordTurnTxnTerminalV2"
        const val SECURE_RANDOM_ID_SYNC = "secureRandomIdV2Sync"
    }

    /**
     * As with Method, only the string values matter on the wire; TURN_FRAME, for example, is sent
     * as "onRecordingDataV2".
     */
    object Event {
        const val CAPTURE_LEASE = "onRecorderCaptureLeaseV2"
        const val MONITOR_FRAME = "onRecorderMonitorFrameV2"
        const val ACTIVE_FRAME = "onRecorderActiveFrameV2"
        const val TURN_FRAME = "onRecordingDataV2"
        const val TELEMETRY = "onRecorderTelemetryV2"
        const val STOP_MANIFEST = "onRecorderStopManifestV2"
        const val ERROR = "onRecordingErrorV2"
    }

    /**
     * Contains all six MONITOR_START_KEYS identity keys as literal entries. The nested keys
     * recoveryPolicy, sourceHealthPolicy and diagnosticContext have matching key sets below, and
     * sourcePlan pairs with SOURCE_PLAN_ENTRY_KEYS.
     */
    val BEGIN_KEYS = setOf(
        "coordinatorId",
        "clientTurnId",
        "turnGeneration",
        "nativeCaptureGeneration",
        "audioFormat",
        "initialAudioCursor",
        "sourcePlan",
        "calibrationSourceKey",
        "leaseId",
        "pageEpoch",
        "calibratedPeakFloorRawInt16",
        "calibratedNoisePeakP75RawInt16",
        "recoveryPolicy",
        "sessionKey",
        "policyAssignmentId",
        "diagnosticContext",
        "sourceHealthPolicy",
        "prewarm",
        "minVoicedMs",
    )

    val RECOVERY_POLICY_KEYS = setOf(
        "enabled",
        "stallMs",
        "retryMs",
        "maxAttempts",
    )

    val SOURCE_HEALTH_POLICY_KEYS = setOf(
        "enabled",
        "preMarkZeroSignalMs",
        "maxSourceAttempts",
    )

    val DIAGNOSTIC_CONTEXT_KEYS = setOf(
        "voiceSessionId",
        "pageLeaseId",
        "surface",
        "transport",
        "socketEpoch",
        "policyEpoch",
        "policyRevision",
        "policyDigestPrefix",
        "policyCohortId",
        "matchedRuleIds",
        "captureAttemptOrdinal",
        "telemetryPrincipalId",
        "telemetryPrincipalEpoch",
    )

    val SOURCE_PLAN_ENTRY_KEYS = setOf("source", "gain1000")

    /**
     * The "scope" key pairs by name with DIAGNOSTIC_SCOPE_KEYS. "originMonotonicSupported" is
     * listed next to the monotonic time it qualifies.
     */
    val DIAGNOSTIC_ENQUEUE_KEYS = setOf(
        "eventName",
        "deliveryClass",
        "scope",
        "originWallTimeMs",
        "originMonotonicTimeMs",
        "originMonotonicSupported",
        "originEventSequence",
        "fields",
    )

    /**
     * These two keys also appear in DIAGNOSTIC_CONTEXT_KEYS and DIAGNOSTIC_SCOPE_KEYS.
     */
    val DIAGNOSTIC_PRINCIPAL_BINDING_KEYS = setOf(
        "telemetryPrincipalId",
        "telemetryPrincipalEpoch",
    )

    val DIAGNOSTIC_ARTIFACT_BINDING_KEYS = setOf(
        "artifactId",
        "appBuild",
        "releaseChannel",
        "bundleInputSha256",
        "nativeInputSha256",
        "artifactManifestSha256",
    )

    /**
     * Nests the principal and artifact bindings above. The read and ack requests carry one such
     * binding; rotation carries two, a previous one and a next one.
     */
    val DIAGNOSTIC_PARTITION_BINDING_KEYS = setOf(
        "principalBinding",
        "artifactBinding",
        "nativeSchemaDigestSha256",
    )

    val DIAGNOSTIC_READ_KEYS = setOf(
        "partitionBinding",
        "afterSequence",
        "limit",
        "maxBytes",
    )

    val DIAGNOSTIC_ACK_KEYS = setOf(
        "partitionBinding",
        "batchReceipt",
        "ackThroughSequence",
    )

    val DIAGNOSTIC_ROTATE_KEYS = setOf(
        "rotationId",
        "previousPartitionBinding",
        "nextPartitionBinding",
        "reason",
    )

    /**
     * Every DIAGNOSTIC_CONTEXT_KEYS entry also appears here. The lease key is named captureLeaseId
     * here, where the other sets use leaseId.
     */
    val DIAGNOSTIC_SCOPE_KEYS = setOf(
        "scopeKind",
        "sessionKey",
        "voiceSessionId",
        "pageLeaseId",
        "pageEpoch",
        "clientTurnId",
        "turnGeneration",
        "coordinatorId",
        "captureLeaseId",
        "nativeCaptureGeneration",
        "socketEpoch",
        "surface",
        "transport",
        "policyEpoch",
        "policyRevision",
        "policyDigestPrefix",
        "policyAssignmentId",
        "policyCohortId",
        "matchedRuleIds",
        "captureAttemptOrdinal",
        "telemetryPrincipalId",
        "telemetryPrincipalEpoch",
        "finalizeAttemptOrdinal",
        "responseRequestId",
        "providerItemId",
        "responseAttemptOrdinal",
        "providerResponseId",
        "nativePlaybackGeneration",
        "playbackLeaseId",
    )

    /**
     * These six identity keys open each frame key set below, but as literal copies, so a new
     * identity key must be added to those sets by hand.
     */
    val MONITOR_START_KEYS = setOf(
        "coordinatorId",
        "clientTurnId",
        "turnGeneration",
        "nativeCaptureGeneration",
        "leaseId",
        "pageEpoch",
    )

    // The turn mark, activation and cancel requests extend the monitor start keys.
    val TURN_MARK_KEYS = MONITOR_START_KEYS + setOf(
        "markRequestId",
        "preRollMs",
        "markDeadlineAfterMs",
    )

    /**
     * Set union returns a new set. Because none of the names overlap, this set has 6 + 2 = 8 keys.
     * The shared markRequestId key links an activation or cancel request to the mark request that
     * created it.
     */
    val TURN_ACTIVATION_KEYS = MONITOR_START_KEYS + setOf(
        "markRequestId",
        "activationRequestId",
    )

    val TURN_MARK_CANCEL_KEYS = MONITOR_START_KEYS + setOf(
        "markRequestId",
        "reason",
    )

    /**
     * Unlike the monitor and active frame sets, this set uses chunkSha256 and
     * acceptedThroughAudioSha256 rather than the raw hash names.
     */
    val TURN_FRAME_KEYS = setOf(
        "coordinatorId",
        "clientTurnId",
        "turnGeneration",
        "nativeCaptureGeneration",
        "leaseId",
        "pageEpoch",
        "audioSeq",
        "audioByteLength",
        "audioBase64",
        "chunkSha256",
        "acceptedThroughTotalAudioBytes",
        "acceptedThroughAudioSha256",
    )

    /**
     * Of its 26 keys, 24 match ACTIVE_FRAME_KEYS. The two that differ are the sequence key
     * (monitorSeq versus activeFrameSeq) and the running byte total (monitoredTotalAudioBytes
     * versus capturedRawTotalAudioBytes). A change to any shared key must be made in both sets.
     */
    val MONITOR_FRAME_KEYS = setOf(
        "coordinatorId",
        "clientTurnId",
        "turnGeneration",
        "nativeCaptureGeneration",
        "leaseId",
        "pageEpoch",
        "monitorSeq",
        "audioByteLength",
        "audioBase64",
        "rawPeakInt16",
        "rawRmsInt16",
        "postGainPeakInt16",
        "postGainRmsInt16",
        "clippedSampleCount",
        "appliedGain1000",
        "zeroRatio1000",
        "clientSilenced",
        "clientSilencedObservationState",
        "readError",
        "readErrorObservationState",
        "monitoredTotalAudioBytes",
        "rawChunkSha256",
        "acceptedThroughRawAudioSha256",
        "readStartedAtMonotonicMs",
        "readCompletedAtMonotonicMs",
        "frameDurationMs",
    )

    val ACTIVE_FRAME_KEYS = setOf(
        "coordinatorId",
        "clientTurnId",
        "turnGeneration",
        "nativeCaptureGeneration",
        "leaseId",
        "pageEpoch",
        "activeFrameSeq",
        "audioByteLength",
        "audioBase64",
        "rawPeakInt16",
        "rawRmsInt16",
        "postGainPeakInt16",
        "postGainRmsInt16",
        "clippedSampleCount",
        "appliedGain1000",
        "zeroRatio1000",
        "clientSilenced",
        "clientSilencedObservationState",
        "readError",
        "readErrorObservationState",
        "capturedRawTotalAudioBytes",
        "rawChunkSha256",
        "acceptedThroughRawAudioSha256",
        "readStartedAtMonotonicMs",
        "readCompletedAtMonotonicMs",
        "frameDurationMs",
    )
}
