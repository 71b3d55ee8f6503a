/*
 * Routes the callbacks of one recorder session, identified by `binding`, into `AudioStreamModule`.
 * Frames, telemetry, lease signals and the stop manifest are copied and handed to
 * `module.submitRecorderV2Bridge` with a `submitted` closure that emits the copy to JavaScript.
 * Diagnostics go to `scheduleNativeVoiceDiagnostic` under `begin.diagnosticScope`. The listener
 * keeps the latest telemetry snapshot for the final rollup, one-shot flags for first-event
 * diagnostics and a throttle timestamp. Pending start and turn-mark promises live on the module;
 * they are taken under `module.recorderV2Lock` and settled after the lock is released.
 */
package com.pririnix.app.audio

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * One instance serves one binding; nearly every callback first asks the module whether that
 * binding is still current, and drops or downgrades the event when it is not.
 */
internal class RecorderV2Listener(
    private val module: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val begin: AudioStreamModule.RecorderV2Begin,
) : RecorderSessionListenerV2 {
    /**
     * Written by `onTelemetry` only while the binding is current, and read by `onManifest` to
     * prefix the rollup; it stays null if no snapshot arrived, and the rollup then carries only
     * manifest fields.
     */
    private var latestTelemetry: RecorderRuntimeTelemetryV2? = null
    /**
     * This and the next flag take the Boolean returned by `scheduleNativeVoiceDiagnostic`, so when
     * scheduling reports false, the diagnostic is tried again on the next snapshot.
     */
    private var firstReadPersisted = false
    private var firstUsablePersisted = false
    /**
     * Also set by `onDiagnostic` when the recorder reports its own release result, which stops
     * `onPhysicalReleaseConfirmed` from writing its fallback record.
     */
    private var releasePersisted = false
    /**
     * `Long.MIN_VALUE` means nothing has been forwarded yet; it must be tested directly, because
     * `now - Long.MIN_VALUE` overflows to a negative number and would fail the one-second
     * comparison.
     */
    private var lastBridgeTelemetryAtMonotonicMs = Long.MIN_VALUE

    /**
     * Holds the most recent open telemetry from the open, reader-started or source-health
     * callbacks; `onRecorderOpened` and `onReaderStarted` set it without checking the binding.
     */
    var openTelemetry: RecorderOpenTelemetryV2? = null
        private set

    override fun onFrame(chunk: RecorderDrainedAudioChunkV2) {
        // The binding is checked before the copy and checked again inside the closure. A frame
        // whose binding is replaced between submission and delivery is therefore dropped at
        // delivery.
        if (!module.isCurrentRecorderV2Binding(binding)) return
        // The closure captures this copy rather than the incoming chunk; the sequence number and
        // byte length given to the bridge come from the same copy.
        val copy = chunk.copy()
        module.submitRecorderV2Bridge(
            binding = binding,
            delivery = NativeVoiceBridgeDeliveryV2.CORE_AUDIO,
            eventType = "TURN_FRAME",
            counter = copy.audioSeq,
            value = copy.audioByteLength,
            submitted = {
                if (module.isCurrentRecorderV2Binding(binding)) {
                    // Emitted only if the binding is still current when the bridge runs the
                    // closure.
                    module.emitRecorderV2AudioFrame(binding, copy)
                }
            },
        )
    }

    /**
     * Handles each monitor frame in up to three steps inside one bridge submission: persist it to
     * the ring and log the receipt, derive sanitized telemetry, then submit that telemetry as a
     * second, bounded-detail bridge event.
     */
    override fun onMonitorFrame(frame: RecorderMonitorFrameV2) {
        if (!module.isCurrentRecorderV2Binding(binding)) return
        val copy = frame.copy()
        module.submitRecorderV2Bridge(
            binding = binding,
            delivery = NativeVoiceBridgeDeliveryV2.CORE_AUDIO,
            eventType = "MONITOR_FRAME",
            counter = copy.monitorSeq,
            value = copy.audioByteLength,
            submitted = {
                if (!module.isCurrentRecorderV2Binding(binding)) {
                    // This labelled return leaves only the closure; `onMonitorFrame` itself has
                    // already returned.
                    return@submitRecorderV2Bridge
                }
                module.persistRecorderV2MonitorFrame(binding, copy)?.let { receipt ->
                    module.scheduleNativeVoiceDiagnostic(
                        diagnosticScope = begin.diagnosticScope,
                        eventType = "native_ring_persisted",
                        fields = mapOf(
                            "monitorSeq" to module.diagInt(copy.monitorSeq),
                            "microphoneStreamSequence" to module.diagInt(copy.microphoneStreamSequence),
                            "audioByteLength" to module.diagInt(copy.audioByteLength),
                            "expectedSourceFrameCount" to module.diagInt(copy.expectedSourceFrameCount.toLong()),
                            "rawPeakInt16" to module.diagInt(copy.rawPeakInt16.toLong()),
                            "rawRmsInt16" to module.diagInt(copy.rawRmsInt16.toLong()),
                            "postGainPeakInt16" to module.diagInt(copy.postGainPeakInt16.toLong()),
                            "postGainRmsInt16" to module.diagInt(copy.postGainRmsInt16.toLong()),
                            "zeroSamples" to module.diagInt(copy.zeroSamples.toLong()),
                            "totalSamples" to module.diagInt(copy.totalSamples.toLong()),
                            "persistenceState" to module.diagText(receipt.persistenceState),
                            "ringSequence" to module.diagInt(receipt.ringSequence),
                            "receiptMicrophoneStreamSequence" to
                                module.diagInt(receipt.microphoneStreamSequence),
                            "receiptCaptureEpoch" to module.diagInt(receipt.captureEpoch),
                            "receiptByteLength" to module.diagInt(receipt.byteLength.toLong()),
                            "quarantineRequested" to module.diagFlag(receipt.quarantineRequested),
                        ),
                        receipt = null,
                    )
                }
                RecorderTelemetrySanitizerV2.monitorTelemetry(copy)?.let { telemetry ->
                    module.persistRecorderMonitorTelemetry(telemetry)
                    // Runs only when the sanitizer yields telemetry for this frame. That telemetry
                    // has already been persisted at this point, and it is submitted with no
                    // counter and a zero value.
                    module.submitRecorderV2Bridge(
                        binding = binding,
                        delivery = NativeVoiceBridgeDeliveryV2.BOUNDED_DETAIL,
                        eventType = "TELEMETRY",
                        counter = null,
                        value = 0,
                        submitted = {
                            if (module.isCurrentRecorderV2Binding(binding)) {
                                // Emits, logs the monitor fact, then evaluates the open turn, all
                                // inside the same re-check of the binding.
                                module.emitRecorderV2Telemetry(binding, telemetry)
                                module.scheduleNativeVoiceDiagnostic(
                                    diagnosticScope = begin.diagnosticScope,
                                    eventType = "native_capture_monitor_fact",
                                    fields = module.recorderMonitorTelemetryFields(telemetry),
                                    receipt = null,
                                )
                                // Evaluation uses the telemetry's own `elapsedRealtimeMs`, not the
                                // time at which the closure runs.
                                module.evaluateRecorderOpenTurn(telemetry.elapsedRealtimeMs)
                            }
                        },
                    )
                }
            },
        )
    }

    override fun onActiveFrame(frame: RecorderActiveFrameV2) {
        if (!module.isCurrentRecorderV2Binding(binding)) return
        val copy = frame.copy()
        module.submitRecorderV2Bridge(
            binding = binding,
            delivery = NativeVoiceBridgeDeliveryV2.CORE_AUDIO,
            eventType = "ACTIVE_FRAME",
            counter = copy.activeFrameSeq,
            value = copy.audioByteLength,
            submitted = {
                if (!module.isCurrentRecorderV2Binding(binding)) return@submitRecorderV2Bridge
                module.emitRecorderV2ActiveFrame(binding, copy)
            },
        )
    }

    /**
     * Stale snapshots are ignored entirely: they do not become `latestTelemetry` and feed no
     * diagnostic.
     */
    override fun onTelemetry(snapshot: RecorderRuntimeTelemetryV2) {
        if (!module.isCurrentRecorderV2Binding(binding)) return
        latestTelemetry = snapshot
        // Fires once, after the first snapshot that carries `firstReadAtMs`. Every other nullable
        // field is written as `diagMissing()` rather than being left out.
        if (!firstReadPersisted && snapshot.firstReadAtMs != null) {
            firstReadPersisted = module.scheduleNativeVoiceDiagnostic(
                diagnosticScope = begin.diagnosticScope,
                eventType = "native_capture_first_read",
                fields = mapOf(
                    "readFrameSeq" to (snapshot.readFrameSeq?.let(module::diagInt) ?: module.diagMissing()),
                    "firstReadAtMs" to module.diagInt(snapshot.firstReadAtMs),
                    "firstReadLatencyMs" to (snapshot.firstReadLatencyMs?.let(module::diagInt) ?: module.diagMissing()),
                    "audioByteLength" to (snapshot.lastReadAudioBytes?.let(module::diagInt) ?: module.diagMissing()),
                    "readDurationMs" to (snapshot.lastReadDurationMs?.let(module::diagInt) ?: module.diagMissing()),
                    "rawPeakInt16" to (snapshot.rawPeakInt16?.let { module.diagInt(it.toLong()) } ?: module.diagMissing()),
                    "rawRmsInt16" to (snapshot.rawRmsInt16?.let { module.diagInt(it.toLong()) } ?: module.diagMissing()),
                    "postGainPeakInt16" to (snapshot.postGainPeakInt16?.let { module.diagInt(it.toLong()) } ?: module.diagMissing()),
                    "postGainRmsInt16" to (snapshot.postGainRmsInt16?.let { module.diagInt(it.toLong()) } ?: module.diagMissing()),
                    "zeroRatio1000" to (snapshot.zeroRatio1000?.let { module.diagInt(it.toLong()) } ?: module.diagMissing()),
                ),
                receipt = null,
            )
        }
        // Same one-shot pattern for the first usable frame; `appliedGain1000` is non-null here and
        // is always included.
        if (!firstUsablePersisted && snapshot.firstUsableFrameAtMs != null) {
            firstUsablePersisted = module.scheduleNativeVoiceDiagnostic(
                diagnosticScope = begin.diagnosticScope,
                eventType = "native_capture_first_usable_frame",
                fields = mapOf(
                    "readFrameSeq" to (snapshot.readFrameSeq?.let(module::diagInt) ?: module.diagMissing()),
                    "firstUsableFrameAtMs" to module.diagInt(snapshot.firstUsableFrameAtMs),
                    "rawPeakInt16" to (snapshot.rawPeakInt16?.let { module.diagInt(it.toLong()) } ?: module.diagMissing()),
                    "postGainPeakInt16" to (snapshot.postGainPeakInt16?.let { module.diagInt(it.toLong()) } ?: module.diagMissing()),
                    "appliedGain1000" to module.diagInt(snapshot.appliedGain1000),
                ),
                receipt = null,
            )
        }
        // Telemetry is forwarded to the bridge at most once per second.
        val nowMonotonicMs = System.nanoTime() / 1_000_000L
        // Example: after a forward at 5000 ms, a snapshot at 5600 ms is skipped and one at 6000 ms
        // is forwarded and becomes the new base. Skipped snapshots still update `latestTelemetry`
        // and can still fire the first-event diagnostics above.
        if (
            lastBridgeTelemetryAtMonotonicMs == Long.MIN_VALUE ||
            nowMonotonicMs - lastBridgeTelemetryAtMonotonicMs >= 1_000L
        ) {
            // The timestamp is taken at submission, so throttling counts from when a snapshot was
            // queued, not from when it was emitted.
            lastBridgeTelemetryAtMonotonicMs = nowMonotonicMs
            val telemetry = snapshot.copy()
            module.submitRecorderV2Bridge(
                binding = binding,
                delivery = NativeVoiceBridgeDeliveryV2.BOUNDED_DETAIL,
                eventType = "TELEMETRY",
                counter = null,
                value = 0,
                submitted = {
                    if (module.isCurrentRecorderV2Binding(binding)) {
                        module.emitRecorderV2Telemetry(binding, telemetry)
                    }
                },
            )
        }
    }

    /**
     * Has no binding check at entry. Both diagnostics are scheduled whatever the binding state,
     * and only the bridge forward depends on `completeRecorderV2Manifest`.
     */
    override fun onManifest(manifest: RecorderStopManifestV2) {
        // With Kotlin's map `+`, entries on the right replace equal keys on the left, so manifest
        // fields win over any telemetry field of the same name.
        val telemetryFields = latestTelemetry?.let(module::diagnosticTelemetryFields).orEmpty()
        module.scheduleNativeVoiceDiagnostic(
            diagnosticScope = begin.diagnosticScope,
            eventType = "native_capture_rollup",
            fields = telemetryFields + mapOf(
                "totalAudioBytes" to module.diagInt(manifest.totalAudioBytes),
                "lastAudioSeq" to (manifest.lastAudioSeq?.let(module::diagInt) ?: module.diagMissing()),
                "audioSha256" to module.diagToken(manifest.audioSha256),
                "capturedDurationMs" to module.diagInt(manifest.capturedDurationMs),
                "voicedEvidenceMs" to module.diagInt(manifest.voicedEvidenceMs),
                "classification" to module.diagText(manifest.classification.name),
            ),
            receipt = null,
        )
        // A null `releaseProof` reports both drain and close as false, because of the `== true`
        // comparisons.
        module.scheduleNativeVoiceDiagnostic(
            diagnosticScope = begin.diagnosticScope,
            eventType = "native_capture_released",
            fields = mapOf(
                "releaseConfirmed" to module.diagFlag(manifest.releaseConfirmed),
                "readerDrainConfirmed" to module.diagFlag(manifest.releaseProof?.readerDrainConfirmed == true),
                "recorderCloseConfirmed" to module.diagFlag(manifest.releaseProof?.recorderCloseConfirmed == true),
                "totalAudioBytes" to module.diagInt(manifest.totalAudioBytes),
                "lastAudioSeq" to (manifest.lastAudioSeq?.let(module::diagInt) ?: module.diagMissing()),
                "capturedDurationMs" to module.diagInt(manifest.capturedDurationMs),
                "voicedEvidenceMs" to module.diagInt(manifest.voicedEvidenceMs),
                "classification" to module.diagText(manifest.classification.name),
            ),
            receipt = null,
        )
        // Copies `releaseProof` and each drained chunk into a new list, so the forwarded manifest
        // does not share those nested objects with the argument.
        val stableManifest = manifest.copy(
            releaseProof = manifest.releaseProof?.copy(),
            drainedChunks = manifest.drainedChunks.map { it.copy() },
        )
        // When the module does not accept completion for this binding and context, nothing is
        // forwarded; the two diagnostics above have already been scheduled.
        if (!module.completeRecorderV2Manifest(binding, begin.context, stableManifest)) return
        // Unlike the frame closures, this one forwards without re-checking the binding; the
        // completion call just above is its gate.
        module.submitRecorderV2Bridge(
            binding = binding,
            delivery = NativeVoiceBridgeDeliveryV2.CORE_AUDIO,
            eventType = "STOP_MANIFEST",
            counter = stableManifest.lastAudioSeq,
            value = 0,
            submitted = { module.forwardRecorderV2Manifest(stableManifest) },
        )
    }

    /**
     * A warm open settles the pending start as `WARM_PAUSED`, after the opened diagnostic is
     * scheduled.
     */
    override fun onRecorderOpened(telemetry: RecorderOpenTelemetryV2) {
        openTelemetry = telemetry
        module.scheduleNativeVoiceDiagnostic(
            diagnosticScope = begin.diagnosticScope,
            eventType = "native_capture_opened",
            fields = module.recorderOpenDiagnosticFields(telemetry, null),
            receipt = null,
        )
        // `warm = true` tells the module that the recorder is open but paused, as opposed to
        // reading.
        module.settleRecorderV2Start(binding, warm = true, receivedKind = "WARM_PAUSED", open = telemetry, begin = begin)
    }

    /**
     * Settles the start as `MONITORING` directly, with no diagnostic and no bridge event.
     */
    override fun onReaderStarted(telemetry: RecorderOpenTelemetryV2) {
        openTelemetry = telemetry
        module.settleRecorderV2Start(binding, warm = false, receivedKind = "MONITORING", open = telemetry, begin = begin)
    }

    /**
     * Resolves a pending turn mark only if the module's current binding, the pending mark binding
     * and the pending request all match this call.
     */
    override fun onTurnMarkPrepared(request: RecorderTurnMarkRequestV2, response: RecorderTurnMarkResponseV2) {
        // The promise is taken, and all three pending fields are cleared together, inside the
        // lock; resolving happens outside it.
        val promise = synchronized(module.recorderV2Lock) {
            if (
                module.recorderV2Binding != binding ||
                module.pendingV2MarkBinding != binding ||
                module.pendingV2MarkRequest != request
            ) {
                // This `return` leaves `onTurnMarkPrepared` itself, because `synchronized` is
                // inline.
                return
            }
            val current = module.pendingV2Mark
            module.pendingV2Mark = null
            module.pendingV2MarkRequest = null
            module.pendingV2MarkBinding = null
            current
        }
        // The promise may be null even after a match; `?.` then skips resolution.
        promise?.resolve(module.recorderTurnMarkResponseToMap(binding, request, response))
    }

    /**
     * Unlike the prepared path, failure does not require the module's current binding to equal
     * this one; a matching pending binding and request are enough.
     */
    override fun onTurnMarkFailed(request: RecorderTurnMarkRequestV2, failureCode: String) {
        val promise = synchronized(module.recorderV2Lock) {
            if (
                module.pendingV2MarkBinding != binding ||
                module.pendingV2MarkRequest != request
            ) {
                return
            }
            val current = module.pendingV2Mark
            module.pendingV2Mark = null
            module.pendingV2MarkRequest = null
            module.pendingV2MarkBinding = null
            current
        }
        // The reject code gets a prefix, so failure code "X" rejects with "RECORDER_V2_X" and
        // message "X".
        promise?.reject("RECORDER_V2_$failureCode", failureCode)
    }

    /**
     * A reopen only refreshes `openTelemetry` and logs an opened diagnostic; it does not settle a
     * start or emit a bridge event.
     */
    override fun onSourceHealthReopened(telemetry: RecorderOpenTelemetryV2) {
        if (!module.isCurrentRecorderV2Binding(binding)) return
        openTelemetry = telemetry
        module.scheduleNativeVoiceDiagnostic(
            diagnosticScope = begin.diagnosticScope,
            eventType = "native_capture_opened",
            fields = module.recorderOpenDiagnosticFields(telemetry, null),
            receipt = null,
        )
    }

    /**
     * On validation, the closure settles the start as `MONITORING`, emits the open event, then
     * logs the opened diagnostic, in that order and only if the binding is still current.
     */
    override fun onSourceHealthValidated(telemetry: RecorderOpenTelemetryV2) {
        if (!module.isCurrentRecorderV2Binding(binding)) return
        openTelemetry = telemetry
        val stable = telemetry.copy()
        module.submitRecorderV2Bridge(
            binding = binding,
            delivery = NativeVoiceBridgeDeliveryV2.CORE_AUDIO,
            eventType = "MONITOR_READY",
            counter = null,
            value = 0,
            submitted = {
                if (!module.isCurrentRecorderV2Binding(binding)) return@submitRecorderV2Bridge
                module.settleRecorderV2Start(
                    binding = binding,
                    warm = false,
                    receivedKind = "MONITORING",
                    open = stable,
                    begin = begin,
                )
                module.emitRecorderV2Open(binding, stable)
                module.scheduleNativeVoiceDiagnostic(
                    diagnosticScope = begin.diagnosticScope,
                    eventType = "native_capture_opened",
                    fields = module.recorderOpenDiagnosticFields(stable, null),
                    receipt = null,
                )
            },
        )
    }

    /**
     * A stale binding's diagnostic is not forwarded. A fixed stale-rejected record is written
     * instead, and the original event name and fields are dropped.
     */
    override fun onDiagnostic(eventName: String, fields: Map<String, NativeVoiceDiagnosticValueV2>) {
        if (!module.isCurrentRecorderV2Binding(binding)) {
            module.scheduleNativeVoiceDiagnostic(
                diagnosticScope = begin.diagnosticScope,
                eventType = "native_capture_stale_rejected",
                fields = mapOf(
                    "stage" to module.diagText("DIAGNOSTIC_CALLBACK"),
                    "result" to module.diagText("STALE_BINDING"),
                ),
                receipt = null,
            )
            return
        }
        // Marks the release as persisted whenever this event name passes through, whatever the
        // scheduler returns.
        if (eventName == "native_capture_recorder_release_result") releasePersisted = true
        module.scheduleNativeVoiceDiagnostic(begin.diagnosticScope, eventName, fields, null)
    }

    /**
     * Has no binding check. It writes a fallback `RELEASED` record only if none has been
     * persisted, with latency and attempts missing, then always completes the physical release on
     * the module.
     */
    override fun onPhysicalReleaseConfirmed() {
        if (!releasePersisted) {
            releasePersisted = module.scheduleNativeVoiceDiagnostic(
                diagnosticScope = begin.diagnosticScope,
                eventType = "native_capture_recorder_release_result",
                fields = mapOf(
                    "result" to module.diagText("RELEASED"),
                    "latencyMs" to module.diagMissing(),
                    "attempts" to module.diagMissing(),
                    "physicalResourceOpen" to module.diagFlag(false),
                    "quarantined" to module.diagFlag(false),
                ),
                receipt = null,
            )
        }
        module.completeRecorderV2PhysicalRelease(binding)
    }

    /**
     * The bridge event is deferred through the closure, but the command diagnostic below is
     * scheduled immediately, regardless of when or whether the emit happens.
     */
    override fun onCaptureLeaseChanged(effect: RecorderEffectV2.CaptureLeaseSignal) {
        if (!module.isCurrentRecorderV2Binding(binding)) return
        val stable = effect.copy()
        module.submitRecorderV2Bridge(
            binding = binding,
            delivery = NativeVoiceBridgeDeliveryV2.CORE_AUDIO,
            eventType = "CAPTURE_LEASE",
            counter = stable.signalGeneration,
            value = 0,
            submitted = {
                if (!module.isCurrentRecorderV2Binding(binding)) return@submitRecorderV2Bridge
                module.emitRecorderV2CaptureLease(binding, stable)
            },
        )
        // The counts are derived from the flags: `captureOwned` true gives `activeRecorderCount`
        // 1, and `capturePermitted` false gives `activeReaderCount` 0.
        module.scheduleNativeVoiceDiagnostic(
            diagnosticScope = begin.diagnosticScope,
            eventType = "native_capture_command",
            fields = mapOf(
                "command" to module.diagText("CAPTURE_LEASE"),
                "generation" to module.diagInt(stable.signalGeneration),
                "capturePermitted" to module.diagFlag(stable.capturePermitted),
                "captureOwned" to module.diagFlag(stable.captureOwned),
                "activeRecorderCount" to module.diagInt(if (stable.captureOwned) 1L else 0L),
                "activeReaderCount" to module.diagInt(if (stable.capturePermitted) 1L else 0L),
            ),
            receipt = null,
        )
    }

    /**
     * A stale incident is only written to logcat, with no event, diagnostic or promise rejection.
     */
    override fun onIncident(stage: String, message: String) {
        if (!module.isCurrentRecorderV2Binding(binding)) {
            Log.e(
                module.tag,
                "Ignoring stale Recorder V2 incident binding=${binding.bindingId} stage=$stage",
            )
            return
        }
        Log.e(module.tag, "Recorder V2 incident stage=$stage message=$message")
        module.scheduleNativeVoiceDiagnostic(
            diagnosticScope = begin.diagnosticScope,
            eventType = "native_capture_command",
            fields = mapOf(
                "command" to module.diagText("INCIDENT"),
                "reason" to module.diagToken(stage),
                "result" to module.diagText("FAILED"),
            ),
            receipt = null,
        )
        val map: WritableMap = Arguments.createMap()
        map.putString("coordinatorId", binding.coordinatorId)
        map.putString("clientTurnId", binding.clientTurnId)
        map.putDouble("turnGeneration", binding.turnGeneration.toDouble())
        map.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
        map.putString("leaseId", binding.leaseId)
        map.putDouble("pageEpoch", binding.pageEpoch.toDouble())
        map.putString("sessionKey", begin.sessionKey)
        map.putString("policyAssignmentId", begin.policyAssignmentId)
        map.putString("stage", stage)
        // Uppercases the stage and turns every character outside A-Z, 0-9 and underscore into '_';
        // for example, "effect-pump" becomes "RECORDER_V2_EFFECT_PUMP".
        map.putString("message", "RECORDER_V2_${stage.uppercase().replace(Regex("[^A-Z0-9_]"), "_")}")
        module.sendEventAny("onRecordingErrorV2", map)
        // Assigned inside the lock and rejected after it, so `Promise.reject` never runs while
        // `recorderV2Lock` is held.
        var pendingStart: Promise? = null
        synchronized(module.recorderV2Lock) {
            if (
                module.pendingV2StartBinding == binding &&
                stage in setOf("open", "read", "effect-pump", "coordinator-callback", "release-proof")
            ) {
                // Taken only when the pending start belongs to this binding and the stage is one
                // of the five listed; any other stage leaves the start pending.
                pendingStart = module.pendingV2Start
                module.pendingV2Start = null
                module.pendingV2StartBinding = null
                module.pendingV2StartPrewarm = false
                // `cancel(false)` stops the start timeout without interrupting it if it is already
                // running.
                module.pendingV2StartTimeout?.cancel(false)
                module.pendingV2StartTimeout = null
            }
            // After the branch, `pendingStart` is kept only when `module.pendingV2Start` is null,
            // which holds once the branch has taken the promise. When the branch did not run,
            // `pendingStart` ends as null whether or not a start is pending.
            pendingStart = pendingStart ?: module.pendingV2Start
            if (module.pendingV2Start != null) pendingStart = null
        }
        // The rejection message joins stage and message with a colon, so stage "read" and message
        // "m" give "read:m".
        pendingStart?.reject("RECORDER_V2_PHYSICAL_ERROR", "$stage:$message")
    }
}
