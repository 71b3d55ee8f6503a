/*
 * Validates diagnostic event payloads against a fixed schema and produces a fingerprint of that
 * schema. Each native capture and playback event maps to its own allowed and required field sets,
 * while every JS voice event name shares one allowed set and one required set. A field's expected
 * value type comes from its name alone, through two global name sets, so a field name has the same
 * kind in every event that lists it. accepts checks one event against these tables, and
 * canonicalDigestSha256 serializes all of them in sorted order and hashes the text, so any change
 * to an event, field, kind or required flag changes the digest.
 */
package com.pririnix.app.audio

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object NativeVoiceDiagnosticSchemaV2 {
    /**
     * Allowed field names per native event. A name that is absent here and is not a JS event name
     * makes accepts return false and fields return null. Field order inside each set doesn't
     * affect the digest, because canonicalDigestSha256 sorts fields before serializing them.
     */
    private val FIELDS =
        mapOf(
            "native_capture_command" to
                setOf("command", "intent", "capturePermitted", "captureOwned", "sourcePlanSize", "recorderId", "readGeneration", "generation", "reason", "result", "activeRecorderCount", "activeReaderCount", "recordingState"),
            "native_audio_environment_snapshot" to
                setOf(
                    "recordPermissionGranted",
                    "appOpsSupported",
                    "recordAppOpMode",
                    "microphoneMuteSupported",
                    "microphoneMuted",
                    "sensorPrivacySupported",
                    "microphoneSensorPrivacyEnabled",
                    "screenInteractiveSupported",
                    "screenInteractive",
                    "audioMode",
                    "communicationDeviceSupported",
                    "communicationDeviceType",
                    "routedDeviceObservationSupported",
                    "wiredInputPresent",
                    "bluetoothScoInputPresent",
                    "phoneStateObservationSupported",
                    "audioFocusState",
                ),
            "native_audio_environment_transition" to
                setOf("kind", "result", "deviceType", "deviceIsSource", "deviceIsSink", "focusOwnerToken", "captureRevoked", "playbackStopped"),
            "native_capture_open_attempt" to
                setOf("sourcePlanIndex", "sourceAttemptOrdinal", "requestedSource", "actualSource", "appliedGain1000", "minBufferSizeBytes", "bufferSizeBytes", "initializationState", "recordingState", "result"),
            "native_capture_opened" to
                setOf("selectedRequestedSource", "actualSource", "audioSessionId", "sampleRateHz", "channelCount", "frameBytes", "encoding", "readChunkMs", "appliedGain1000", "route", "routeDeviceType", "routeObservationState", "routeObservationApi", "routeObservationReason", "routeObservationErrorClass", "routeObservationResultCode", "routeObservedAtMonotonicMs", "clientSilencedObservationState", "clientSilencedObservationApi", "clientSilencedObservationReason", "clientSilencedObservationErrorClass", "clientSilencedObservationResultCode", "clientSilencedObservedAtMonotonicMs", "minBufferSizeBytes", "bufferSizeBytes", "initializationState", "recordingState", "sourcePlanIndex", "sourceAttemptOrdinal"),
            "native_capture_first_read" to
                setOf("readFrameSeq", "firstReadAtMs", "firstReadLatencyMs", "audioByteLength", "readDurationMs", "rawPeakInt16", "rawRmsInt16", "postGainPeakInt16", "postGainRmsInt16", "zeroRatio1000"),
            "native_capture_first_usable_frame" to
                setOf("readFrameSeq", "firstUsableFrameAtMs", "rawPeakInt16", "postGainPeakInt16", "appliedGain1000"),
            "native_capture_stall" to setOf("gapMs", "readGeneration", "result"),
            "native_capture_recovery_attempt" to
                setOf("attempt", "backoffMs", "requestedSource", "actualSource", "result"),
            "native_capture_recovery_result" to
                setOf("attempt", "requestedSource", "actualSource", "result", "readGeneration"),
            "native_source_health_result" to
                setOf("sourcePlanIndex", "sourceAttemptOrdinal", "requestedSource", "actualSource", "result", "zeroSignalMs", "rawPeakInt16", "clientSilenced", "appliedGain1000"),
            "native_capture_stop_started" to
                setOf("reason", "recorderId", "readGeneration", "atMs"),
            "native_capture_reader_exit" to
                setOf("readGeneration", "result", "exceptionClass"),
            "native_capture_reader_join_result" to
                setOf("readGeneration", "result", "latencyMs"),
            "native_capture_recorder_stop_result" to
                setOf("result", "latencyMs", "attempts"),
            "native_capture_recorder_release_result" to
                setOf("result", "latencyMs", "attempts", "physicalResourceOpen", "quarantined"),
            "native_capture_released" to
                setOf("releaseConfirmed", "readerDrainConfirmed", "recorderCloseConfirmed", "totalAudioBytes", "lastAudioSeq", "capturedDurationMs", "voicedEvidenceMs", "classification"),
            "native_capture_rollup" to
                setOf("requestedSource", "actualSource", "sourcePlanIndex", "sourceAttemptOrdinal", "sourceHealthStatus", "audioSessionId", "sampleRateHz", "channelCount", "frameBytes", "encoding", "route", "routeDeviceType", "minBufferSizeBytes", "bufferSizeBytes", "initializationState", "recordingState", "routeObservationState", "routeObservationApi", "routeObservationReason", "routeObservationErrorClass", "routeObservationResultCode", "routeObservedAtMonotonicMs", "clientSilencedObservationState", "clientSilencedObservationApi", "clientSilencedObservationReason", "clientSilencedObservationErrorClass", "clientSilencedObservationResultCode", "clientSilencedObservedAtMonotonicMs", "clientSilenced", "readFrameSeq", "zeroReadCount", "readErrorCode", "readExceptionClass", "firstReadLatencyMs", "lastReadDurationMs", "lastReadAudioBytes", "lastFrameGapMs", "maxFrameGapMs", "rawPeakInt16", "rawRmsInt16", "postGainPeakInt16", "postGainRmsInt16", "zeroRatio1000", "totalClippedSamples", "appliedGain1000", "recoveryAttempt", "recoveryResult", "recoveryBackoffMs", "monitorFrameEventCount", "activeFrameEventCount", "transportChunkEventCount", "monitoredAudioBytes", "totalAudioBytes", "lastAudioSeq", "audioSha256", "capturedDurationMs", "voicedEvidenceMs", "classification", "releaseAttempts", "physicalResourceOpen", "quarantined"),
            "native_capture_interruption" to
                setOf("kind", "result", "physicalReleaseRequired"),
            "native_capture_observation" to
                setOf("observation", "state", "api", "reason", "errorClass", "resultCode"),
            "native_capture_stale_rejected" to setOf("stage", "result"),
            "native_capture_monitor_fact" to
                setOf("monitorSeq", "audioByteLength", "monitoredTotalAudioBytes", "frameDurationMs", "rawPeakInt16", "rawRmsInt16", "postGainPeakInt16", "postGainRmsInt16", "clippedSampleCount", "appliedGain1000", "zeroRatio1000", "clientSilenced", "clientSilencedObservationState", "readError", "readErrorObservationState"),
            "native_ring_persisted" to
                setOf("monitorSeq", "microphoneStreamSequence", "audioByteLength", "expectedSourceFrameCount", "rawPeakInt16", "rawRmsInt16", "postGainPeakInt16", "postGainRmsInt16", "zeroSamples", "totalSamples", "persistenceState", "ringSequence", "receiptMicrophoneStreamSequence", "receiptCaptureEpoch", "receiptByteLength", "quarantineRequested"),
            "native_playback_begin" to
                setOf("nativePlaybackGeneration", "playbackLeaseId", "sampleRateHz", "channelCount", "frameBytes", "encoding", "audioFocusResult", "result"),
            "native_playback_opened" to
                setOf("nativePlaybackGeneration", "playbackLeaseId", "audioSessionId", "sampleRateHz", "channelCount", "frameBytes", "encoding", "bufferSizeBytes", "state", "routeDeviceType", "result"),
            "native_playback_append" to
                setOf("nativePlaybackGeneration", "playbackLeaseId", "responseAudioSeq", "audioByteLength", "acceptedThroughResponseAudioSeq", "acceptedResponseAudioBytes", "queueDepth", "queueHighWater", "result"),
            "native_playback_write" to
                setOf("nativePlaybackGeneration", "playbackLeaseId", "responseAudioSeq", "requestedBytes", "writtenBytes", "writeResult", "shortWrite", "zeroWrite", "negativeWrite", "underrunCount", "queueDepth", "queueHighWater", "firstPhysicalWrite", "latencyMs"),
            "native_playback_stream_terminal" to
                setOf("nativePlaybackGeneration", "playbackLeaseId", "lastResponseAudioSeq", "totalResponseAudioBytes", "responseAudioSha256", "result"),
            "native_playback_drain" to
                setOf("nativePlaybackGeneration", "playbackLeaseId", "result", "latencyMs", "playbackHeadPosition"),
            "native_playback_stop" to
                setOf("nativePlaybackGeneration", "playbackLeaseId", "reason", "result", "latencyMs"),
            "native_playback_release" to
                setOf("nativePlaybackGeneration", "playbackLeaseId", "result", "latencyMs", "attempts", "physicalReleased", "quarantined"),
            "native_playback_rollup" to
                setOf("nativePlaybackGeneration", "playbackLeaseId", "lastResponseAudioSeq", "totalResponseAudioBytes", "responseAudioSha256", "appendCount", "writeCount", "shortWriteCount", "zeroWriteCount", "negativeWriteCount", "queueHighWater", "underrunCount", "firstWriteLatencyMs", "drainLatencyMs", "stopLatencyMs", "releaseLatencyMs", "releaseAttempts", "physicalReleased", "terminal"),
            "native_playback_interruption" to
                setOf("kind", "result", "nativePlaybackGeneration", "playbackLeaseId"),
        )

    /**
     * Required subset per event. Many entries reuse FIELDS.getValue for the same event, which
     * makes every allowed field mandatory, or subtract a few optional names from it. For example,
     * native_playback_write requires all its fields except underrunCount. These lookups run during
     * object initialization, in declaration order, so REQUIRED must stay declared after FIELDS;
     * placed above it, the lookup would run against a map that has not been built yet. An event
     * with no entry here is treated as having no required fields.
     */
    private val REQUIRED =
        mapOf(
            "native_capture_command" to setOf("command"),
            "native_audio_environment_snapshot" to
                setOf(
                    "recordPermissionGranted",
                    "appOpsSupported",
                    "recordAppOpMode",
                    "microphoneMuteSupported",
                    "sensorPrivacySupported",
                    "screenInteractiveSupported",
                    "audioMode",
                    "communicationDeviceSupported",
                    "routedDeviceObservationSupported",
                    "phoneStateObservationSupported",
                    "audioFocusState",
                ),
            "native_audio_environment_transition" to
                setOf("kind", "result", "captureRevoked", "playbackStopped"),
            "native_capture_open_attempt" to
                setOf("sourcePlanIndex", "sourceAttemptOrdinal", "requestedSource", "result"),
            "native_capture_opened" to
                setOf("selectedRequestedSource", "actualSource", "audioSessionId", "sampleRateHz", "channelCount", "frameBytes", "encoding", "readChunkMs", "appliedGain1000", "route", "routeDeviceType", "routeObservationState", "clientSilencedObservationState", "minBufferSizeBytes", "bufferSizeBytes", "initializationState", "recordingState", "sourcePlanIndex", "sourceAttemptOrdinal"),
            "native_capture_first_read" to FIELDS.getValue("native_capture_first_read"),
            "native_capture_first_usable_frame" to
                FIELDS.getValue("native_capture_first_usable_frame"),
            "native_capture_stall" to FIELDS.getValue("native_capture_stall"),
            "native_capture_recovery_attempt" to
                FIELDS.getValue("native_capture_recovery_attempt"),
            "native_capture_recovery_result" to
                FIELDS.getValue("native_capture_recovery_result"),
            "native_source_health_result" to
                setOf("sourcePlanIndex", "sourceAttemptOrdinal", "requestedSource", "result", "appliedGain1000"),
            "native_capture_stop_started" to setOf("reason", "recorderId", "atMs"),
            "native_capture_reader_exit" to setOf("readGeneration", "result"),
            "native_capture_reader_join_result" to setOf("result", "latencyMs"),
            "native_capture_recorder_stop_result" to
                FIELDS.getValue("native_capture_recorder_stop_result"),
            "native_capture_recorder_release_result" to setOf("result", "physicalResourceOpen", "quarantined"),
            "native_capture_released" to
                setOf("releaseConfirmed", "readerDrainConfirmed", "recorderCloseConfirmed", "totalAudioBytes", "capturedDurationMs", "voicedEvidenceMs", "classification"),
            "native_capture_rollup" to
                setOf("requestedSource", "actualSource", "sourcePlanIndex", "sourceAttemptOrdinal", "sourceHealthStatus", "audioSessionId", "sampleRateHz", "channelCount", "frameBytes", "encoding", "minBufferSizeBytes", "bufferSizeBytes", "initializationState", "recordingState", "routeObservationState", "clientSilencedObservationState", "zeroReadCount", "maxFrameGapMs", "totalClippedSamples", "appliedGain1000", "recoveryAttempt", "monitorFrameEventCount", "activeFrameEventCount", "transportChunkEventCount", "monitoredAudioBytes", "releaseAttempts", "physicalResourceOpen", "quarantined"),
            "native_capture_interruption" to
                FIELDS.getValue("native_capture_interruption"),
            "native_capture_observation" to setOf("observation", "state", "api", "errorClass", "resultCode"),
            "native_capture_stale_rejected" to
                FIELDS.getValue("native_capture_stale_rejected"),
            "native_capture_monitor_fact" to FIELDS.getValue("native_capture_monitor_fact") - "clientSilenced",
            "native_ring_persisted" to FIELDS.getValue("native_ring_persisted"),
            "native_playback_begin" to FIELDS.getValue("native_playback_begin"),
            "native_playback_opened" to FIELDS.getValue("native_playback_opened"),
            "native_playback_append" to FIELDS.getValue("native_playback_append"),
            "native_playback_write" to FIELDS.getValue("native_playback_write") - "underrunCount",
            "native_playback_stream_terminal" to
                FIELDS.getValue("native_playback_stream_terminal"),
            "native_playback_drain" to FIELDS.getValue("native_playback_drain"),
            "native_playback_stop" to FIELDS.getValue("native_playback_stop") - "latencyMs",
            "native_playback_release" to FIELDS.getValue("native_playback_release") - "latencyMs",
            "native_playback_rollup" to FIELDS.getValue("native_playback_rollup") -
                setOf("lastResponseAudioSeq", "responseAudioSha256", "underrunCount", "firstWriteLatencyMs", "drainLatencyMs", "stopLatencyMs", "releaseLatencyMs"),
            "native_playback_interruption" to
                FIELDS.getValue("native_playback_interruption"),
        )

    /**
     * Field names whose values must be NativeVoiceDiagnosticValueV2.Integer. The set is shared by
     * native and JS events, so some names here, such as rawFrameCount, appear only in JS_FIELDS.
     */
    private val INTEGER_FIELDS =
        setOf(
            "sourcePlanIndex", "sourceAttemptOrdinal", "requestedSource", "actualSource",
            "appliedGain1000", "minBufferSizeBytes", "bufferSizeBytes", "initializationState",
            "recordingState", "audioSessionId", "sampleRateHz", "channelCount", "frameBytes",
            "readChunkMs", "readFrameSeq", "firstReadAtMs", "firstReadLatencyMs", "audioByteLength",
            "readDurationMs", "rawPeakInt16", "rawRmsInt16", "postGainPeakInt16",
            "postGainRmsInt16", "zeroRatio1000", "firstUsableFrameAtMs", "gapMs", "readGeneration",
            "attempt", "backoffMs", "zeroSignalMs", "recorderId", "atMs", "latencyMs", "attempts",
            "totalAudioBytes", "lastAudioSeq", "capturedDurationMs", "voicedEvidenceMs",
            "generation", "activeRecorderCount", "activeReaderCount",
            "lastReadDurationMs", "lastReadAudioBytes", "routeObservedAtMonotonicMs",
            "clientSilencedObservedAtMonotonicMs", "lastFrameGapMs", "maxFrameGapMs",
            "totalClippedSamples", "recoveryAttempt", "recoveryBackoffMs", "monitorFrameEventCount",
            "activeFrameEventCount", "transportChunkEventCount", "monitoredAudioBytes", "releaseAttempts",
            "nativePlaybackGeneration", "responseAudioSeq", "acceptedThroughResponseAudioSeq",
            "acceptedResponseAudioBytes", "queueDepth", "queueHighWater", "requestedBytes",
            "writtenBytes", "underrunCount", "lastResponseAudioSeq", "totalResponseAudioBytes",
            "playbackHeadPosition", "appendCount", "writeCount", "shortWriteCount",
            "zeroWriteCount", "negativeWriteCount", "firstWriteLatencyMs", "drainLatencyMs",
            "stopLatencyMs", "releaseLatencyMs",
            "sourcePlanSize", "plannedFirstSource", "selectedRequestedSource",
            "calibrationScale1000", "calibrationNoisePeakP75RawInt16", "responseAttemptOrdinal",
            "rawFrameCount", "rawAudioBytes", "transportChunkCount", "transportAudioBytes",
            "frameGapCount", "missingFrameCount", "maxPeakRawInt16", "heartbeatRttMs", "heartbeatJitterMs",
            "sendQueueDepth", "sendQueueHighWater", "lastSocketWriteLatencyMs", "lastSendAckLatencyMs",
            "zeroReadCount", "readErrorCode", "monitorSeq", "microphoneStreamSequence", "expectedSourceFrameCount",
            "zeroSamples", "totalSamples", "ringSequence", "receiptMicrophoneStreamSequence", "receiptCaptureEpoch",
            "receiptByteLength", "monitoredTotalAudioBytes", "frameDurationMs", "clippedSampleCount",
        )
    /**
     * Field names whose values must be NativeVoiceDiagnosticValueV2.Flag. kind tests
     * INTEGER_FIELDS first, so a name placed in both sets would be treated as an integer.
     */
    private val FLAG_FIELDS =
        setOf(
            "recordPermissionGranted", "appOpsSupported", "microphoneMuteSupported",
            "microphoneMuted", "sensorPrivacySupported", "microphoneSensorPrivacyEnabled",
            "screenInteractiveSupported", "screenInteractive", "communicationDeviceSupported",
            "routedDeviceObservationSupported", "wiredInputPresent", "bluetoothScoInputPresent",
            "phoneStateObservationSupported", "deviceIsSource", "deviceIsSink", "captureRevoked",
            "playbackStopped", "clientSilencedSupported", "routedDeviceSupported", "clientSilenced",
            "releaseConfirmed", "readerDrainConfirmed", "recorderCloseConfirmed",
            "physicalResourceOpen", "quarantined", "physicalReleaseRequired", "audioFocusResult",
            "shortWrite", "zeroWrite", "negativeWrite", "firstPhysicalWrite", "physicalReleased",
            "capturePermitted", "captureOwned", "networkOnline", "quarantineRequested", "readError",
        )

    /**
     * The value type a field must carry. The constant names are written into the canonical digest
     * text, so renaming a constant changes the digest.
     */
    internal enum class Kind {
        TEXT,
        INTEGER,
        FLAG,
    }

    /**
     * Derives the kind from the field name only. For example, "gapMs" gives INTEGER,
     * "captureRevoked" gives FLAG, and any unlisted name such as "route" or "classification" falls
     * through to TEXT.
     */
    internal fun kind(name: String): Kind = when (name) {
        in INTEGER_FIELDS -> Kind.INTEGER
        in FLAG_FIELDS -> Kind.FLAG
        else -> Kind.TEXT
    }

    /**
     * Returns true only when the field names fit the event's schema and each value's variant
     * matches the kind of its field.
     */
    fun accepts(eventName: String, fields: Map<String, NativeVoiceDiagnosticValueV2>): Boolean {
        // JS event names are checked first, so all of them share JS_FIELDS. An unknown event name
        // returns false before anything else is examined.
        val allowed = if (eventName in JS_EVENT_NAMES) JS_FIELDS else FIELDS[eventName] ?: return false
        // An event without a REQUIRED entry falls back to an empty set, and then only the
        // allowed-set check constrains the keys.
        val required = if (eventName in JS_EVENT_NAMES) JS_REQUIRED_FIELDS else REQUIRED[eventName] ?: emptySet()
        // Two set checks: no key may lie outside the allowed set, and every required name must be
        // present as a key. For example, native_capture_stall with only gapMs and result fails
        // because readGeneration is required, and adding an unknown key such as foo fails the
        // first check. An empty map passes here only when the required set is empty.
        if (!allowed.containsAll(fields.keys) || !fields.keys.containsAll(required)) return false
        // A missing value is only acceptable for optional fields; present values must match the field's kind.
        return fields.all { (name, value) ->
            if (value is NativeVoiceDiagnosticValueV2.Missing) name !in required else when (kind(name)) {
                // For native_capture_stall, gapMs must be an Integer value; a Text value is
                // rejected even when it holds digits.
                Kind.INTEGER -> value is NativeVoiceDiagnosticValueV2.Integer
                // Flag fields such as releaseConfirmed on native_capture_released must be Flag
                // values.
                Kind.FLAG -> value is NativeVoiceDiagnosticValueV2.Flag
                // TEXT covers every name outside the two kind sets. A numeric field added to an
                // event without also being added to INTEGER_FIELDS is therefore validated as text.
                Kind.TEXT -> value is NativeVoiceDiagnosticValueV2.Text
            }
        }
    }

    /**
     * Builds one line per event, sorted by name, in the form event:field:KIND:R or O for each
     * allowed field. Fields are sorted and joined by commas, lines are joined with newlines plus a
     * trailing newline, and the result is hashed.
     */
    fun canonicalDigestSha256(): String {
        // Example line: native_capture_stale_rejected gives
        // "native_capture_stale_rejected:result:TEXT:R,stage:TEXT:R", because both fields are
        // required text and "result" sorts before "stage". Sorting uses String natural order, so
        // every native_ event comes before every voice_ event.
        val canonical = (FIELDS.keys + JS_EVENT_NAMES).sorted().joinToString("\n") { event ->
            val allowed = (if (event in JS_EVENT_NAMES) JS_FIELDS else FIELDS.getValue(event)).sorted()
            // Required status is resolved exactly as in accepts, including the empty-set fallback,
            // so the digest reflects the same rules that validation enforces.
            val required = if (event in JS_EVENT_NAMES) JS_REQUIRED_FIELDS else REQUIRED[event] ?: emptySet()
            "$event:" +
                allowed.joinToString(",") { field -> "$field:${kind(field).name}:${if (field in required) "R" else "O"}" }
        } + "\n"
        // Hashes the UTF-8 bytes of the canonical text; every name in these tables is ASCII.
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(StandardCharsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, with negative bytes
        // formatted as their unsigned value, giving a 64-character string.
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Union of native and JS event names. Each name in it has a schema in accepts and a non-null
     * result from fields.
     */
    fun eventNames(): Set<String> = FIELDS.keys + JS_EVENT_NAMES

    /**
     * Returns the event's allowed set, the shared JS_FIELDS for any JS event, or null when the
     * name is unknown. Required status is not exposed here.
     */
    fun fields(eventName: String): Set<String>? = if (eventName in JS_EVENT_NAMES) JS_FIELDS else FIELDS[eventName]

    /**
     * Adds one name per event in the form voice_<stage>_<event>. For example, stage "ticket" with
     * event "request" adds voice_ticket_request.
     */
    private fun addStage(target: MutableSet<String>, stage: String, vararg events: String) {
        // Because target is a set, a repeated stage and event pair adds nothing new. The same
        // event word under two stages, such as failed for ticket and socket, gives two distinct
        // names.
        events.forEach { event -> target.add("voice_${stage}_$event") }
    }

    /**
     * Every name built here is validated with JS_FIELDS and JS_REQUIRED_FIELDS rather than a
     * per-event table. All these names start with voice_ and no FIELDS key does, so the JS-first
     * checks in accepts and fields never shadow a native event.
     */
    val JS_EVENT_NAMES = buildSet {
        // Semicolons only place two addStage calls on one line; each call registers its own stage.
        addStage(this, "activation", "enabled", "blocked"); addStage(this, "turn", "begin", "terminal")
        addStage(this, "ui", "live_start", "touch_down", "touch_up", "touch_cancel", "keyboard_text")
        addStage(this, "permission", "request", "granted", "denied", "error", "stale_result")
        addStage(this, "lifecycle", "page_show", "page_hide", "unmount", "foreground", "background", "logout")
        addStage(this, "ticket", "request", "granted", "failed")
        addStage(this, "socket", "connecting", "open", "protocol_selected", "epoch_changed", "reconnect", "closed", "failed")
        addStage(this, "transport", "send_attempt", "socket_write", "server_receipt", "retry", "resume", "rest_upload_attempt", "rest_upload_receipt")
        // Names such as voice_capture_native_opened and voice_capture_rollup are JS events. They
        // are separate from the native_capture_opened and native_capture_rollup schemas and use
        // the shared JS field set.
        addStage(this, "capture", "ptt_marked", "monitoring", "active", "open_failed", "lease_denied", "native_opened", "rollup", "detail_rollup")
        addStage(this, "vad", "marked", "finalize"); addStage(this, "finalize", "invoked", "terminal")
        addStage(this, "transcript", "transcribed", "empty")
        addStage(this, "response", "waiting_created", "text_ready", "receipt_pending", "awaiting_done", "done", "failed", "response_requested", "response_created", "not_reached")
        addStage(this, "playback", "streaming", "draining_playback", "physical_complete", "text_receipt", "failed", "not_reached")
        addStage(this, "privacy", "revoke_started", "released", "incident")
        addStage(this, "protocol", "quarantined", "response_quarantined", "correlation_rejected", "server_failed", "schema_rejected", "telemetry_core_lost")
    }
    /**
     * Allowed fields for every JS event. Their kinds still come from INTEGER_FIELDS and
     * FLAG_FIELDS: rawFrameCount is an integer, networkOnline is a flag, and names such as mode,
     * sourcePlan or wsReadyState are text.
     */
    val JS_FIELDS = setOf(
        "mode", "stage", "outcome", "reason", "analyticsSessionKey", "plannedFirstSource", "sourcePlan",
        "selectedRequestedSource", "actualSource", "routeId", "calibrationStatus",
        "calibrationScale1000", "calibrationNoisePeakP75RawInt16", "vadPhase", "responsePhase",
        "responseRequestId", "providerItemId", "responseAttemptOrdinal", "providerResponseId",
        "terminalKind", "rawFrameCount", "rawAudioBytes", "transportChunkCount", "transportAudioBytes",
        "frameGapCount", "missingFrameCount", "maxPeakRawInt16", "networkOnline",
        "networkClass", "heartbeatRttMs", "heartbeatJitterMs", "sendQueueDepth", "sendQueueHighWater",
        "wsReadyState", "lastSocketWriteLatencyMs", "lastSendAckLatencyMs",
    )
    /**
     * Required names for every JS event, each of which is also in JS_FIELDS. A JS event that lacks
     * networkClass, or carries it as Missing, fails accepts.
     */
    private val JS_REQUIRED_FIELDS = setOf("mode", "stage", "outcome", "plannedFirstSource", "sourcePlan", "routeId", "vadPhase", "rawFrameCount", "rawAudioBytes", "transportChunkCount", "transportAudioBytes", "frameGapCount", "missingFrameCount", "maxPeakRawInt16", "networkClass")
}
