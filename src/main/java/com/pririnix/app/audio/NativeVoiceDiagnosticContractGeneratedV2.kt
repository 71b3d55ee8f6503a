package com.pririnix.app.audio

// DO NOT EDIT BY HAND.

/*
 * Generated constants for voice-diagnostics.v2.
 */
internal object NativeVoiceDiagnosticContractGeneratedV2 {
    const val SCHEMA_REVISION = 2
    const val SCHEMA_DIGEST_SHA256 = "00ab3a2f41f968362edb91cc5409c48c64730df5026e819e5ca238d89674e4c2"
    const val PRODUCTION_READY = false
    val OBSERVATION_STATES = setOf("OBSERVED", "UNSUPPORTED", "NOT_REACHED", "OBSERVATION_FAILED")
    val EVENT_EXACT_FIELDS = mapOf<String, Set<String>>(
        "voice_turn_begin" to setOf("traceVariant", "outputMode", "expectedAccountedStageMask", "requiredSuccessfulStageMask"),
        "voice_turn_terminal" to setOf("traceVariant", "outputMode", "accountedStageMask", "successfulStageMask", "failedStageMask", "terminalKind"),
        "voice_stage_evidence_success" to setOf("stageId", "stageStatus", "stageBit", "outputMode"),
        "voice_stage_evidence_failed" to setOf("stageId", "stageStatus", "stageBit", "outputMode"),
        "voice_stage_evidence_not_reached" to setOf("stageId", "stageStatus", "stageBit", "outputMode"),
        "native_diagnostics_outbox_health" to setOf("produced", "enqueued", "workerCompleted", "bridgeAttempted", "bridgeDelivered", "jsAccepted", "jsRejected", "overflow", "firstMissingSeq", "cumulativeBytes", "writerAcceptedCore", "writerAcceptedDetail", "writerDurable", "writerRejected", "writerDropped", "writerUncertain", "writerUnfinished", "priorPartitionQuarantinedRows", "priorPartitionCoreLossCount", "nextPartitionReady"),
        "native_observation_failed" to setOf("observationName", "observation"),
        "native_install_key_proof" to setOf("proofOperationId", "registrationOperationId", "nativeApplyEventId", "nativeKeyFingerprintSha256", "publicKeySpkiSha256", "hardwareAttestationObservation", "signatureResult"),
        "native_principal_partition_quarantine" to setOf("quarantineOperationId", "nextTelemetryPrincipalId", "priorTelemetryPrincipalEpoch", "nextTelemetryPrincipalEpoch", "quarantinedRows", "quarantinedCoreRows", "quarantinedDetailRows", "priorPartitionLossCount", "nextPartitionReady", "writerDurable", "quarantineReceiptDigestSha256"),
        "native_policy_apply_terminal" to setOf("result", "appliedLeafIds", "rejectedLeafIds", "applyObservation"),
    )
    val EVENT_ORIGINS = mapOf<String, String>(
        "voice_turn_begin" to "ANDROID_JS",
        "voice_turn_terminal" to "ANDROID_JS",
        "voice_stage_evidence_success" to "STAGE_AUTHORITY",
        "voice_stage_evidence_failed" to "STAGE_AUTHORITY",
        "voice_stage_evidence_not_reached" to "STAGE_AUTHORITY",
        "native_diagnostics_outbox_health" to "ANDROID_NATIVE",
        "native_observation_failed" to "ANDROID_NATIVE",
        "native_install_key_proof" to "ANDROID_NATIVE",
        "native_principal_partition_quarantine" to "ANDROID_NATIVE",
        "native_policy_apply_terminal" to "ANDROID_NATIVE",
    )
    val EVENT_IMPLEMENTED = mapOf<String, Boolean>(
        "voice_turn_begin" to true,
        "voice_turn_terminal" to true,
        "voice_stage_evidence_success" to true,
        "voice_stage_evidence_failed" to true,
        "voice_stage_evidence_not_reached" to true,
        "native_diagnostics_outbox_health" to true,
        "native_observation_failed" to true,
        "native_install_key_proof" to false,
        "native_principal_partition_quarantine" to false,
        "native_policy_apply_terminal" to true,
    )
    val OUTER_EXACT_FIELDS = setOf("schema", "schemaRevision", "eventSchemaVersion", "schemaDigestSha256", "eventId", "eventName", "deliveryClass", "scopeKind", "origin", "originWallTimeMs", "originMonotonicObservation", "originEventSequence", "outboxSequence", "processInstanceId", "bootCountObservation", "appVersion", "appBuild", "releaseChannel", "artifactId", "bundleInputSha256", "nativeInputSha256", "artifactManifestSha256", "telemetryPrincipalId", "telemetryPrincipalEpoch", "installCohortId", "privacyDisclosureVersion", "platform", "osApi", "osRelease", "manufacturer", "model", "sessionKey", "voiceSessionId", "pageLeaseId", "pageEpoch", "clientTurnId", "turnGeneration", "coordinatorId", "captureLeaseId", "nativeCaptureGeneration", "socketEpoch", "surface", "transport", "policyEpoch", "policyRevision", "policyDigestPrefix", "policyDigestSha256", "policyAssignmentId", "policyCohortId", "policyApplyOperationId", "matchedRuleIds", "captureAttemptOrdinal", "finalizeAttemptOrdinal", "responseRequestId", "providerItemId", "responseAttemptOrdinal", "providerResponseId", "nativePlaybackGeneration", "playbackLeaseId", "fields")

    const val STAGE_UI_INTENT = 1

    const val STAGE_PERMISSION = 2

    const val STAGE_SOCKET_TICKET = 4

    const val STAGE_PROTOCOL_SELECTED = 8

    const val STAGE_PLAYBACK_INTERRUPT = 16

    const val STAGE_NATIVE_OPEN = 32

    const val STAGE_FIRST_READ = 64

    const val STAGE_TURN_MARK = 256

    const val STAGE_ACTIVE_INGRESS = 512

    const val STAGE_MONITOR_INGRESS = 128

    const val STAGE_USER_RELEASE = 1024

    const val STAGE_NATIVE_DRAIN = 2048

    const val STAGE_TRANSPORT_WRITE = 4096

    const val STAGE_SERVER_AUDIO_RECEIPT = 8192

    const val STAGE_FINALIZE_INVOKED = 16384

    const val STAGE_FINALIZE_ACK = 32768

    const val STAGE_REST_UPLOAD_ATTEMPT = 65536

    const val STAGE_REST_UPLOAD_RECEIPT = 131072

    const val STAGE_PROVIDER_COMMIT = 262144

    const val STAGE_TRANSCRIPT_TERMINAL = 524288

    const val STAGE_RESPONSE_TERMINAL = 1048576

    const val STAGE_PLAYBACK_INPUT_TERMINAL = 2097152

    const val STAGE_OUTPUT_PHYSICAL_OR_TEXT_RECEIPT = 4194304

    const val STAGE_UI_TERMINAL = 8388608

    const val STAGE_NATIVE_RELEASE = 16777216

    const val STAGE_SECONDARY_ANALYSIS_ATTEMPT = 33554432

    const val STAGE_SECONDARY_ANALYSIS_TERMINAL = 67108864

    const val STAGE_RECORD_START_INTENT = 268435456

    const val STAGE_RECORD_STOP_INTENT = 536870912

    const val STAGE_SCORE_TERMINAL = 134217728

    const val EVENT_FIELD_SCHEMAS_JSON = """{"voice_turn_begin":{"origin":"ANDROID_JS","deliveryClass":"UNSAMPLED_CORE","privacyClass":"CORE_REDACTED","implemented":true,"exactFields":["traceVariant","outputMode","expectedAccountedStageMask","requiredSuccessfulStageMask"],"fieldSchemas":{"traceVariant":{"kind":"trace_variant"},"outputMode":{"kind":"output_mode"},"expectedAccountedStageMask":{"kind":"stage_mask"},"requiredSuccessfulStageMask":{"kind":"stage_mask"}}},"voice_turn_terminal":{"origin":"ANDROID_JS","deliveryClass":"UNSAMPLED_CORE","privacyClass":"CORE_REDACTED","implemented":true,"exactFields":["traceVariant","outputMode","accountedStageMask","successfulStageMask","failedStageMask","terminalKind"],"fieldSchemas":{"traceVariant":{"kind":"trace_variant"},"outputMode":{"kind":"output_mode"},"accountedStageMask":{"kind":"stage_mask"},"successfulStageMask":{"kind":"stage_mask"},"failedStageMask":{"kind":"stage_mask"},"terminalKind":{"kind":"enum","values":["DONE","FAILED","DISCARDED","ABANDONED"]}}},"voice_stage_evidence_success":{"origin":"STAGE_AUTHORITY","deliveryClass":"UNSAMPLED_CORE","privacyClass":"CORE_REDACTED","implemented":true,"exactFields":["stageId","stageStatus","stageBit","outputMode"],"fieldSchemas":{"stageId":{"kind":"stage_id"},"stageStatus":{"kind":"literal","value":"SUCCESS"},"stageBit":{"kind":"stage_bit"},"outputMode":{"kind":"output_mode"}}},"voice_stage_evidence_failed":{"origin":"STAGE_AUTHORITY","deliveryClass":"UNSAMPLED_CORE","privacyClass":"CORE_REDACTED","implemented":true,"exactFields":["stageId","stageStatus","stageBit","outputMode"],"fieldSchemas":{"stageId":{"kind":"stage_id"},"stageStatus":{"kind":"literal","value":"FAILED"},"stageBit":{"kind":"stage_bit"},"outputMode":{"kind":"output_mode"}}},"voice_stage_evidence_not_reached":{"origin":"STAGE_AUTHORITY","deliveryClass":"UNSAMPLED_CORE","privacyClass":"CORE_REDACTED","implemented":true,"exactFields":["stageId","stageStatus","stageBit","outputMode"],"fieldSchemas":{"stageId":{"kind":"stage_id"},"stageStatus":{"kind":"literal","value":"NOT_REACHED"},"stageBit":{"kind":"stage_bit"},"outputMode":{"kind":"output_mode"}}},"native_diagnostics_outbox_health":{"origin":"ANDROID_NATIVE","deliveryClass":"UNSAMPLED_CORE","privacyClass":"CORE_REDACTED","implemented":true,"exactFields":["produced","enqueued","workerCompleted","bridgeAttempted","bridgeDelivered","jsAccepted","jsRejected","overflow","firstMissingSeq","cumulativeBytes","writerAcceptedCore","writerAcceptedDetail","writerDurable","writerRejected","writerDropped","writerUncertain","writerUnfinished","priorPartitionQuarantinedRows","priorPartitionCoreLossCount","nextPartitionReady"],"fieldType":"TAGGED_OBSERVATION","fieldSchemas":{"produced":{"kind":"observation","valueKind":"nonnegative_integer"},"enqueued":{"kind":"observation","valueKind":"nonnegative_integer"},"workerCompleted":{"kind":"observation","valueKind":"nonnegative_integer"},"bridgeAttempted":{"kind":"observation","valueKind":"nonnegative_integer"},"bridgeDelivered":{"kind":"observation","valueKind":"nonnegative_integer"},"jsAccepted":{"kind":"observation","valueKind":"nonnegative_integer"},"jsRejected":{"kind":"observation","valueKind":"nonnegative_integer"},"overflow":{"kind":"observation","valueKind":"nonnegative_integer"},"firstMissingSeq":{"kind":"observation","valueKind":"nonnegative_integer"},"cumulativeBytes":{"kind":"observation","valueKind":"nonnegative_integer"},"writerAcceptedCore":{"kind":"observation","valueKind":"nonnegative_integer"},"writerAcceptedDetail":{"kind":"observation","valueKind":"nonnegative_integer"},"writerDurable":{"kind":"observation","valueKind":"nonnegative_integer"},"writerRejected":{"kind":"observation","valueKind":"nonnegative_integer"},"writerDropped":{"kind":"observation","valueKind":"nonnegative_integer"},"writerUncertain":{"kind":"observation","valueKind":"nonnegative_integer"},"writerUnfinished":{"kind":"observation","valueKind":"nonnegative_integer"},"priorPartitionQuarantinedRows":{"kind":"observation","valueKind":"nonnegative_integer"},"priorPartitionCoreLossCount":{"kind":"observation","valueKind":"nonnegative_integer"},"nextPartitionReady":{"kind":"observation","valueKind":"boolean"}}},"native_observation_failed":{"origin":"ANDROID_NATIVE","deliveryClass":"UNSAMPLED_CORE","privacyClass":"CORE_REDACTED","implemented":true,"exactFields":["observationName","observation"],"fieldType":"TAGGED_OBSERVATION","fieldSchemas":{"observationName":{"kind":"token"},"observation":{"kind":"observation","valueKind":"never","allowedStates":["OBSERVATION_FAILED"]}}},"native_install_key_proof":{"origin":"ANDROID_NATIVE","deliveryClass":"UNSAMPLED_CORE","privacyClass":"CORE_REDACTED","implemented":false,"ingress":"INSTALL_PROOF_ONLY","exactFields":["proofOperationId","registrationOperationId","nativeApplyEventId","nativeKeyFingerprintSha256","publicKeySpkiSha256","hardwareAttestationObservation","signatureResult"],"fieldSchemas":{"proofOperationId":{"kind":"id"},"registrationOperationId":{"kind":"id"},"nativeApplyEventId":{"kind":"id"},"nativeKeyFingerprintSha256":{"kind":"sha256"},"publicKeySpkiSha256":{"kind":"sha256"},"hardwareAttestationObservation":{"kind":"observation","valueKind":"hardware_attestation"},"signatureResult":{"kind":"literal","value":"KEY_POSSESSION_VERIFIED"}}},"native_principal_partition_quarantine":{"origin":"ANDROID_NATIVE","deliveryClass":"UNSAMPLED_CORE","privacyClass":"CORE_REDACTED","implemented":false,"exactFields":["quarantineOperationId","nextTelemetryPrincipalId","priorTelemetryPrincipalEpoch","nextTelemetryPrincipalEpoch","quarantinedRows","quarantinedCoreRows","quarantinedDetailRows","priorPartitionLossCount","nextPartitionReady","writerDurable","quarantineReceiptDigestSha256"],"fieldSchemas":{"quarantineOperationId":{"kind":"id"},"nextTelemetryPrincipalId":{"kind":"id"},"priorTelemetryPrincipalEpoch":{"kind":"positive_integer"},"nextTelemetryPrincipalEpoch":{"kind":"positive_integer"},"quarantinedRows":{"kind":"observation","valueKind":"nonnegative_integer"},"quarantinedCoreRows":{"kind":"observation","valueKind":"nonnegative_integer"},"quarantinedDetailRows":{"kind":"observation","valueKind":"nonnegative_integer"},"priorPartitionLossCount":{"kind":"observation","valueKind":"nonnegative_integer"},"nextPartitionReady":{"kind":"observation","valueKind":"boolean"},"writerDurable":{"kind":"observation","valueKind":"boolean"},"quarantineReceiptDigestSha256":{"kind":"sha256"}}},"native_policy_apply_terminal":{"origin":"ANDROID_NATIVE","deliveryClass":"UNSAMPLED_CORE","privacyClass":"CORE_REDACTED","implemented":true,"exactFields":["result","appliedLeafIds","rejectedLeafIds","applyObservation"],"fieldSchemas":{"result":{"kind":"enum","values":["APPLIED","ROLLED_BACK","FAILED"]},"appliedLeafIds":{"kind":"id_array","maxItems":128},"rejectedLeafIds":{"kind":"id_array","maxItems":128},"applyObservation":{"kind":"observation","valueKind":"boolean"}}}}"""

    const val OUTER_ENVELOPE_SCHEMA_JSON = """{"complete":false,"exactFields":["schema","schemaRevision","eventSchemaVersion","schemaDigestSha256","eventId","eventName","deliveryClass","scopeKind","origin","originWallTimeMs","originMonotonicObservation","originEventSequence","outboxSequence","processInstanceId","bootCountObservation","appVersion","appBuild","releaseChannel","artifactId","bundleInputSha256","nativeInputSha256","artifactManifestSha256","telemetryPrincipalId","telemetryPrincipalEpoch","installCohortId","privacyDisclosureVersion","platform","osApi","osRelease","manufacturer","model","sessionKey","voiceSessionId","pageLeaseId","pageEpoch","clientTurnId","turnGeneration","coordinatorId","captureLeaseId","nativeCaptureGeneration","socketEpoch","surface","transport","policyEpoch","policyRevision","policyDigestPrefix","policyDigestSha256","policyAssignmentId","policyCohortId","policyApplyOperationId","matchedRuleIds","captureAttemptOrdinal","finalizeAttemptOrdinal","responseRequestId","providerItemId","responseAttemptOrdinal","providerResponseId","nativePlaybackGeneration","playbackLeaseId","fields"],"fieldSchemas":{"schema":{"kind":"literal","value":"fluenqi.voice-diagnostics.v2"},"schemaRevision":{"kind":"literal_integer","value":2},"eventSchemaVersion":{"kind":"positive_integer"},"schemaDigestSha256":{"kind":"contract_sha256"},"eventId":{"kind":"id"},"eventName":{"kind":"event_name"},"deliveryClass":{"kind":"delivery_class"},"scopeKind":{"kind":"enum","values":["APP","SESSION","TURN"]},"origin":{"kind":"enum","values":["ANDROID_NATIVE","ANDROID_JS"]},"originWallTimeMs":{"kind":"positive_integer"},"originMonotonicObservation":{"kind":"observation","valueKind":"monotonic_clock_sample"},"originEventSequence":{"kind":"nonnegative_integer"},"outboxSequence":{"kind":"positive_integer"},"processInstanceId":{"kind":"id"},"bootCountObservation":{"kind":"observation","valueKind":"nonnegative_integer"},"appVersion":{"kind":"token"},"appBuild":{"kind":"positive_integer"},"releaseChannel":{"kind":"enum","values":["INTERNAL","TARGET_BETA","PRODUCTION_CANARY","PRODUCTION"]},"artifactId":{"kind":"id"},"bundleInputSha256":{"kind":"sha256"},"nativeInputSha256":{"kind":"sha256"},"artifactManifestSha256":{"kind":"sha256"},"telemetryPrincipalId":{"kind":"id"},"telemetryPrincipalEpoch":{"kind":"positive_integer"},"installCohortId":{"kind":"id"},"privacyDisclosureVersion":{"kind":"positive_integer"},"platform":{"kind":"literal","value":"ANDROID"},"osApi":{"kind":"positive_integer"},"osRelease":{"kind":"label"},"manufacturer":{"kind":"label"},"model":{"kind":"label"},"sessionKey":{"kind":"nullable_id"},"voiceSessionId":{"kind":"nullable_id"},"pageLeaseId":{"kind":"nullable_id"},"pageEpoch":{"kind":"nullable_nonnegative_integer"},"clientTurnId":{"kind":"nullable_id"},"turnGeneration":{"kind":"nullable_nonnegative_integer"},"coordinatorId":{"kind":"nullable_id"},"captureLeaseId":{"kind":"nullable_id"},"nativeCaptureGeneration":{"kind":"nullable_nonnegative_integer"},"socketEpoch":{"kind":"nullable_nonnegative_integer"},"surface":{"kind":"nullable_enum","values":["CHAT_LIVE","LESSON_PTT","SHADOW_TOGGLE"]},"transport":{"kind":"nullable_enum","values":["TURN_TXN_V2","REST"]},"policyEpoch":{"kind":"nonnegative_integer"},"policyRevision":{"kind":"nonnegative_integer"},"policyDigestPrefix":{"kind":"hex","minChars":8,"maxChars":32},"policyDigestSha256":{"kind":"sha256"},"policyAssignmentId":{"kind":"id"},"policyCohortId":{"kind":"id"},"policyApplyOperationId":{"kind":"id"},"matchedRuleIds":{"kind":"id_array","maxItems":32},"captureAttemptOrdinal":{"kind":"nullable_nonnegative_integer"},"finalizeAttemptOrdinal":{"kind":"nullable_nonnegative_integer"},"responseRequestId":{"kind":"nullable_id"},"providerItemId":{"kind":"nullable_id"},"responseAttemptOrdinal":{"kind":"nullable_nonnegative_integer"},"providerResponseId":{"kind":"nullable_id"},"nativePlaybackGeneration":{"kind":"nullable_nonnegative_integer"},"playbackLeaseId":{"kind":"nullable_id"},"fields":{"kind":"event_fields"}},"scopeRules":{"APP":{"requiredNull":["sessionKey","voiceSessionId","pageLeaseId","pageEpoch","clientTurnId","turnGeneration","coordinatorId","captureLeaseId","nativeCaptureGeneration","socketEpoch","surface","transport"]},"SESSION":{"requiredPresent":["sessionKey","voiceSessionId","pageLeaseId","pageEpoch","surface","transport"],"requiredNull":["clientTurnId","turnGeneration","coordinatorId","captureLeaseId","nativeCaptureGeneration"]},"TURN":{"requiredPresent":["sessionKey","voiceSessionId","pageLeaseId","pageEpoch","clientTurnId","turnGeneration","coordinatorId","captureLeaseId","nativeCaptureGeneration","surface","transport"]}},"requiredMissingBeforeProduction":["PER_ROW_SCHEMA_AND_ARTIFACT_UPDATE_DECODER","REAL_ANDROID_SERIALIZER_FIXTURE"]}"""
}
