/*
 * Serves four groups of JS calls under the name "AudioStream": Recorder V2 capture, the native
 * voice diagnostics outbox and turn transaction registry, response playback V2, and legacy V1
 * capture, playback and push-to-talk. Recorder V2 requests are parsed against exact key sets and
 * matched to the current binding. Their promises are then parked in fields guarded by
 * recorderV2Lock until a session callback, a timer, a refusal or a revocation takes and settles
 * them, each exactly once. Diagnostics and registry calls go to process-wide state, and playback
 * V2 goes to a lazily built manager. initialize registers for host lifecycle, and pause, resume,
 * destroy and invalidate fan out to every group.
 */
package com.pririnix.app.audio

import android.Manifest
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.audiofx.AudioEffect
import android.os.Build
import android.util.Log
import java.lang.reflect.Modifier
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The React Native module that is the hub of the audio package: Recorder V2 capture, the native
 * voice diagnostics outbox and turn transaction registry, response playback V2, and legacy V1
 * capture and playback.
 */
class AudioStreamModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    /**
     * JS reaches this module as NativeModules.AudioStream; the example host finds it by this name
     * too.
     */
    override fun getName(): String = "AudioStream"

    /**
     * Built on each call from both capability groups; with putAll order, a key present in both
     * would take the diagnostics value.
     */
    override fun getConstants(): Map<String, Any> {
        val constants = HashMap<String, Any>()
        constants.putAll(recorderV2Capabilities())
        constants.putAll(diagnosticsRegistryCapabilities())
        return constants
    }

    /**
     * Registered first, so onHostResume, onHostPause and onHostDestroy reach the recorder,
     * playback and legacy parts from here on.
     */
    override fun initialize() {
        reactContext.addLifecycleEventListener(this)
        // The outbox is read from disk here, not on the first diagnostic's audio thread.
        NativeVoiceProcessStateV2.writer(reactContext)
        // Reading value builds VoiceAudioEnvironmentV2 now, instead of on its first use by
        // playback focus or a lifecycle callback.
        audioEnvironmentLazy.value
    }

    /**
     * The listener is removed before any teardown, so no host callback runs against sessions being
     * closed. Recorder V2 goes first: its sessions are told the host is gone and its bridge and
     * executors are shut. Response playback stops next, then legacy audio is released.
     */
    override fun invalidate() {
        reactContext.removeLifecycleEventListener(this)
        recorderV2Invalidate()
        stopAllResponsePlaybackV2("invalidate")
        releaseLegacyAudio("INVALIDATE")
        // Diagnostics queued so far still reach the outbox; the next module instance starts a new writer.
        NativeVoiceProcessStateV2.closeWriter(2_000L)
    }

    // region Recorder V2
    internal val tag = "AudioStreamModule"

    // Without a running JS instance the event is dropped; a bridge task then still counts as
    // delivered.
    internal fun sendEventAny(eventName: String, params: Any?) {
        // Checked on every emit: events sent before JS is running, or after it is gone, are lost
        // rather than queued.
        if (!reactContext.hasActiveReactInstance()) return
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /** Key of a turn's diagnostic scope: the identity of its binding without the binding id. */
    internal data class RecorderDiagnosticScopeKey(
        val coordinatorId: String,
        val clientTurnId: String,
        val turnGeneration: Long,
        val nativeCaptureGeneration: Long,
        val leaseId: String,
        val pageEpoch: Long,
    )

    /** One accepted beginRecordingV2 request; the audio format, cursor and minVoicedMs are in context. */
    internal class RecorderV2Begin(
        val coordinatorId: String,
        val leaseId: String,
        val pageEpoch: Long,
        val context: RecorderDrainContextV2,
        val sourcePlan: List<RecorderSourcePlanEntryV2>,
        val calibrationSourceKey: String?,
        val calibratedPeakFloorRawInt16: Int,
        val calibratedNoisePeakP75RawInt16: Int,
        val recoveryPolicy: RecorderRecoveryPolicyV2,
        val sourceHealthPolicy: RecorderSourceHealthPolicyV2,
        val sessionKey: String,
        val policyAssignmentId: String,
        val diagnosticScope: NativeVoiceDiagnosticScopeV2?,
        val prewarm: Boolean,
    )

    /** No native ring store exists, so no monitor frame ever gets this receipt. */
    internal class RecorderV2MonitorRingReceipt(
        val persistenceState: String,
        val ringSequence: Long,
        val microphoneStreamSequence: Long,
        val captureEpoch: Long,
        val byteLength: Int,
        val quarantineRequested: Boolean,
    )

    private class RecorderV2ReleaseWaiter(
        val sessions: List<RecorderSessionV2>,
        val deadlineAtMs: Long,
        val complete: (Boolean) -> Unit,
    )

    // Every field below is guarded by recorderV2Lock. Session methods are never called while it is
    // held, because session callbacks take it.
    internal val recorderV2Lock = Any()
    /**
     * The identity that every session callback and every later request is matched against; each
     * beginRecordingV2 replaces it, which makes earlier bindings stale at once.
     */
    internal var recorderV2Binding: RecorderCallbackIdentityV2? = null
    /**
     * The start promise waiting for a session signal. pendingV2StartBinding names whose signal may
     * settle it, and pendingV2StartPrewarm says whether any signal will do or only MONITORING.
     */
    internal var pendingV2Start: Promise? = null
    internal var pendingV2StartBinding: RecorderCallbackIdentityV2? = null
    internal var pendingV2StartPrewarm = false
    /**
     * Cancelled whenever the start settles by another path, so the 5 s rejection only fires for an
     * unanswered start.
     */
    internal var pendingV2StartTimeout: ScheduledFuture<*>? = null
    /**
     * A turn mark left PENDING by the session, with the request and binding that its later
     * settlement is checked against.
     */
    internal var pendingV2Mark: Promise? = null
    internal var pendingV2MarkRequest: RecorderTurnMarkRequestV2? = null
    internal var pendingV2MarkBinding: RecorderCallbackIdentityV2? = null
    /**
     * A stopAndSnapshot waiting for its manifest, with the 2 s timer that rejects it if none
     * arrives.
     */
    private var pendingV2Stop: Promise? = null
    private var pendingV2StopBinding: RecorderCallbackIdentityV2? = null
    private var pendingV2StopTimeout: ScheduledFuture<*>? = null
    /**
     * Volatile because playback events and the foreground handler read it without taking
     * recorderV2Lock.
     */
    @Volatile private var recorderV2Session: RecorderSessionV2? = null
    /**
     * The begin parameters of the current binding. Telemetry, stop checkpoints, and playback and
     * environment diagnostics take their session key and diagnostic scope from here.
     */
    private var recorderV2Begin: RecorderV2Begin? = null
    private var recorderV2Listener: RecorderV2Listener? = null
    // Sessions not yet known to be physically released, the current one included.
    private val recorderV2Sessions = LinkedHashMap<RecorderCallbackIdentityV2, RecorderSessionV2>()
    /**
     * Pending forceReleaseAndSnapshot and privacyRevoke answers; checkRecorderV2Releases completes
     * each when its sessions are released or its deadline passes.
     */
    private val recorderV2ReleaseWaiters = ArrayList<RecorderV2ReleaseWaiter>()

    /**
     * Incremented for each begin, so two begins with identical request fields still get distinct
     * bindings, and callbacks of the first are refused.
     */
    private val recorderV2BindingIds = AtomicLong()
    /**
     * True while one release check is queued on the timer; scheduleRecorderV2ReleaseCheck never
     * queues a second.
     */
    private val recorderV2ReleaseCheckScheduled = AtomicBoolean(false)
    /**
     * Written by host resume and pause and passed to every session.begin, so a begin made in the
     * background learns it at once.
     */
    @Volatile private var recorderV2Foreground = false
    /**
     * One SecureRandom serves every id that secureRandomIdV2Sync generates.
     */
    private val recorderV2SecureRandom = SecureRandom()
    /**
     * Milliseconds from System.nanoTime, which is monotonic and unaffected by wall-clock changes;
     * every Recorder V2 budget and deadline is measured on it.
     */
    private val recorderV2Clock = RecorderWallClockV2 { System.nanoTime() / 1_000_000L }
    private val recorderV2DeviceFactory = RecorderAudioRecordDeviceFactoryV2()
    /**
     * Dispatcher that submitRecorderV2Bridge hands deliveries to; invalidate closes it with a 500
     * ms join.
     */
    internal val nativeVoiceBridge = NativeVoiceBridgeDispatcherV2()
    // The pump blocks for the deadline of an open or a stop, so effects get their own thread.
    private val recorderV2EffectExecutor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "pririnix-recorder-v2-effects").apply { isDaemon = true }
    }
    /**
     * Runs the start and stop timeouts and the 25 ms release checks, on a daemon thread that never
     * keeps the process alive.
     */
    private val recorderV2Timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "pririnix-recorder-v2-timer").apply { isDaemon = true }
    }
    /**
     * A start is rejected after 5 s without a settling signal, a stop after 2 s without a
     * manifest, and a release wait gives up after 1.5 s. The other three values are deadlines
     * handed to sessions: now + 900 ms for a user stop, + 800 ms for a forced release, + 350 ms
     * for a privacy revoke.
     */
    private val recorderV2StartTimeoutMs = 5_000L
    private val recorderV2StopTimeoutMs = 2_000L
    private val recorderV2ReleaseWaitMs = 1_500L
    private val recorderV2UserStopBudgetMs = 900L
    private val recorderV2ForceReleaseBudgetMs = 800L
    private val recorderV2PrivacyBudgetMs = 350L
    /**
     * An acknowledgement carries the binding's identity keys plus the cursor; bridgeInput requires
     * exactly this set.
     */
    private val recorderV2AckKeys =
        RecorderNativeContractV2.MONITOR_START_KEYS + setOf("acceptedThroughAudioSeq", "totalAudioBytes", "audioSha256")

    /** Recorder capability values (RecorderNativeContractV2.CAPABILITY_KEYS) for getConstants. */
    internal fun recorderV2Capabilities(): Map<String, Any> = mapOf(
        "contractVersion" to RecorderNativeContractV2.CONTRACT_VERSION,
        "liveCoordinator" to true,
        "monitoringTurnBoundary" to true,
        "compiledMaxPreRollMs" to RecorderCaptureBoundaryV2.COMPILED_MAX_PRE_ROLL_MS,
        "monitorFrameEvent" to true,
        "activeFrameEvent" to true,
        "turnFrameEvent" to true,
    )

    /**
     * Parses the request, then builds a fresh binding, listener and session, makes them current
     * and begins the session. The promise is settled later by settleRecorderV2Start or by the 5 s
     * timer. A refusal or exception here, or a newer begin, settles it sooner.
     */
    @ReactMethod
    fun beginRecordingV2(request: ReadableMap, promise: Promise) {
        val begin: RecorderV2Begin
        val binding: RecorderCallbackIdentityV2
        val listener: RecorderV2Listener
        val session: RecorderSessionV2
        try {
            // The request must have exactly BEGIN_KEYS. A missing, extra or mistyped value throws
            // IllegalArgumentException, which is rejected below as RECORDER_V2_INVALID_REQUEST
            // before any state changes.
            begin = parseRecorderV2Begin(bridgeInput(request, RecorderNativeContractV2.BEGIN_KEYS))
            // A new binding id plus the six identity values of the request; this binding's
            // turnMarkOwnership() is what later requests must repeat exactly.
            binding = RecorderCallbackIdentityV2(
                recorderV2BindingIds.incrementAndGet(),
                begin.coordinatorId,
                begin.context.clientTurnId,
                begin.context.turnGeneration,
                begin.context.nativeCaptureGeneration,
                begin.leaseId,
                begin.pageEpoch,
            )
            listener = RecorderV2Listener(this, binding, begin)
            // The session starts on the first plan entry's source, or on
            // MediaRecorder.AudioSource.MIC when the plan is empty.
            session = RecorderSessionV2(
                context = begin.context,
                coordinatorId = begin.coordinatorId,
                initialSource = begin.sourcePlan.firstOrNull()?.source ?: MediaRecorder.AudioSource.MIC,
                proofVerifier = recorderReleaseProofAuthenticator,
                adapterFactory = recorderV2AdapterFactory(binding, begin),
                effectExecutor = recorderV2EffectExecutor,
                listener = listener,
                clock = recorderV2Clock,
            )
        } catch (error: IllegalArgumentException) {
            // Nothing has been installed yet, so this rejection leaves the current session and its
            // pending promises untouched.
            promise.reject("RECORDER_V2_INVALID_REQUEST", error.message ?: "invalid request", error)
            return
        }
        // Installed before begin: the session's callbacks can settle the start before begin returns.
        val (superseded, previous) = synchronized(recorderV2Lock) {
            // A new begin supersedes every pending promise, the stop included, since no manifest
            // of the old turn can settle a stop once the binding is replaced.
            val superseded = takeRecorderV2PendingLocked(includeStop = true)
            val previous = recorderV2Session
            recorderV2Binding = binding
            recorderV2Session = session
            recorderV2Begin = begin
            recorderV2Listener = listener
            // The new session joins the release-tracking map. The previous one stays there until
            // it is released, so privacyRevoke and host destroy still reach it.
            recorderV2Sessions[binding] = session
            pendingV2Start = promise
            pendingV2StartBinding = binding
            pendingV2StartPrewarm = begin.prewarm
            // Scheduled while the lock is held, so the timer is recorded together with the promise
            // it may reject.
            pendingV2StartTimeout = recorderV2StartTimeout(promise)
            superseded to previous
        }
        // Superseded promises are rejected outside the lock, as every settlement in this module
        // is.
        superseded.forEach { it.reject("RECORDER_V2_SUPERSEDED", "a newer Recorder V2 begin replaced this request") }
        // The previous session gets an 800 ms forced-release deadline unless its microphone is
        // already released; either way it is no longer current.
        if (previous != null && !previous.physicalReleaseSettled()) {
            previous.forceRelease(recorderV2Clock.nowMs() + recorderV2ForceReleaseBudgetMs)
        }
        // Lets the release check retire the previous session once it settles.
        scheduleRecorderV2ReleaseCheck()
        // begin receives the foreground flag and the permission state as they are at this moment.
        val decision = try {
            session.begin(begin.prewarm, recorderV2Foreground, recorderV2PermissionGranted())
        } catch (error: RuntimeException) {
            // takeRecorderV2Start returns false if a callback or the timer already took the
            // promise, so it is rejected at most once.
            if (takeRecorderV2Start(promise)) promise.reject("RECORDER_V2_BEGIN_FAILED", error.message ?: "begin failed", error)
            return
        }
        // A refused begin rejects with "RECORDER_V2_" followed by the decision's rejection.
        if (!decision.accepted && takeRecorderV2Start(promise)) {
            promise.reject("RECORDER_V2_${decision.rejection}", "Recorder V2 begin was refused")
        }
    }

    /**
     * Starts or resumes monitoring on the current binding; the request carries only identity keys.
     * This promise replaces any pending start, and the old one is rejected as superseded.
     */
    @ReactMethod
    fun startMonitoringV2(request: ReadableMap, promise: Promise) {
        val (binding, session) = recorderV2Target(request, RecorderNativeContractV2.MONITOR_START_KEYS, promise) ?: return
        // Phase is read before startOrResume so that a session that was already ACTIVE can be told
        // apart afterwards.
        val before = session.state().phase
        val superseded = synchronized(recorderV2Lock) {
            val old = pendingV2Start
            // The old start's timer is cancelled with it; had it fired, it would have found
            // nothing to take.
            pendingV2StartTimeout?.cancel(false)
            pendingV2Start = promise
            pendingV2StartBinding = binding
            // Not a prewarm, so only a MONITORING signal settles this start.
            pendingV2StartPrewarm = false
            pendingV2StartTimeout = recorderV2StartTimeout(promise)
            old
        }
        superseded?.reject("RECORDER_V2_SUPERSEDED", "a newer Recorder V2 start replaced this request")
        val decision = session.startOrResume()
        if (!decision.accepted) {
            if (takeRecorderV2Start(promise)) promise.reject("RECORDER_V2_${decision.rejection}", "Recorder V2 start was refused")
        } else if (before == RecorderPhaseV2.ACTIVE && takeRecorderV2Start(promise)) {
            // Already monitoring: no reader start will follow to settle the request.
            val begin = synchronized(recorderV2Lock) { recorderV2Begin }
            promise.resolve(recorderV2StartResult(binding, false, "MONITORING", recorderV2ListenerOpen(), begin))
        }
    }

    @ReactMethod
    fun markTurnStartV2(request: ReadableMap, promise: Promise) {
        // Exactly TURN_MARK_KEYS; a malformed request is rejected and null ends the call.
        val input = recorderV2Input(request, RecorderNativeContractV2.TURN_MARK_KEYS, promise) ?: return
        // preRollMs must fit an Int; markDeadlineAfterMs stays a Long.
        val mark = recorderV2Parse(promise) {
            RecorderTurnMarkRequestV2(
                recorderV2Ownership(input),
                input.bridgeString("markRequestId"),
                input.bridgeInt("preRollMs"),
                input.bridgeLong("markDeadlineAfterMs"),
            )
        } ?: return
        // The identity must equal the current binding's; otherwise the request is rejected as an
        // ownership mismatch and nothing is parked.
        val (binding, session) = recorderV2Current(mark.ownership, promise) ?: return
        // Installed before the call: a PENDING mark settles later through the listener.
        val superseded = synchronized(recorderV2Lock) {
            val old = pendingV2Mark
            pendingV2Mark = promise
            pendingV2MarkRequest = mark
            pendingV2MarkBinding = binding
            old
        }
        // Only one mark is parked at a time; an earlier one still waiting is rejected as
        // superseded.
        superseded?.reject("RECORDER_V2_SUPERSEDED", "a newer turn mark replaced this request")
        val response = try {
            // An exception during the mark rejects RECORDER_V2_MARK_FAILED, unless the promise was
            // already taken.
            session.markTurnStart(mark)
        } catch (error: Exception) {
            if (takeRecorderV2Mark(promise)) promise.reject("RECORDER_V2_MARK_FAILED", error.message ?: "mark failed", error)
            return
        }
        // Left parked: a later listener callback or cancelTurnMarkV2 settles it, and a new begin
        // or a revocation rejects it.
        if (response.decision == RecorderTurnMarkDecisionV2.PENDING) return
        // Any other decision resolves now with the identity, the request echo and the decision,
        // plus the response's result or null when it has none.
        if (takeRecorderV2Mark(promise)) promise.resolve(recorderTurnMarkResponseToMap(binding, mark, response))
    }

    /**
     * Activation parks nothing: the session's answer is resolved at once, whatever its decision,
     * with the identity and both request ids echoed.
     */
    @ReactMethod
    fun activateMarkedTurnV2(request: ReadableMap, promise: Promise) {
        val input = recorderV2Input(request, RecorderNativeContractV2.TURN_ACTIVATION_KEYS, promise) ?: return
        val activation = recorderV2Parse(promise) {
            RecorderTurnActivationRequestV2(
                recorderV2Ownership(input),
                input.bridgeString("markRequestId"),
                input.bridgeString("activationRequestId"),
            )
        } ?: return
        // Ownership comes from the parsed activation and must name the current binding.
        val (binding, session) = recorderV2Current(activation.ownership, promise) ?: return
        val response = session.activateMarkedTurn(activation)
        promise.resolve(
            recorderV2IdentityMap(binding).apply {
                putString("markRequestId", activation.markRequestId)
                putString("activationRequestId", activation.activationRequestId)
                putString("decision", response.decision.name)
                putString("state", response.state)
            },
        )
    }

    @ReactMethod
    fun cancelTurnMarkV2(request: ReadableMap, promise: Promise) {
        val input = recorderV2Input(request, RecorderNativeContractV2.TURN_MARK_CANCEL_KEYS, promise) ?: return
        val cancel = recorderV2Parse(promise) {
            RecorderTurnMarkCancelRequestV2(
                recorderV2Ownership(input),
                input.bridgeString("markRequestId"),
                input.bridgeString("reason"),
            )
        } ?: return
        val (binding, session) = recorderV2Current(cancel.ownership, promise) ?: return
        val response = session.cancelTurnMark(cancel)
        // The adapter drops a parked mark without a callback, so its promise is settled here.
        val parked = synchronized(recorderV2Lock) {
            // Both conditions are needed. A CANCELLED decision for another mark id, or any
            // decision other than CANCELLED, leaves the parked promise alone.
            if (response.decision == RecorderTurnMarkCancelDecisionV2.CANCELLED &&
                pendingV2MarkRequest?.markRequestId == cancel.markRequestId
            ) {
                pendingV2Mark.also {
                    pendingV2Mark = null
                    pendingV2MarkRequest = null
                    pendingV2MarkBinding = null
                }
            } else {
                null
            }
        }
        // The parked mark is rejected with the caller's reason as its message.
        parked?.reject("RECORDER_V2_TURN_MARK_CANCELLED", cancel.reason)
        // The cancel call itself always resolves, including when the decision is not CANCELLED;
        // physicalTurnMarked reports the session's answer.
        promise.resolve(
            recorderV2IdentityMap(binding).apply {
                putString("markRequestId", cancel.markRequestId)
                putString("reason", cancel.reason)
                putString("decision", response.decision.name)
                putBoolean("physicalTurnMarked", response.physicalTurnMarked)
            },
        )
    }

    /**
     * Acknowledges audio up to a cursor; a refused acknowledgement rejects, and an accepted one
     * echoes the cursor with the session's phase.
     */
    @ReactMethod
    fun acknowledgeAudioV2(request: ReadableMap, promise: Promise) {
        val input = recorderV2Input(request, recorderV2AckKeys, promise) ?: return
        // All three cursor keys must be present; totalAudioBytes must be a Long, and
        // acceptedThroughAudioSeq and audioSha256 may be null.
        val cursor = recorderV2Parse(promise) {
            RecorderAudioCursorV2(
                input.bridgeOptLong("acceptedThroughAudioSeq"),
                input.bridgeLong("totalAudioBytes"),
                input.bridgeOptString("audioSha256"),
            )
        } ?: return
        // Identity is parsed after the cursor, so a bad cursor is reported before an ownership
        // mismatch.
        val (binding, session) = recorderV2Current(input, promise) ?: return
        val decision = session.acknowledgeAudio(cursor)
        // A refused acknowledgement rejects with "RECORDER_V2_" followed by the rejection, and the
        // cursor is not echoed.
        if (!decision.accepted) {
            promise.reject("RECORDER_V2_${decision.rejection}", "audio acknowledgement was refused")
            return
        }
        promise.resolve(
            recorderV2IdentityMap(binding).apply {
                putBoolean("accepted", true)
                putString("phase", decision.state.phase.name)
                // putRecorderV2 writes Longs as doubles and nulls as null.
                putRecorderV2("acceptedThroughAudioSeq", cursor.acceptedThroughAudioSeq)
                putRecorderV2("totalAudioBytes", cursor.totalAudioBytes)
                putRecorderV2("audioSha256", cursor.audioSha256)
            },
        )
    }

    /** Resolves with the stop manifest: at once when the turn already has one, else when it arrives. */
    @ReactMethod
    fun stopAndSnapshot(request: ReadableMap, promise: Promise) {
        // Identity keys only; a stop that names anything but the current binding is rejected
        // before any pending state changes.
        val (binding, session) = recorderV2Target(request, RecorderNativeContractV2.MONITOR_START_KEYS, promise) ?: return
        // A newer stop replaces a waiting one: the old timer is cancelled, and the old promise is
        // rejected as superseded.
        val superseded = synchronized(recorderV2Lock) {
            val old = pendingV2Stop
            pendingV2StopTimeout?.cancel(false)
            pendingV2Stop = promise
            pendingV2StopBinding = binding
            // Runs 2 s later on the timer; takeRecorderV2Stop makes it a no-op once the manifest,
            // a supersede or a new begin has taken the promise.
            pendingV2StopTimeout = recorderV2Timer.schedule(
                Runnable {
                    if (takeRecorderV2Stop(promise)) promise.reject("RECORDER_V2_STOP_TIMEOUT", "no stop manifest arrived")
                },
                recorderV2StopTimeoutMs,
                TimeUnit.MILLISECONDS,
            )
            old
        }
        superseded?.reject("RECORDER_V2_SUPERSEDED", "a newer stop replaced this request")
        // The session's stop deadline is 900 ms from now.
        val decision = session.stop(recorderV2Clock.nowMs() + recorderV2UserStopBudgetMs)
        // Accepted but no manifest yet: the promise stays parked for completeRecorderV2Manifest or
        // the 2 s timer.
        if (decision.accepted && decision.state.lastStopManifest == null) return
        // Every other case settles here, unless another path has already taken the promise.
        if (!takeRecorderV2Stop(promise)) return
        if (!decision.accepted) {
            promise.reject("RECORDER_V2_${decision.rejection}", "Recorder V2 stop was refused")
            return
        }
        val manifest = try {
            // Reached when the stop was accepted and the state already holds a manifest.
            // latestStopManifest() can throw IllegalStateException, which rejects
            // RECORDER_V2_INVALID_STOP_MANIFEST.
            session.latestStopManifest()
        } catch (error: IllegalStateException) {
            promise.reject("RECORDER_V2_INVALID_STOP_MANIFEST", error.message ?: "invalid stop manifest", error)
            return
        }
        // A null manifest resolves as null.
        promise.resolve(manifest?.let(::stopResultToMap))
    }

    /** Revokes capture without a lease and resolves once the microphone is released or the wait ends. */
    @ReactMethod
    fun forceReleaseAndSnapshot(request: ReadableMap, promise: Promise) {
        val (binding, session) = recorderV2Target(request, RecorderNativeContractV2.MONITOR_START_KEYS, promise) ?: return
        // The forced release gets a deadline 800 ms from now.
        val decision = session.forceRelease(recorderV2Clock.nowMs() + recorderV2ForceReleaseBudgetMs)
        // Pending start and mark are rejected; a waiting stop is left for its manifest or its
        // timer.
        rejectRecorderV2Pending("RECORDER_V2_FORCE_RELEASED")
        // The answer waits up to 1.5 s for physical release, and settled says whether it came in
        // time. The manifest lookup sits in runCatching, so a failure there yields null instead of
        // throwing out of the release check.
        awaitRecorderV2Release(listOf(session)) { settled ->
            promise.resolve(
                recorderV2IdentityMap(binding).apply {
                    putBoolean("accepted", decision.accepted)
                    putString("phase", session.state().phase.name)
                    putBoolean("physicalReleaseSettled", settled)
                    putBoolean("hasPhysicalResource", session.hasPhysicalResource())
                    putRecorderV2("manifest", runCatching { session.latestStopManifest() }.getOrNull()?.let(::manifestToMap))
                },
            )
        }
    }

    /** Revokes every Recorder V2 session, current or still releasing, and settles what was pending. */
    @ReactMethod
    fun privacyRevoke(promise: Promise) {
        // Snapshots every tracked session: the current one and any earlier ones still releasing.
        val sessions = synchronized(recorderV2Lock) { recorderV2Sessions.values.toList() }
        // As in forceReleaseAndSnapshot, a waiting stop promise is not rejected here.
        rejectRecorderV2Pending("RECORDER_V2_PRIVACY_REVOKED")
        // Each session's 350 ms deadline is measured from its own turn in the loop.
        sessions.forEach { it.forceRelease(recorderV2Clock.nowMs() + recorderV2PrivacyBudgetMs) }
        // With no sessions, all() over an empty list is true, so the first 25 ms check resolves
        // with revokedSessions 0 and physicalReleaseSettled true.
        awaitRecorderV2Release(sessions) { settled ->
            promise.resolve(
                Arguments.createMap().apply {
                    putInt("revokedSessions", sessions.size)
                    putBoolean("physicalReleaseSettled", settled)
                },
            )
        }
    }

    /**
     * Blocking synchronous: JS gets the id as a return value; every id comes from the module's
     * single SecureRandom.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun secureRandomIdV2Sync(prefix: String): String = RecorderSecureIdV2.generate(prefix, recorderV2SecureRandom)

    /**
     * Called from onHostResume and onHostPause. The flag is stored even without a session, so the
     * next beginRecordingV2 passes the right value.
     */
    internal fun recorderV2HostForeground(foreground: Boolean) {
        recorderV2Foreground = foreground
        val session = recorderV2Session ?: return
        if (foreground) {
            // A permission withdrawn while in the background revokes the session on return.
            val granted = recorderV2PermissionGranted()
            // The session hears about the foreground before any revocation below.
            session.hostForegrounded(granted)
            if (!granted) {
                // Pending start and mark are rejected before the session is told, since the
                // session does not answer them once revoked.
                rejectRecorderV2Pending("RECORDER_V2_PERMISSION_REVOKED")
                session.permissionRevoked()
            }
        } else {
            // Going to the background also rejects a pending start and mark; a waiting stop stays
            // parked.
            rejectRecorderV2Pending("RECORDER_V2_HOST_BACKGROUNDED")
            session.hostBackgrounded()
        }
    }

    internal fun recorderV2HostDestroyed() {
        // Every tracked session, not only the current one, is told the host is gone; the release
        // check removes the entries later.
        val sessions = synchronized(recorderV2Lock) { recorderV2Sessions.values.toList() }
        rejectRecorderV2Pending("RECORDER_V2_HOST_DESTROYED")
        sessions.forEach { it.hostDestroyed() }
    }

    internal fun recorderV2Invalidate() {
        // Host teardown comes first; then the bridge dispatcher gets 500 ms to finish. The
        // executors are shut last, and afterwards they take no new tasks, so Recorder V2 cannot
        // run again on this instance.
        recorderV2HostDestroyed()
        nativeVoiceBridge.closeAndJoin(500L)
        recorderV2EffectExecutor.shutdown()
        recorderV2Timer.shutdown()
    }

    /**
     * RecorderCallbackIdentityGuardV2 makes the comparison, under the lock, against the binding
     * current at this moment.
     */
    internal fun isCurrentRecorderV2Binding(binding: RecorderCallbackIdentityV2): Boolean =
        synchronized(recorderV2Lock) { RecorderCallbackIdentityGuardV2.accepts(recorderV2Binding, binding) }

    // Lost core audio is reported as an incident of the binding that produced it.
    internal fun submitRecorderV2Bridge(
        binding: RecorderCallbackIdentityV2,
        delivery: NativeVoiceBridgeDeliveryV2,
        eventType: String,
        counter: Long?,
        value: Long,
        submitted: () -> Unit,
    ) {
        // The dispatcher gets the delivery class, the event type as kind, the counter as sequence
        // and the byte value; submitted runs as its action. The failure path re-reads the listener
        // under the lock and reports nothing once a newer begin has replaced the binding.
        nativeVoiceBridge.submit(
            delivery = delivery,
            kind = eventType,
            sequence = counter,
            audioBytes = value,
            onCoreFailure = { failure ->
                val listener = synchronized(recorderV2Lock) { recorderV2Listener.takeIf { recorderV2Binding == binding } }
                listener?.onIncident("bridge", "${failure.kind}:${failure.reason}")
            },
            action = submitted,
        )
    }

    /**
     * The emitters are built per call and run at once; each receives the module and binding for
     * its own checks.
     */
    internal fun emitRecorderV2AudioFrame(binding: RecorderCallbackIdentityV2, chunk: RecorderDrainedAudioChunkV2) =
        RecorderV2AudioFrameEmitter(this, binding, chunk).invoke()

    internal fun emitRecorderV2ActiveFrame(binding: RecorderCallbackIdentityV2, frame: RecorderActiveFrameV2) =
        RecorderV2ActiveFrameEmitter(this, binding, frame).invoke()

    internal fun emitRecorderV2CaptureLease(binding: RecorderCallbackIdentityV2, signal: RecorderEffectV2.CaptureLeaseSignal) =
        RecorderV2CaptureLeaseEmitter(this, binding, signal).invoke()

    /**
     * Runtime telemetry needs the begin of the same binding; after a newer begin it is dropped.
     */
    internal fun emitRecorderV2Telemetry(binding: RecorderCallbackIdentityV2, telemetry: RecorderRuntimeTelemetryV2) {
        val begin = synchronized(recorderV2Lock) { recorderV2Begin.takeIf { recorderV2Binding == binding } } ?: return
        RecorderV2TelemetryEmitter(this, binding, telemetry, begin).invoke()
    }

    /**
     * Monitor telemetry fields under their contract names. sendRecorderV2Telemetry adds the
     * identity, sessionKey and policyAssignmentId, and drops the map for a stale binding.
     */
    internal fun emitRecorderV2Telemetry(binding: RecorderCallbackIdentityV2, telemetry: RecorderMonitorTelemetryV2) =
        sendRecorderV2Telemetry(
            binding,
            recorderV2Map(
                "monitorSeq" to telemetry.monitorSeq, "audioByteLength" to telemetry.audioByteLength,
                "monitoredTotalAudioBytes" to telemetry.monitoredTotalAudioBytes,
                "frameDurationMs" to telemetry.frameDurationMs, "rawPeakInt16" to telemetry.rawPeakInt16,
                "rawRmsInt16" to telemetry.rawRmsInt16, "postGainPeakInt16" to telemetry.postGainPeakInt16,
                "postGainRmsInt16" to telemetry.postGainRmsInt16, "clippedSampleCount" to telemetry.clippedSampleCount,
                "appliedGain1000" to telemetry.appliedGain1000, "zeroRatio1000" to telemetry.zeroRatio1000,
                "clientSilenced" to telemetry.clientSilenced,
                "clientSilencedObservationState" to telemetry.clientSilencedObservationState,
                "readError" to telemetry.readError, "readErrorObservationState" to telemetry.readErrorObservationState,
                "elapsedRealtimeMs" to telemetry.elapsedRealtimeMs,
            ),
        )

    // The contract has no open event; the validated open telemetry goes out as telemetry.
    internal fun emitRecorderV2Open(binding: RecorderCallbackIdentityV2, telemetry: RecorderOpenTelemetryV2) =
        sendRecorderV2Telemetry(binding, recorderV2OpenMap(telemetry))

    /**
     * The stop manifest emitter is built and run at once.
     */
    internal fun forwardRecorderV2Manifest(manifest: RecorderStopManifestV2) =
        RecorderV2StopManifestEmitter(this, manifest).invoke()

    // The monitor frame reaches JS here, in bridge order. There is no native ring store, so
    // nothing is persisted and no receipt is returned.
    internal fun persistRecorderV2MonitorFrame(
        binding: RecorderCallbackIdentityV2,
        frame: RecorderMonitorFrameV2,
    ): RecorderV2MonitorRingReceipt? {
        // The binding check and the reads of listener and begin happen in one locked step; a stale
        // binding or a missing listener or begin returns null before anything is emitted.
        val (listener, begin) = synchronized(recorderV2Lock) {
            if (recorderV2Binding != binding) return null
            (recorderV2Listener ?: return null) to (recorderV2Begin ?: return null)
        }
        RecorderV2MonitorFrameEmitter(this, binding, frame, listener, begin).invoke()
        // Always null, so callers never receive a receipt.
        return null
    }

    // Monitor telemetry has no native store and no open-turn rule exists; JS gets it as telemetry.
    internal fun persistRecorderMonitorTelemetry(telemetry: RecorderMonitorTelemetryV2) = Unit

    internal fun evaluateRecorderOpenTurn(elapsedRealtimeMs: Long) = Unit

    /**
     * A prewarm start settles on its first open signal; any other start only once monitoring. The
     * start promise is settled once; later signals find nothing pending.
     */
    internal fun settleRecorderV2Start(
        binding: RecorderCallbackIdentityV2,
        warm: Boolean,
        receivedKind: String,
        open: RecorderOpenTelemetryV2?,
        begin: RecorderV2Begin,
    ) {
        // Checked and cleared under the lock, resolved after it. A prewarm start settles on the
        // first signal of its binding, whatever the kind. A non-prewarm start ignores any kind but
        // MONITORING. A signal for another binding leaves the promise pending.
        val promise = synchronized(recorderV2Lock) {
            val pending = pendingV2Start ?: return
            if (pendingV2StartBinding != binding || (!pendingV2StartPrewarm && receivedKind != "MONITORING")) return
            pendingV2Start = null
            pendingV2StartBinding = null
            pendingV2StartPrewarm = false
            pendingV2StartTimeout?.cancel(false)
            pendingV2StartTimeout = null
            pending
        }
        // The result carries the identity, the begin's session key and policy id, the state, the
        // warm flag and the open telemetry map, or null for it.
        promise.resolve(recorderV2StartResult(binding, warm, receivedKind, open, begin))
    }

    /**
     * Used both for marks settled immediately and for marks settled later through the listener;
     * result is null when the response has none.
     */
    internal fun recorderTurnMarkResponseToMap(
        binding: RecorderCallbackIdentityV2,
        request: RecorderTurnMarkRequestV2,
        response: RecorderTurnMarkResponseV2,
    ): WritableMap = recorderV2IdentityMap(binding).apply {
        putString("markRequestId", request.markRequestId)
        putInt("preRollMs", request.preRollMs)
        // markDeadlineAfterMs is a Long, so it goes out as a double.
        putRecorderV2("markDeadlineAfterMs", request.markDeadlineAfterMs)
        putString("decision", response.decision.name)
        putRecorderV2(
            "result",
            response.result?.let {
                recorderV2Map(
                    "monitorSeqThrough" to it.monitorSeqThrough,
                    "preRollAudioBytes" to it.preRollAudioBytes,
                    "preRollDurationMs" to it.preRollDurationMs,
                    "promotedChunkCount" to it.promotedChunkCount,
                    "firstAudioSeq" to it.firstAudioSeq,
                    "lastAudioSeq" to it.lastAudioSeq,
                )
            },
        )
    }

    /**
     * Accepts the manifest only for the current binding and its drain context, then settles a
     * waiting stopAndSnapshot with it.
     */
    internal fun completeRecorderV2Manifest(
        binding: RecorderCallbackIdentityV2,
        context: RecorderDrainContextV2,
        manifest: RecorderStopManifestV2,
    ): Boolean {
        // All three checks must pass: the guard accepts the manifest for the current binding, and
        // the manifest's clientTurnId and audioFormat equal the drain context's. A manifest with
        // another audio format returns false and leaves any waiting stop pending.
        val stop = synchronized(recorderV2Lock) {
            if (!RecorderCallbackIdentityGuardV2.acceptsManifest(recorderV2Binding, binding, manifest) ||
                manifest.clientTurnId != context.clientTurnId ||
                manifest.audioFormat != context.audioFormat
            ) {
                return false
            }
            // A waiting stop is taken only if it was parked for this binding; its timer is
            // cancelled with it.
            if (pendingV2StopBinding == binding) {
                pendingV2Stop.also {
                    pendingV2Stop = null
                    pendingV2StopBinding = null
                    pendingV2StopTimeout?.cancel(false)
                    pendingV2StopTimeout = null
                }
            } else {
                null
            }
        }
        // Resolved outside the lock with the same map stopAndSnapshot builds, checkpoint included
        // when one can be made.
        stop?.resolve(stopResultToMap(manifest))
        // True means accepted, whether or not a stop was waiting.
        return true
    }

    // Runs inside the close effect, before the session counts as settled, so the check comes later.
    internal fun completeRecorderV2PhysicalRelease(binding: RecorderCallbackIdentityV2) {
        // Queues a check 25 ms later instead of checking now.
        scheduleRecorderV2ReleaseCheck()
    }

    /**
     * Long values such as audioSeq go out as doubles; the Base64 audio and digests as strings.
     */
    internal fun chunkToMap(chunk: RecorderDrainedAudioChunkV2): WritableMap = recorderV2Map(
        "audioSeq" to chunk.audioSeq,
        "audioByteLength" to chunk.audioByteLength,
        "audioBase64" to chunk.audioBase64,
        "chunkSha256" to chunk.chunkSha256,
        "acceptedThroughTotalAudioBytes" to chunk.acceptedThroughTotalAudioBytes,
        "acceptedThroughAudioSha256" to chunk.acceptedThroughAudioSha256,
    )

    /**
     * The stop manifest as the stop call resolves it, with the StopAndDrain checkpoint the turn
     * registry needs; a checkpoint the authenticator refuses is left out, so the stop still settles.
     */
    private fun stopResultToMap(manifest: RecorderStopManifestV2): WritableMap = manifestToMap(manifest).also { map ->
        val begin = synchronized(recorderV2Lock) { recorderV2Begin } ?: return@also
        // Without a current begin the checkpoint key is left out. A null checkpoint, for a turn
        // begun without a diagnostic scope, and any exception while signing also leave it out.
        runCatching { stopAndDrainCheckpoint(begin, map) }.getOrNull()?.let { map.putMap("checkpoint", it) }
    }

    /**
     * Every Long becomes a double and null stays null. The release proof becomes a nested map or
     * null, the classification its enum name, and the drained chunks an array of chunkToMap maps
     * in manifest order.
     */
    internal fun manifestToMap(m: RecorderStopManifestV2): WritableMap = recorderV2Map(
        "clientTurnId" to m.clientTurnId,
        "turnGeneration" to m.turnGeneration,
        "nativeCaptureGeneration" to m.nativeCaptureGeneration,
        "releaseConfirmed" to m.releaseConfirmed,
        "releaseToken" to m.releaseToken,
        "releaseProof" to m.releaseProof?.let {
            recorderV2Map(
                "proofVersion" to it.proofVersion, "coordinatorId" to it.coordinatorId,
                "clientTurnId" to it.clientTurnId, "turnGeneration" to it.turnGeneration,
                "nativeCaptureGeneration" to it.nativeCaptureGeneration, "releaseToken" to it.releaseToken,
                "lastAudioSeq" to it.lastAudioSeq, "totalAudioBytes" to it.totalAudioBytes,
                "audioSha256" to it.audioSha256, "readerDrainConfirmed" to it.readerDrainConfirmed,
                "recorderCloseConfirmed" to it.recorderCloseConfirmed, "authenticationTag" to it.authenticationTag,
            )
        },
        "audioFormat" to recorderV2Map(
            "sampleRateHz" to m.audioFormat.sampleRateHz,
            "channelCount" to m.audioFormat.channelCount,
            "frameBytes" to m.audioFormat.frameBytes,
            "encoding" to m.audioFormat.encoding,
        ),
        "lastAudioSeq" to m.lastAudioSeq,
        "totalAudioBytes" to m.totalAudioBytes,
        "audioSha256" to m.audioSha256,
        "capturedDurationMs" to m.capturedDurationMs,
        "voicedEvidenceMs" to m.voicedEvidenceMs,
        "classification" to m.classification.name,
        "drainedChunks" to Arguments.createArray().apply { m.drainedChunks.forEach { pushMap(chunkToMap(it)) } },
        "minVoicedMs" to m.minVoicedMs,
    )

    /**
     * A flat copy of the runtime telemetry under contract names; values pass through
     * putRecorderV2, so absent values are null and unknown types go as their toString().
     */
    internal fun telemetryToMap(t: RecorderRuntimeTelemetryV2): WritableMap = recorderV2Map(
        "requestedSource" to t.requestedSource, "actualSource" to t.actualSource, "recorderId" to t.recorderId,
        "commandGeneration" to t.commandGeneration, "nativeCaptureGeneration" to t.nativeCaptureGeneration,
        "audioSessionId" to t.audioSessionId, "sampleRateHz" to t.sampleRateHz, "route" to t.route,
        "routeDeviceType" to t.routeDeviceType, "calibrationSourceKey" to t.calibrationSourceKey,
        "calibrationStatus" to t.calibrationStatus, "monitoringStartedAtMs" to t.monitoringStartedAtMs,
        "lastMonitorFrameAtMs" to t.lastMonitorFrameAtMs, "monitoredAudioBytes" to t.monitoredAudioBytes,
        "turnMarkedAtMs" to t.turnMarkedAtMs, "firstUsableFrameAtMs" to t.firstUsableFrameAtMs,
        "lastFrameAtMs" to t.lastFrameAtMs, "readErrorCode" to t.readErrorCode, "clientSilenced" to t.clientSilenced,
        "clientSilencedObservationState" to t.clientSilencedObservationState,
        "clientSilencedObservationApi" to t.clientSilencedObservationApi,
        "clientSilencedObservationReason" to t.clientSilencedObservationReason,
        "clientSilencedObservationErrorClass" to t.clientSilencedObservationErrorClass,
        "clientSilencedObservationResultCode" to t.clientSilencedObservationResultCode,
        "clientSilencedObservedAtMonotonicMs" to t.clientSilencedObservedAtMonotonicMs,
        "routeObservationState" to t.routeObservationState, "routeObservationApi" to t.routeObservationApi,
        "routeObservationReason" to t.routeObservationReason, "routeObservationErrorClass" to t.routeObservationErrorClass,
        "routeObservationResultCode" to t.routeObservationResultCode,
        "routeObservedAtMonotonicMs" to t.routeObservedAtMonotonicMs, "appliedGain1000" to t.appliedGain1000,
        "channelCount" to t.channelCount, "frameBytes" to t.frameBytes, "encoding" to t.encoding,
        "readChunkMs" to t.readChunkMs, "minBufferSizeBytes" to t.minBufferSizeBytes,
        "bufferSizeBytes" to t.bufferSizeBytes, "initializationState" to t.initializationState,
        "recordingState" to t.recordingState, "openedAtMs" to t.openedAtMs, "readerStartedAtMs" to t.readerStartedAtMs,
        "firstReadAtMs" to t.firstReadAtMs, "firstReadLatencyMs" to t.firstReadLatencyMs,
        "readFrameSeq" to t.readFrameSeq, "lastReadDurationMs" to t.lastReadDurationMs,
        "lastReadAudioBytes" to t.lastReadAudioBytes, "lastFrameGapMs" to t.lastFrameGapMs,
        "maxFrameGapMs" to t.maxFrameGapMs, "rawPeakInt16" to t.rawPeakInt16, "rawRmsInt16" to t.rawRmsInt16,
        "postGainPeakInt16" to t.postGainPeakInt16, "postGainRmsInt16" to t.postGainRmsInt16,
        "zeroRatio1000" to t.zeroRatio1000, "totalClippedSamples" to t.totalClippedSamples,
        "zeroReadCount" to t.zeroReadCount, "readExceptionClass" to t.readExceptionClass,
        "recoveryAttempt" to t.recoveryAttempt, "recoveryResult" to t.recoveryResult,
        "recoveryBackoffMs" to t.recoveryBackoffMs, "stopRequestedAtMs" to t.stopRequestedAtMs,
        "stopCompletedAtMs" to t.stopCompletedAtMs, "releaseStartedAtMs" to t.releaseStartedAtMs,
        "releaseCompletedAtMs" to t.releaseCompletedAtMs, "releaseAttempts" to t.releaseAttempts,
        "physicalResourceOpen" to t.physicalResourceOpen, "quarantined" to t.quarantined,
        "monitorFrameEventCount" to t.monitorFrameEventCount, "activeFrameEventCount" to t.activeFrameEventCount,
        "transportChunkEventCount" to t.transportChunkEventCount, "pcmReadProducedCount" to t.pcmReadProducedCount,
        "pcmReadProducedBytes" to t.pcmReadProducedBytes, "pcmWorkerAdmittedCount" to t.pcmWorkerAdmittedCount,
        "pcmWorkerCompletedCount" to t.pcmWorkerCompletedCount, "pcmWorkerRejectedCount" to t.pcmWorkerRejectedCount,
        "pcmWorkerQueueDepth" to t.pcmWorkerQueueDepth, "pcmWorkerQueueHighWater" to t.pcmWorkerQueueHighWater,
        "pcmWorkerFirstMissingFrameSeq" to t.pcmWorkerFirstMissingFrameSeq,
        "pcmWorkerFirstMissingExpectedThroughBytes" to t.pcmWorkerFirstMissingExpectedThroughBytes,
        "sourcePlanIndex" to t.sourcePlanIndex, "sourceAttemptOrdinal" to t.sourceAttemptOrdinal,
        "sourceHealthStatus" to t.sourceHealthStatus,
    )

    /**
     * The open telemetry in the same form, used for the start result's "open" field and sent as
     * telemetry by emitRecorderV2Open.
     */
    private fun recorderV2OpenMap(t: RecorderOpenTelemetryV2): WritableMap = recorderV2Map(
        "actualSource" to t.actualSource, "route" to t.route, "audioSessionId" to t.audioSessionId,
        "sampleRateHz" to t.sampleRateHz, "minBufferSizeBytes" to t.minBufferSizeBytes,
        "bufferSizeBytes" to t.bufferSizeBytes, "initializationState" to t.initializationState,
        "recordingState" to t.recordingState, "routeDeviceType" to t.routeDeviceType,
        "selectedRequestedSource" to t.selectedRequestedSource, "appliedGain1000" to t.appliedGain1000,
        "channelCount" to t.channelCount, "frameBytes" to t.frameBytes, "encoding" to t.encoding,
        "readChunkMs" to t.readChunkMs, "clientSilencedObservationState" to t.clientSilencedObservationState,
        "clientSilencedObservationApi" to t.clientSilencedObservationApi,
        "clientSilencedObservationReason" to t.clientSilencedObservationReason,
        "clientSilencedObservationErrorClass" to t.clientSilencedObservationErrorClass,
        "clientSilencedObservationResultCode" to t.clientSilencedObservationResultCode,
        "clientSilencedObservedAtMonotonicMs" to t.clientSilencedObservedAtMonotonicMs,
        "routeObservationState" to t.routeObservationState, "routeObservationApi" to t.routeObservationApi,
        "routeObservationReason" to t.routeObservationReason, "routeObservationErrorClass" to t.routeObservationErrorClass,
        "routeObservationResultCode" to t.routeObservationResultCode,
        "routeObservedAtMonotonicMs" to t.routeObservedAtMonotonicMs, "sourcePlanIndex" to t.sourcePlanIndex,
        "sourceAttemptOrdinal" to t.sourceAttemptOrdinal, "appliedMinVoicedMs" to t.appliedMinVoicedMs,
    )

    /**
     * Identity plus the begin's session key and policy id, both null when no begin is given, with
     * the state, the warm flag and the open map.
     */
    private fun recorderV2StartResult(
        binding: RecorderCallbackIdentityV2,
        warm: Boolean,
        state: String,
        open: RecorderOpenTelemetryV2?,
        begin: RecorderV2Begin?,
    ): WritableMap = recorderV2IdentityMap(binding).apply {
        putRecorderV2("sessionKey", begin?.sessionKey)
        putRecorderV2("policyAssignmentId", begin?.policyAssignmentId)
        putString("state", state)
        putBoolean("warm", warm)
        putRecorderV2("open", open?.let(::recorderV2OpenMap))
    }

    /**
     * Identity and session fields are added only while the binding is current; stale telemetry is
     * dropped.
     */
    private fun sendRecorderV2Telemetry(binding: RecorderCallbackIdentityV2, map: WritableMap) {
        val begin = synchronized(recorderV2Lock) { recorderV2Begin.takeIf { recorderV2Binding == binding } } ?: return
        map.putRecorderV2Identity(binding)
        map.putString("sessionKey", begin.sessionKey)
        map.putString("policyAssignmentId", begin.policyAssignmentId)
        sendEventAny(RecorderNativeContractV2.Event.TELEMETRY, map)
    }

    private fun recorderV2IdentityMap(binding: RecorderCallbackIdentityV2): WritableMap =
        Arguments.createMap().apply { putRecorderV2Identity(binding) }

    private fun WritableMap.putRecorderV2Identity(binding: RecorderCallbackIdentityV2) {
        putString("coordinatorId", binding.coordinatorId)
        putString("clientTurnId", binding.clientTurnId)
        // WritableMap has no long type, so generations and epochs go out as doubles:
        // turnGeneration 7 arrives in JS as the number 7.
        putDouble("turnGeneration", binding.turnGeneration.toDouble())
        putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
        putString("leaseId", binding.leaseId)
        putDouble("pageEpoch", binding.pageEpoch.toDouble())
    }

    // Longs go out as doubles: the bridge has no long type.
    private fun WritableMap.putRecorderV2(key: String, value: Any?) {
        // Chosen by runtime type. A Long is exact as a double only up to 2^53, and a value of any
        // type not listed is sent as its toString().
        when (value) {
            null -> putNull(key)
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putDouble(key, value.toDouble())
            is Double -> putDouble(key, value)
            is String -> putString(key, value)
            is ReadableMap -> putMap(key, value)
            is ReadableArray -> putArray(key, value)
            else -> putString(key, value.toString())
        }
    }

    /**
     * The entries are put in the order they are given.
     */
    private fun recorderV2Map(vararg entries: Pair<String, Any?>): WritableMap =
        Arguments.createMap().apply { entries.forEach { (key, value) -> putRecorderV2(key, value) } }

    /**
     * The listener is read under the lock and its openTelemetry after; null when there is no
     * listener.
     */
    private fun recorderV2ListenerOpen(): RecorderOpenTelemetryV2? =
        synchronized(recorderV2Lock) { recorderV2Listener }?.openTelemetry

    /**
     * Read at call time, so every begin and every return to the foreground checks again.
     */
    private fun recorderV2PermissionGranted(): Boolean =
        reactContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Each create builds a new BoundedRecorderPhysicalAdapterV2 from this begin's context,
     * calibration, policies and source plan. Every adapter starts not turn-marked and carries the
     * binding's ownership for later mark checks.
     */
    private fun recorderV2AdapterFactory(binding: RecorderCallbackIdentityV2, begin: RecorderV2Begin) =
        object : RecorderPhysicalAdapterFactoryV2 {
            override fun create(callbacks: RecorderPhysicalAdapterCallbacksV2): RecorderPhysicalEffectAdapterV2 =
                BoundedRecorderPhysicalAdapterV2(
                    format = begin.context.audioFormat,
                    nativeCaptureGeneration = begin.context.nativeCaptureGeneration,
                    initialCursor = begin.context.initialAudioCursor,
                    calibratedPeakFloor = begin.calibratedPeakFloorRawInt16,
                    calibratedNoisePeakP75 = begin.calibratedNoisePeakP75RawInt16,
                    calibrationSourceKey = begin.calibrationSourceKey,
                    initiallyTurnMarked = false,
                    turnMarkOwnership = binding.turnMarkOwnership(),
                    deviceFactory = recorderV2DeviceFactory,
                    proofAuthenticator = recorderReleaseProofAuthenticator,
                    callbacks = callbacks,
                    clock = recorderV2Clock,
                    recoveryPolicy = begin.recoveryPolicy,
                    sourceHealthPolicy = begin.sourceHealthPolicy,
                    sourcePlan = begin.sourcePlan,
                    minVoicedMs = begin.context.minVoicedMs,
                )
        }

    /**
     * Builds a RecorderV2Begin from a request whose top-level keys were already checked. The
     * nested audioFormat and initialAudioCursor are read by key and their key sets are not
     * compared, but each required value must be present with the right type.
     */
    private fun parseRecorderV2Begin(input: Map<String, Any?>): RecorderV2Begin {
        val format = input.bridgeObject("audioFormat")
        val cursor = input.bridgeObject("initialAudioCursor")
        // The drain context holds the turn identity, audio format, starting cursor and
        // minVoicedMs; a null encoding defaults to "pcm_s16le".
        val context = RecorderDrainContextV2(
            clientTurnId = input.bridgeString("clientTurnId"),
            turnGeneration = input.bridgeLong("turnGeneration"),
            nativeCaptureGeneration = input.bridgeLong("nativeCaptureGeneration"),
            audioFormat = RecorderAudioFormatV2(
                format.bridgeInt("sampleRateHz"),
                format.bridgeInt("channelCount"),
                format.bridgeInt("frameBytes"),
                format.bridgeOptString("encoding") ?: "pcm_s16le",
            ),
            initialAudioCursor = RecorderAudioCursorV2(
                cursor.bridgeOptLong("acceptedThroughAudioSeq"),
                cursor.bridgeLong("totalAudioBytes"),
                cursor.bridgeOptString("audioSha256"),
            ),
            minVoicedMs = input.bridgeLong("minVoicedMs"),
        )
        // sourcePlan must be an array, possibly empty. Each entry must have exactly
        // SOURCE_PLAN_ENTRY_KEYS, with an Int-range source and gain1000.
        val sourcePlan = (input["sourcePlan"] as? List<*> ?: throw IllegalArgumentException("sourcePlan must be an array"))
            .map { item ->
                @Suppress("UNCHECKED_CAST")
                val entry = item as? Map<String, Any?> ?: throw IllegalArgumentException("sourcePlan entries must be objects")
                require(entry.keys == RecorderNativeContractV2.SOURCE_PLAN_ENTRY_KEYS) { "invalid sourcePlan entry keys" }
                RecorderSourcePlanEntryV2(entry.bridgeInt("source"), entry.bridgeInt("gain1000"))
            }
        // An absent or null recoveryPolicy uses RecorderRecoveryPolicyV2.DISABLED; a present one
        // needs exactly its keys.
        val recovery = recorderV2OptObject(input, "recoveryPolicy", RecorderNativeContractV2.RECOVERY_POLICY_KEYS)?.let {
            RecorderRecoveryPolicyV2(it.bridgeFlag("enabled"), it.bridgeLong("stallMs"), it.bridgeLong("retryMs"), it.bridgeInt("maxAttempts"))
        }
        // sourceHealthPolicy follows the same rule, defaulting to
        // RecorderSourceHealthPolicyV2.DISABLED.
        val health = recorderV2OptObject(input, "sourceHealthPolicy", RecorderNativeContractV2.SOURCE_HEALTH_POLICY_KEYS)?.let {
            RecorderSourceHealthPolicyV2(it.bridgeFlag("enabled"), it.bridgeLong("preMarkZeroSignalMs"), it.bridgeInt("maxSourceAttempts"))
        }
        // The begin and its diagnostic scope share sessionKey and policyAssignmentId.
        val sessionKey = input.bridgeString("sessionKey")
        val policyAssignmentId = input.bridgeString("policyAssignmentId")
        // The TURN scope of this capture: the diagnostic context plus the begin identity.
        val scope = recorderV2OptObject(input, "diagnosticContext", RecorderNativeContractV2.DIAGNOSTIC_CONTEXT_KEYS)?.let { d ->
            NativeVoiceDiagnosticScopeV2(
                scopeKind = NativeVoiceDiagnosticScopeKindV2.TURN,
                sessionKey = sessionKey,
                voiceSessionId = d.bridgeString("voiceSessionId"),
                pageLeaseId = d.bridgeString("pageLeaseId"),
                pageEpoch = input.bridgeLong("pageEpoch"),
                clientTurnId = context.clientTurnId,
                turnGeneration = context.turnGeneration,
                coordinatorId = input.bridgeString("coordinatorId"),
                captureLeaseId = input.bridgeString("leaseId"),
                nativeCaptureGeneration = context.nativeCaptureGeneration,
                socketEpoch = d.bridgeLong("socketEpoch"),
                surface = d.bridgeString("surface"),
                transport = d.bridgeString("transport"),
                policyEpoch = d.bridgeLong("policyEpoch"),
                policyRevision = d.bridgeLong("policyRevision"),
                policyDigestPrefix = d.bridgeString("policyDigestPrefix"),
                policyAssignmentId = policyAssignmentId,
                policyCohortId = d.bridgeString("policyCohortId"),
                matchedRuleIds = (d["matchedRuleIds"] as? List<*> ?: throw IllegalArgumentException("matchedRuleIds must be an array"))
                    .map { it as? String ?: throw IllegalArgumentException("matchedRuleIds must hold strings") },
                captureAttemptOrdinal = d.bridgeLong("captureAttemptOrdinal"),
                telemetryPrincipalId = d.bridgeString("telemetryPrincipalId"),
                telemetryPrincipalEpoch = d.bridgeLong("telemetryPrincipalEpoch"),
            ).also { it.validate() }
        }
        // coordinatorId, leaseId and pageEpoch are read from the input again, the same values the
        // scope used.
        return RecorderV2Begin(
            coordinatorId = input.bridgeString("coordinatorId"),
            leaseId = input.bridgeString("leaseId"),
            pageEpoch = input.bridgeLong("pageEpoch"),
            context = context,
            sourcePlan = sourcePlan,
            calibrationSourceKey = input.bridgeOptString("calibrationSourceKey"),
            calibratedPeakFloorRawInt16 = input.bridgeInt("calibratedPeakFloorRawInt16"),
            calibratedNoisePeakP75RawInt16 = input.bridgeInt("calibratedNoisePeakP75RawInt16"),
            recoveryPolicy = recovery ?: RecorderRecoveryPolicyV2.DISABLED,
            sourceHealthPolicy = health ?: RecorderSourceHealthPolicyV2.DISABLED,
            sessionKey = sessionKey,
            policyAssignmentId = policyAssignmentId,
            diagnosticScope = scope,
            prewarm = input.bridgeFlag("prewarm"),
        )
    }

    /**
     * Absent and null both mean no object; otherwise the value must be an object with exactly the
     * given keys.
     */
    private fun recorderV2OptObject(input: Map<String, Any?>, key: String, keys: Set<String>): Map<String, Any?>? =
        if (input[key] == null) null else input.bridgeObject(key).also { require(it.keys == keys) { "invalid $key keys" } }

    /**
     * The six identity values that every post-begin request must repeat; they are compared with
     * binding.turnMarkOwnership().
     */
    private fun recorderV2Ownership(input: Map<String, Any?>) = RecorderTurnMarkOwnershipV2(
        input.bridgeString("coordinatorId"),
        input.bridgeString("clientTurnId"),
        input.bridgeLong("turnGeneration"),
        input.bridgeLong("nativeCaptureGeneration"),
        input.bridgeString("leaseId"),
        input.bridgeLong("pageEpoch"),
    )

    /**
     * Parses with the exact key check; a failure rejects through recorderV2Parse and yields null.
     */
    private fun recorderV2Input(request: ReadableMap, keys: Set<String>, promise: Promise): Map<String, Any?>? =
        recorderV2Parse(promise) { bridgeInput(request, keys) }

    /** Runs a request parse; a malformed request rejects RECORDER_V2_INVALID_REQUEST and gives null. */
    private inline fun <T : Any> recorderV2Parse(promise: Promise, parse: () -> T): T? =
        try {
            // Only IllegalArgumentException becomes a rejection; any other exception propagates to
            // the caller.
            parse()
        } catch (error: IllegalArgumentException) {
            promise.reject("RECORDER_V2_INVALID_REQUEST", error.message ?: "invalid request", error)
            null
        }

    /**
     * Parses the ownership and checks it against the current binding; either failure rejects the
     * promise and returns null.
     */
    private fun recorderV2Current(input: Map<String, Any?>, promise: Promise): Pair<RecorderCallbackIdentityV2, RecorderSessionV2>? {
        val ownership = recorderV2Parse(promise) {
            recorderV2Ownership(input)
        } ?: return null
        return recorderV2Current(ownership, promise)
    }

    // The request must name the current binding exactly; anything else is another turn's call.
    private fun recorderV2Current(
        ownership: RecorderTurnMarkOwnershipV2,
        promise: Promise,
    ): Pair<RecorderCallbackIdentityV2, RecorderSessionV2>? {
        val current = synchronized(recorderV2Lock) {
            val binding = recorderV2Binding
            val session = recorderV2Session
            // The binding id is not compared, so a request matches whichever binding currently
            // holds its identity values.
            if (binding != null && session != null && binding.turnMarkOwnership() == ownership) binding to session else null
        }
        // A mismatch rejects RECORDER_V2_OWNERSHIP_MISMATCH; no pending state is touched.
        if (current == null) promise.reject("RECORDER_V2_OWNERSHIP_MISMATCH", "the request does not name the current Recorder V2 turn")
        return current
    }

    /**
     * The key check comes first, then ownership; null when either has rejected the promise.
     */
    private fun recorderV2Target(
        request: ReadableMap,
        keys: Set<String>,
        promise: Promise,
    ): Pair<RecorderCallbackIdentityV2, RecorderSessionV2>? =
        recorderV2Input(request, keys, promise)?.let { recorderV2Current(it, promise) }

    /**
     * Rejects only if the promise is still the pending start 5 s later.
     */
    private fun recorderV2StartTimeout(promise: Promise): ScheduledFuture<*> = recorderV2Timer.schedule(
        Runnable {
            if (takeRecorderV2Start(promise)) promise.reject("RECORDER_V2_START_TIMEOUT", "Recorder V2 did not start in time")
        },
        recorderV2StartTimeoutMs,
        TimeUnit.MILLISECONDS,
    )

    // Each take clears the pending fields only while they still hold this promise, so exactly one
    // path settles it.
    private fun takeRecorderV2Start(promise: Promise): Boolean = synchronized(recorderV2Lock) {
        // Compared by reference, so a newer pending start is never taken by an older caller. Once
        // taken, the timer is cancelled so it cannot fire against an empty slot.
        if (pendingV2Start !== promise) return false
        pendingV2Start = null
        pendingV2StartBinding = null
        pendingV2StartPrewarm = false
        pendingV2StartTimeout?.cancel(false)
        pendingV2StartTimeout = null
        true
    }

    /**
     * Marks have no timer, so only the three fields are cleared.
     */
    private fun takeRecorderV2Mark(promise: Promise): Boolean = synchronized(recorderV2Lock) {
        if (pendingV2Mark !== promise) return false
        pendingV2Mark = null
        pendingV2MarkRequest = null
        pendingV2MarkBinding = null
        true
    }

    /**
     * As with the start: taken only while it is still the parked promise, and its timer is
     * cancelled with it.
     */
    private fun takeRecorderV2Stop(promise: Promise): Boolean = synchronized(recorderV2Lock) {
        if (pendingV2Stop !== promise) return false
        pendingV2Stop = null
        pendingV2StopBinding = null
        pendingV2StopTimeout?.cancel(false)
        pendingV2StopTimeout = null
        true
    }

    // A revoked or replaced session never answers its pending start or mark, so they are taken here.
    private fun takeRecorderV2PendingLocked(includeStop: Boolean): List<Promise> {
        // Collected before clearing. The stop is included only when asked, and each cleared start
        // or stop timer is cancelled so it cannot fire later.
        val taken = listOfNotNull(pendingV2Start, pendingV2Mark, pendingV2Stop.takeIf { includeStop })
        pendingV2Start = null
        pendingV2StartBinding = null
        pendingV2StartPrewarm = false
        pendingV2StartTimeout?.cancel(false)
        pendingV2StartTimeout = null
        pendingV2Mark = null
        pendingV2MarkRequest = null
        pendingV2MarkBinding = null
        if (includeStop) {
            pendingV2Stop = null
            pendingV2StopBinding = null
            pendingV2StopTimeout?.cancel(false)
            pendingV2StopTimeout = null
        }
        return taken
    }

    /**
     * Start and mark only; the taken promises are rejected after the lock is released.
     */
    private fun rejectRecorderV2Pending(code: String) {
        synchronized(recorderV2Lock) { takeRecorderV2PendingLocked(includeStop = false) }
            .forEach { it.reject(code, "Recorder V2 capture was revoked") }
    }

    /**
     * Adds a waiter with a deadline 1 500 ms from now, then makes sure a check is queued.
     */
    private fun awaitRecorderV2Release(sessions: List<RecorderSessionV2>, complete: (Boolean) -> Unit) {
        synchronized(recorderV2Lock) {
            recorderV2ReleaseWaiters += RecorderV2ReleaseWaiter(sessions, recorderV2Clock.nowMs() + recorderV2ReleaseWaitMs, complete)
        }
        scheduleRecorderV2ReleaseCheck()
    }

    private fun scheduleRecorderV2ReleaseCheck() {
        // Only the caller that flips the flag from false queues a check.
        if (!recorderV2ReleaseCheckScheduled.compareAndSet(false, true)) return
        recorderV2Timer.schedule(
            Runnable {
                // Cleared before checking, so a request arriving during the check queues the next
                // one instead of being lost.
                recorderV2ReleaseCheckScheduled.set(false)
                checkRecorderV2Releases()
            },
            25L,
            TimeUnit.MILLISECONDS,
        )
    }

    // Retires released sessions other than the current one and settles the waits that are over.
    private fun checkRecorderV2Releases() {
        // Waiters and sessions are copied under the lock; physicalReleaseSettled is then called
        // outside it, since session methods are never called while it is held.
        val (waiters, sessions) = synchronized(recorderV2Lock) {
            recorderV2ReleaseWaiters.toList() to recorderV2Sessions.entries.map { it.key to it.value }
        }
        val released = sessions.filter { (_, session) -> session.physicalReleaseSettled() }
        val now = recorderV2Clock.nowMs()
        // A waiter made at t = 0 for two sessions has deadline 1 500. A check at t = 25 with one
        // session unreleased keeps it; a check at t ≥ 1 500 completes it with settled false. It
        // completes sooner, with settled true, once all its sessions are released.
        val done = waiters.mapNotNull { waiter ->
            val settled = waiter.sessions.all { it.physicalReleaseSettled() }
            if (settled || now >= waiter.deadlineAtMs) waiter to settled else null
        }
        val waiting = synchronized(recorderV2Lock) {
            // remove(binding, session) removes only an entry that still maps to that session; the
            // current binding's session stays even when released.
            released.forEach { (binding, session) -> if (binding != recorderV2Binding) recorderV2Sessions.remove(binding, session) }
            recorderV2ReleaseWaiters.removeAll(done.map { it.first }.toSet())
            recorderV2ReleaseWaiters.isNotEmpty()
        }
        // Waiters complete outside the lock.
        done.forEach { (waiter, settled) -> waiter.complete(settled) }
        // Checks repeat every 25 ms while any waiter remains.
        if (waiting) scheduleRecorderV2ReleaseCheck()
    }
    // endregion

    // region Native voice diagnostics and the turn transaction registry
    // The outbox, its writer, the registry and the authenticator are one per process
    // (NativeVoiceProcessStateV2), shared by every module instance.
    internal val recorderReleaseProofAuthenticator: RecorderReleaseProofAuthenticatorV2
        get() = NativeVoiceProcessStateV2.authenticator(reactContext)

    /**
     * Re-read from the process-wide state on every access.
     */
    private val turnTxnRegistry: TurnTxnRegistryV2
        get() = NativeVoiceProcessStateV2.registry(reactContext)

    /**
     * Null when the process has no outbox; requireOutbox turns that into IllegalStateException.
     */
    private val nativeVoiceDiagnosticsOutbox: NativeVoiceDiagnosticsOutboxV2?
        get() = NativeVoiceProcessStateV2.outbox(reactContext)

    // Events written often during a turn; they give way to core events when a queue is full.
    private val nativeVoiceDetailDiagnostics = setOf(
        "native_ring_persisted",
        "native_capture_monitor_fact",
        "native_capture_observation",
        "native_capture_stall",
        "native_playback_append",
        "native_playback_write",
        "native_audio_environment_transition",
    )

    /**
     * Hands a native diagnostic to the writer thread; true only when it was queued. Without a scope
     * or an outbox nothing is queued. receipt, when given, gets the writer's decision.
     */
    internal fun scheduleNativeVoiceDiagnostic(
        diagnosticScope: NativeVoiceDiagnosticScopeV2?,
        eventType: String,
        fields: Map<String, NativeVoiceDiagnosticValueV2>,
        receipt: ((NativeVoiceDiagnosticWriterDecisionV2) -> Unit)? = null,
    ): Boolean {
        // Returns false without a scope or a writer, so callers can tell a dropped diagnostic from
        // one the writer accepted.
        val scope = diagnosticScope ?: return false
        val writer = NativeVoiceProcessStateV2.writer(reactContext) ?: return false
        // Names in the detail set go as BOUNDED_DETAIL and every other event as UNSAMPLED_CORE:
        // "native_capture_stall" is detail, while "native_capture_opened" is core.
        val delivery = if (eventType in nativeVoiceDetailDiagnostics) {
            NativeVoiceDiagnosticDeliveryV2.BOUNDED_DETAIL
        } else {
            NativeVoiceDiagnosticDeliveryV2.UNSAMPLED_CORE
        }
        // The writer's decision is made on the calling thread; the receipt sees every decision,
        // whether accepted or not.
        val decision = writer.offer(eventType, delivery, scope, fields)
        receipt?.invoke(decision)
        return decision == NativeVoiceDiagnosticWriterDecisionV2.ACCEPTED
    }

    /**
     * Int values widen to Long, so every integer field has one representation.
     */
    internal fun diagInt(value: Long): NativeVoiceDiagnosticValueV2 = NativeVoiceDiagnosticValueV2.Integer(value)

    internal fun diagInt(value: Int): NativeVoiceDiagnosticValueV2 = NativeVoiceDiagnosticValueV2.Integer(value.toLong())

    internal fun diagText(value: String): NativeVoiceDiagnosticValueV2 = NativeVoiceDiagnosticValueV2.Text(value)

    internal fun diagFlag(value: Boolean): NativeVoiceDiagnosticValueV2 = NativeVoiceDiagnosticValueV2.Flag(value)

    internal fun diagMissing(): NativeVoiceDiagnosticValueV2 = NativeVoiceDiagnosticValueV2.Missing

    /**
     * For text from outside the code (stages, digests): null or blank is Missing, and characters the
     * outbox does not accept in text become '_', cut to 160.
     */
    internal fun diagToken(value: String?): NativeVoiceDiagnosticValueV2 =
        if (value.isNullOrBlank()) {
            NativeVoiceDiagnosticValueV2.Missing
        } else {
            // Every character outside letters, digits and ._:/,+|=- becomes '_' before the cut to
            // 160: "usb headset (left)" becomes "usb_headset__left_". A blank value such as "  "
            // is Missing, not underscores.
            NativeVoiceDiagnosticValueV2.Text(value.replace(Regex("[^A-Za-z0-9._:/,+|=-]"), "_").take(160))
        }

    /** The native_capture_opened fields of an open; extra fields, when given, are added or replace. */
    internal fun recorderOpenDiagnosticFields(
        t: RecorderOpenTelemetryV2,
        extra: Map<String, NativeVoiceDiagnosticValueV2>?,
    ): Map<String, NativeVoiceDiagnosticValueV2> = mapOf(
        "selectedRequestedSource" to diagInt(t.selectedRequestedSource),
        "actualSource" to diagInt(t.actualSource),
        "audioSessionId" to diagInt(t.audioSessionId),
        "sampleRateHz" to diagInt(t.sampleRateHz),
        "channelCount" to diagInt(t.channelCount),
        "frameBytes" to diagInt(t.frameBytes),
        "encoding" to diagToken(t.encoding),
        "readChunkMs" to diagInt(t.readChunkMs),
        "appliedGain1000" to diagInt(t.appliedGain1000),
        "route" to diagToken(t.route),
        "routeDeviceType" to diagToken(t.routeDeviceType),
        "minBufferSizeBytes" to diagInt(t.minBufferSizeBytes),
        "bufferSizeBytes" to diagInt(t.bufferSizeBytes),
        "initializationState" to diagInt(t.initializationState),
        "recordingState" to diagInt(t.recordingState),
        "sourcePlanIndex" to diagInt(t.sourcePlanIndex),
        "sourceAttemptOrdinal" to diagInt(t.sourceAttemptOrdinal),
    ) + diagObservationFields(
        "route", t.routeObservationState, t.routeObservationApi, t.routeObservationReason,
        t.routeObservationErrorClass, t.routeObservationResultCode, t.routeObservedAtMonotonicMs,
    ) + diagObservationFields(
        "clientSilenced", t.clientSilencedObservationState, t.clientSilencedObservationApi, t.clientSilencedObservationReason,
        t.clientSilencedObservationErrorClass, t.clientSilencedObservationResultCode, t.clientSilencedObservedAtMonotonicMs,
    ) + extra.orEmpty()

    /** The native_capture_rollup fields a runtime snapshot holds; the manifest adds the rest. */
    internal fun diagnosticTelemetryFields(t: RecorderRuntimeTelemetryV2): Map<String, NativeVoiceDiagnosticValueV2> = mapOf(
        "requestedSource" to diagInt(t.requestedSource),
        "actualSource" to diagInt(t.actualSource),
        "sourcePlanIndex" to diagInt(t.sourcePlanIndex),
        "sourceAttemptOrdinal" to diagInt(t.sourceAttemptOrdinal),
        "sourceHealthStatus" to diagToken(t.sourceHealthStatus),
        "audioSessionId" to diagInt(t.audioSessionId),
        "sampleRateHz" to diagInt(t.sampleRateHz),
        "channelCount" to diagInt(t.channelCount),
        "frameBytes" to diagInt(t.frameBytes),
        "encoding" to diagToken(t.encoding),
        "route" to diagToken(t.route),
        "routeDeviceType" to diagToken(t.routeDeviceType),
        "minBufferSizeBytes" to diagInt(t.minBufferSizeBytes),
        "bufferSizeBytes" to diagInt(t.bufferSizeBytes),
        "initializationState" to diagInt(t.initializationState),
        "recordingState" to diagInt(t.recordingState),
        "clientSilenced" to (t.clientSilenced?.let(::diagFlag) ?: diagMissing()),
        "readFrameSeq" to diagOptInt(t.readFrameSeq),
        "zeroReadCount" to diagInt(t.zeroReadCount),
        "readErrorCode" to diagOptInt(t.readErrorCode?.toLong()),
        "readExceptionClass" to diagToken(t.readExceptionClass),
        "firstReadLatencyMs" to diagOptInt(t.firstReadLatencyMs),
        "lastReadDurationMs" to diagOptInt(t.lastReadDurationMs),
        "lastReadAudioBytes" to diagOptInt(t.lastReadAudioBytes),
        "lastFrameGapMs" to diagOptInt(t.lastFrameGapMs),
        "maxFrameGapMs" to diagInt(t.maxFrameGapMs),
        "rawPeakInt16" to diagOptInt(t.rawPeakInt16?.toLong()),
        "rawRmsInt16" to diagOptInt(t.rawRmsInt16?.toLong()),
        "postGainPeakInt16" to diagOptInt(t.postGainPeakInt16?.toLong()),
        "postGainRmsInt16" to diagOptInt(t.postGainRmsInt16?.toLong()),
        "zeroRatio1000" to diagOptInt(t.zeroRatio1000?.toLong()),
        "totalClippedSamples" to diagInt(t.totalClippedSamples),
        "appliedGain1000" to diagInt(t.appliedGain1000),
        "recoveryAttempt" to diagInt(t.recoveryAttempt),
        "recoveryResult" to diagToken(t.recoveryResult),
        "recoveryBackoffMs" to diagOptInt(t.recoveryBackoffMs),
        "monitorFrameEventCount" to diagInt(t.monitorFrameEventCount),
        "activeFrameEventCount" to diagInt(t.activeFrameEventCount),
        "transportChunkEventCount" to diagInt(t.transportChunkEventCount),
        "monitoredAudioBytes" to diagInt(t.monitoredAudioBytes),
        "releaseAttempts" to diagInt(t.releaseAttempts),
        "physicalResourceOpen" to diagFlag(t.physicalResourceOpen),
        "quarantined" to diagFlag(t.quarantined),
    ) + diagObservationFields(
        "route", t.routeObservationState, t.routeObservationApi, t.routeObservationReason,
        t.routeObservationErrorClass, t.routeObservationResultCode, t.routeObservedAtMonotonicMs,
    ) + diagObservationFields(
        "clientSilenced", t.clientSilencedObservationState, t.clientSilencedObservationApi, t.clientSilencedObservationReason,
        t.clientSilencedObservationErrorClass, t.clientSilencedObservationResultCode, t.clientSilencedObservedAtMonotonicMs,
    )

    /** The native_capture_monitor_fact fields of one monitor frame's telemetry. */
    internal fun recorderMonitorTelemetryFields(t: RecorderMonitorTelemetryV2): Map<String, NativeVoiceDiagnosticValueV2> = mapOf(
        "monitorSeq" to diagInt(t.monitorSeq),
        "audioByteLength" to diagInt(t.audioByteLength),
        "monitoredTotalAudioBytes" to diagInt(t.monitoredTotalAudioBytes),
        "frameDurationMs" to diagInt(t.frameDurationMs),
        "rawPeakInt16" to diagInt(t.rawPeakInt16),
        "rawRmsInt16" to diagInt(t.rawRmsInt16),
        "postGainPeakInt16" to diagInt(t.postGainPeakInt16),
        "postGainRmsInt16" to diagInt(t.postGainRmsInt16),
        "clippedSampleCount" to diagInt(t.clippedSampleCount),
        "appliedGain1000" to diagInt(t.appliedGain1000),
        "zeroRatio1000" to diagInt(t.zeroRatio1000),
        "clientSilenced" to (t.clientSilenced?.let(::diagFlag) ?: diagMissing()),
        "clientSilencedObservationState" to diagToken(t.clientSilencedObservationState),
        "readError" to diagFlag(t.readError),
        "readErrorObservationState" to diagToken(t.readErrorObservationState),
    )

    /**
     * Null becomes Missing; any value becomes an Integer.
     */
    private fun diagOptInt(value: Long?): NativeVoiceDiagnosticValueV2 = value?.let(::diagInt) ?: diagMissing()

    // The six <prefix>Observation* fields of one observation.
    private fun diagObservationFields(
        prefix: String,
        state: String,
        api: String?,
        reason: String?,
        errorClass: String?,
        resultCode: String?,
        observedAtMonotonicMs: Long?,
    ): Map<String, NativeVoiceDiagnosticValueV2> = mapOf(
        "${prefix}ObservationState" to diagToken(state),
        "${prefix}ObservationApi" to diagToken(api),
        "${prefix}ObservationReason" to diagToken(reason),
        "${prefix}ObservationErrorClass" to diagToken(errorClass),
        "${prefix}ObservationResultCode" to diagToken(resultCode),
        "${prefix}ObservedAtMonotonicMs" to diagOptInt(observedAtMonotonicMs),
    )

    /**
     * The signed StopAndDrain checkpoint for a turn the module stopped and drained: the envelope
     * startTurnTxnCoordinatorV2 and mutateTurnTxnRegistryV2 verify. state must name registryKey,
     * coordinatorId and scope {sessionId, pageLeaseId}.
     */
    internal fun authenticatedTurnTxnCheckpoint(
        registryKey: String,
        coordinatorId: String,
        state: Map<String, Any?>,
    ): WritableMap = RecorderBridgeJsonV2.writableMap(
        RecorderBridgeJsonV2.authenticateCheckpointPlain(registryKey, coordinatorId, state, recorderReleaseProofAuthenticator),
    )

    /**
     * The StopAndDrain checkpoint of a turn the module stopped and drained, for stopAndSnapshot's
     * result: registry key "<voiceSessionId>|<clientTurnId>|<turnGeneration>", the scope the registry
     * finds it by and the stop manifest. Null for a turn begun without a diagnostic context, which
     * names no voice session or page lease.
     */
    internal fun stopAndDrainCheckpoint(begin: RecorderV2Begin, manifest: ReadableMap): WritableMap? {
        // Null when the begin has no diagnostic scope, or its scope has no voiceSessionId.
        val scope = begin.diagnosticScope ?: return null
        val sessionId = scope.voiceSessionId ?: return null
        // voiceSessionId "vs-1", clientTurnId "t-9" and turnGeneration 2 give the registry key
        // "vs-1|t-9|2".
        val registryKey = "$sessionId|${begin.context.clientTurnId}|${begin.context.turnGeneration}"
        // The state holds the key, the coordinator, the scope and the manifest as plain values,
        // and it is signed with the module's release proof authenticator.
        return authenticatedTurnTxnCheckpoint(
            registryKey,
            begin.coordinatorId,
            mapOf(
                "registryKey" to registryKey,
                "coordinatorId" to begin.coordinatorId,
                "scope" to mapOf("sessionId" to sessionId, "pageLeaseId" to scope.pageLeaseId),
                "manifest" to RecorderBridgeJsonV2.plain(manifest),
            ),
        )
    }

    /** The diagnostics, release proof and turn registry capability values (RecorderNativeContractV2.CAPABILITY_KEYS). */
    internal fun diagnosticsRegistryCapabilities(): Map<String, Any> {
        // Every value is read at call time from the process-wide state; getConstants calls this
        // once per constants request.
        val outbox = nativeVoiceDiagnosticsOutbox
        val build = NativeVoiceDiagnosticBuildV2.fromBuildResource()
        // durableResume is true only when both the registry and the authenticator support it.
        val authenticator = recorderReleaseProofAuthenticator
        val registry = turnTxnRegistry
        // A missing outbox reads as not ready and not durable; a build identity without digests
        // reports empty strings.
        return mapOf(
            "authenticatedReleaseProof" to authenticator.isReady,
            "checkpointAuthentication" to authenticator.isReady,
            "proofPersistence" to authenticator.persistence.name,
            "durableResume" to (registry.durableResume && authenticator.durableResume),
            "turnTxnRegistry" to registry.isReady,
            "registryPersistence" to registry.durableResume,
            "nativeDiagnosticsOutboxV2" to (outbox?.isReady() == true),
            "nativeInputSha256" to build.identity.nativeInputSha256.orEmpty(),
            "artifactId" to build.identity.artifactId.orEmpty(),
            "diagnosticsOutboxPersistence" to (outbox?.status()?.durable == true),
            "diagnosticsSchemaRevision" to NativeVoiceDiagnosticsOutboxV2.SCHEMA_REVISION,
        )
    }

    /**
     * Reads a batch for a partition binding: events after afterSequence, bounded by limit and
     * maxBytes. The batchReceipt returned here is what ackNativeVoiceDiagnosticsV2 later names.
     */
    @ReactMethod
    fun readNativeVoiceDiagnosticsV2(request: ReadableMap, promise: Promise) = settleNativeVoiceV2(promise, "NATIVE_DIAGNOSTICS") {
        val input = bridgeInput(request, RecorderNativeContractV2.DIAGNOSTIC_READ_KEYS)
        // Without an outbox, requireOutbox throws IllegalStateException, which settles as
        // NATIVE_DIAGNOSTICS_UNAVAILABLE.
        val read = requireOutbox().read(
            partitionBinding = parsePartitionBinding(input.bridgeObject("partitionBinding")),
            afterSequence = input.bridgeLong("afterSequence"),
            limit = input.bridgeInt("limit"),
            maxBytes = input.bridgeInt("maxBytes"),
        )
        // Plain values are converted into a WritableMap; every read also carries the outbox
        // status.
        RecorderBridgeJsonV2.writableMap(
            mapOf(
                "events" to read.events.map(::diagnosticEventToPlain),
                "batchReceipt" to read.batchReceipt,
                "batchStartSequence" to read.batchStartSequence,
                "batchEndSequence" to read.batchEndSequence,
                "partitionBinding" to read.partitionBinding?.let(::partitionBindingToPlain),
                "nextSequence" to read.nextSequence,
                "hasMore" to read.hasMore,
                "status" to diagnosticsStatusToPlain(read.status),
            ),
        )
    }

    /**
     * Moves the outbox from a previous to a next partition binding, either of which may be null,
     * and reports the quarantined count, the active binding and the status.
     */
    @ReactMethod
    fun rotateNativeVoiceDiagnosticsPartitionV2(request: ReadableMap, promise: Promise) =
        settleNativeVoiceV2(promise, "NATIVE_DIAGNOSTICS") {
            val rotation = parsePartitionRotation(bridgeInput(request, RecorderNativeContractV2.DIAGNOSTIC_ROTATE_KEYS))
            val result = requireOutbox().rotatePartition(rotation.rotationId, rotation.previous, rotation.next, rotation.reason)
            RecorderBridgeJsonV2.writableMap(
                mapOf(
                    "decision" to result.decision,
                    "quarantinedEventCount" to result.quarantinedEventCount,
                    "activePartitionBinding" to result.activePartitionBinding?.let(::partitionBindingToPlain),
                    "status" to diagnosticsStatusToPlain(result.status),
                ),
            )
        }

    /**
     * A JS-origin diagnostic, offered to the outbox with its origin times and sequence; the answer
     * carries the accepted flag and the status read after the offer.
     */
    @ReactMethod
    fun enqueueNativeVoiceDiagnosticV2(request: ReadableMap, promise: Promise) = settleNativeVoiceV2(promise, "NATIVE_DIAGNOSTICS") {
        val diagnostic = parseDiagnostic(bridgeInput(request, RecorderNativeContractV2.DIAGNOSTIC_ENQUEUE_KEYS))
        val outbox = requireOutbox()
        val accepted = outbox.enqueueFromJs(
            diagnostic.eventName,
            diagnostic.delivery,
            diagnostic.scope,
            diagnostic.originWallTimeMs,
            diagnostic.originMonotonicTimeMs,
            diagnostic.originMonotonicSupported,
            diagnostic.originEventSequence,
            diagnostic.fields,
        )
        RecorderBridgeJsonV2.writableMap(mapOf("accepted" to accepted, "status" to diagnosticsStatusToPlain(outbox.status())))
    }

    /**
     * Acknowledges a batch receipt through a sequence within a binding; resolves with the
     * resulting status.
     */
    @ReactMethod
    fun ackNativeVoiceDiagnosticsV2(request: ReadableMap, promise: Promise) = settleNativeVoiceV2(promise, "NATIVE_DIAGNOSTICS") {
        val input = bridgeInput(request, RecorderNativeContractV2.DIAGNOSTIC_ACK_KEYS)
        val status = requireOutbox().acknowledge(
            partitionBinding = parsePartitionBinding(input.bridgeObject("partitionBinding")),
            batchReceipt = input.bridgeString("batchReceipt"),
            ackThroughSequence = input.bridgeLong("ackThroughSequence"),
        )
        RecorderBridgeJsonV2.writableMap(diagnosticsStatusToPlain(status))
    }

    /**
     * Never throws: without an outbox it reports not ready. The writer's counters come along, and
     * the build values a partition binding must carry (artifact binding and native schema digest).
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getNativeVoiceDiagnosticsV2StatusSync(): WritableMap {
        // A failing status read is caught and reported as ready false and durable false.
        val status = runCatching { nativeVoiceDiagnosticsOutbox?.status() }.getOrNull()
        val plain = status?.let(::diagnosticsStatusToPlain) ?: mapOf("ready" to false, "durable" to false)
        // The build values, plus the schema digest that a partition binding must name.
        val build = NativeVoiceDiagnosticBuildV2.fromBuildResource().let {
            mapOf(
                "appVersion" to it.appVersion,
                "appBuild" to it.appBuild,
                "releaseChannel" to it.releaseChannel,
                "nativeInputSha256" to it.identity.nativeInputSha256,
                "artifactId" to it.identity.artifactId,
                "nativeSchemaDigestSha256" to NativeVoiceDiagnosticSchemaV2.canonicalDigestSha256(),
            )
        }
        // Null when no writer has been started in this process.
        val writer = NativeVoiceProcessStateV2.writerIfStarted()?.status()?.let {
            mapOf(
                "queueDepth" to it.queueDepth,
                "queueHighWater" to it.queueHighWater,
                "acceptedCount" to it.acceptedCount,
                "completedCount" to it.completedCount,
                "detailEvictionCount" to it.detailEvictionCount,
                "coreDropCount" to it.coreDropCount,
                "oldestQueuedAgeMs" to it.oldestQueuedAgeMs,
                "closeRequested" to it.closeRequested,
                "drainTimedOut" to it.drainTimedOut,
                "inFlight" to it.inFlight,
            )
        }
        // The writer and build maps are added under "writer" and "build", after the status keys.
        return RecorderBridgeJsonV2.writableMap(plain + mapOf("writer" to writer, "build" to build))
    }

    /**
     * Exactly registryKey and requestingCoordinatorId. The outcome name and the durable owner go
     * out, and checkpoint is null when nothing was adopted.
     */
    @ReactMethod
    fun loadTurnTxnCoordinatorV2(request: ReadableMap, promise: Promise) = settleNativeVoiceV2(promise, "TURN_TXN_REGISTRY") {
        val input = bridgeInput(request, setOf("registryKey", "requestingCoordinatorId"))
        val result = turnTxnRegistry.loadCoordinator(input.bridgeString("registryKey"), input.bridgeString("requestingCoordinatorId"))
        Arguments.createMap().apply {
            putString("outcome", result.outcome.name)
            putString("durableOwnerCoordinatorId", result.durableOwnerCoordinatorId)
            result.adoptedCheckpointJson?.let { putMap("checkpoint", RecorderBridgeJsonV2.writableMap(it)) } ?: putNull("checkpoint")
        }
    }

    /**
     * Keys are checked by hand because the revision is optional: either {checkpoint} or
     * {checkpoint, expectedRegistryRevision}; anything else rejects TURN_TXN_REGISTRY_INVALID.
     */
    @ReactMethod
    fun startTurnTxnCoordinatorV2(request: ReadableMap, promise: Promise) = settleNativeVoiceV2(promise, "TURN_TXN_REGISTRY") {
        val input = RecorderBridgeJsonV2.plain(request)
        require(input.keys == setOf("checkpoint") || input.keys == setOf("checkpoint", "expectedRegistryRevision")) {
            "invalid request keys"
        }
        // The checkpoint passes through prepareCheckpointPlain with the authenticator before the
        // registry sees it.
        val checkpoint = RecorderBridgeJsonV2.prepareCheckpointPlain(input.bridgeObject("checkpoint"), recorderReleaseProofAuthenticator)
        turnTxnResultToMap(turnTxnRegistry.start(checkpoint, input.bridgeOptLong("expectedRegistryRevision")))
    }

    /**
     * Exactly five keys, and expectedRevision is required here, unlike the optional revision of
     * start.
     */
    @ReactMethod
    fun mutateTurnTxnRegistryV2(request: ReadableMap, promise: Promise) = settleNativeVoiceV2(promise, "TURN_TXN_REGISTRY") {
        val mutation = parseMutation(
            bridgeInput(request, setOf("checkpoint", "expectedRevision", "mutationKind", "mutationKey", "fingerprint")),
        )
        turnTxnResultToMap(
            turnTxnRegistry.mutate(
                mutation.checkpoint,
                mutation.expectedRevision,
                mutation.mutationKind,
                mutation.mutationKey,
                mutation.fingerprint,
            ),
        )
    }

    /**
     * Null when the registry has no active checkpoint for this session and page lease; the promise
     * then resolves with null.
     */
    @ReactMethod
    fun loadActiveTurnTxnCheckpointV2(request: ReadableMap, promise: Promise) = settleNativeVoiceV2(promise, "TURN_TXN_REGISTRY") {
        val input = bridgeInput(request, setOf("sessionId", "pageLeaseId"))
        turnTxnRegistry.loadActiveCheckpoint(input.bridgeString("sessionId"), input.bridgeString("pageLeaseId"))
            ?.let { RecorderBridgeJsonV2.writableMap(it) }
    }

    /**
     * revision is passed as the durable revision, alongside both operation keys.
     */
    @ReactMethod
    fun markTurnTxnOutboxAcknowledgedV2(request: ReadableMap, promise: Promise) = settleNativeVoiceV2(promise, "TURN_TXN_REGISTRY") {
        val ack = parseTurnTxnAck(
            bridgeInput(request, setOf("registryKey", "coordinatorId", "revision", "operationKey", "evidenceOperationKey")),
        )
        turnTxnRegistry.markOutboxAcknowledged(
            ack.registryKey,
            ack.coordinatorId,
            durableRevision = ack.revision,
            operationKey = ack.operationKey,
            evidenceOperationKey = ack.evidenceOperationKey,
        )
    }

    /**
     * The request has exactly one key, registryKey.
     */
    @ReactMethod
    fun purgeTurnTxnAudioV2(request: ReadableMap, promise: Promise) = settleNativeVoiceV2(promise, "TURN_TXN_REGISTRY") {
        turnTxnRegistry.purgeTerminalAudio(bridgeInput(request, setOf("registryKey")).bridgeString("registryKey"))
    }

    /** The terminal is stored as canonical JSON, so a repeat with the same content matches. */
    @ReactMethod
    fun recordTurnTxnTerminalV2(request: ReadableMap, promise: Promise) = settleNativeVoiceV2(promise, "TURN_TXN_REGISTRY") {
        val input = bridgeInput(request, setOf("registryKey", "coordinatorId", "terminal"))
        turnTxnRegistry.recordTerminal(
            input.bridgeString("registryKey"),
            input.bridgeString("coordinatorId"),
            RecorderBridgeJsonV2.canonical(input.bridgeObject("terminal")),
        )
    }

    // Invalid requests and refused transitions reject with <PREFIX>_INVALID; an unavailable or
    // failed store with <PREFIX>_UNAVAILABLE.
    private fun settleNativeVoiceV2(promise: Promise, prefix: String, work: () -> Any?) {
        // A request with an extra key throws IllegalArgumentException in bridgeInput and rejects
        // "<prefix>_INVALID". A missing outbox throws IllegalStateException and rejects
        // "<prefix>_UNAVAILABLE". Whatever work returns is resolved, null included.
        val result = try {
            work()
        } catch (error: IllegalArgumentException) {
            promise.reject("${prefix}_INVALID", error.message ?: "invalid request", error)
            return
        } catch (error: Throwable) {
            promise.reject("${prefix}_UNAVAILABLE", error.message ?: "unavailable", error)
            return
        }
        promise.resolve(result)
    }

    private fun requireOutbox(): NativeVoiceDiagnosticsOutboxV2 =
        nativeVoiceDiagnosticsOutbox ?: throw IllegalStateException("native diagnostics outbox unavailable")

    /**
     * Exact key set: a missing key and an extra key are both rejected; null values are allowed.
     */
    private fun bridgeInput(request: ReadableMap, keys: Set<String>): Map<String, Any?> =
        RecorderBridgeJsonV2.plain(request).also { require(it.keys == keys) { "invalid request keys" } }

    /**
     * A missing key and a null value fail in the same way as a wrong type.
     */
    private fun Map<String, Any?>.bridgeString(key: String): String =
        this[key] as? String ?: throw IllegalArgumentException("$key must be a string")

    /**
     * Null or absent gives null; a present value must be a string.
     */
    private fun Map<String, Any?>.bridgeOptString(key: String): String? =
        if (this[key] == null) null else bridgeString(key)

    /**
     * Only a Long passes; any other type is rejected as not a safe integer.
     */
    private fun Map<String, Any?>.bridgeLong(key: String): Long =
        this[key] as? Long ?: throw IllegalArgumentException("$key must be a safe integer")

    private fun Map<String, Any?>.bridgeOptLong(key: String): Long? =
        if (this[key] == null) null else bridgeLong(key)

    /**
     * Must be a Long within Int range: 3 000 000 000 is out of range.
     */
    private fun Map<String, Any?>.bridgeInt(key: String): Int =
        bridgeLong(key).takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
            ?: throw IllegalArgumentException("$key is out of range")

    /**
     * A null or non-boolean value is rejected.
     */
    private fun Map<String, Any?>.bridgeFlag(key: String): Boolean =
        this[key] as? Boolean ?: throw IllegalArgumentException("$key must be a boolean")

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.bridgeObject(key: String): Map<String, Any?> =
        this[key] as? Map<String, Any?> ?: throw IllegalArgumentException("$key must be an object")

    /**
     * Exact keys at three levels: the binding, its principalBinding and its artifactBinding.
     */
    private fun parsePartitionBinding(input: Map<String, Any?>): NativeVoiceDiagnosticPartitionBindingV2 {
        require(input.keys == RecorderNativeContractV2.DIAGNOSTIC_PARTITION_BINDING_KEYS) { "invalid partition binding keys" }
        val principal = input.bridgeObject("principalBinding")
        val artifact = input.bridgeObject("artifactBinding")
        require(principal.keys == RecorderNativeContractV2.DIAGNOSTIC_PRINCIPAL_BINDING_KEYS) { "invalid principal binding keys" }
        require(artifact.keys == RecorderNativeContractV2.DIAGNOSTIC_ARTIFACT_BINDING_KEYS) { "invalid artifact binding keys" }
        return NativeVoiceDiagnosticPartitionBindingV2(
            principalBinding = NativeVoiceDiagnosticPrincipalBindingV2(
                telemetryPrincipalId = principal.bridgeString("telemetryPrincipalId"),
                telemetryPrincipalEpoch = principal.bridgeLong("telemetryPrincipalEpoch"),
            ),
            artifactBinding = NativeVoiceDiagnosticArtifactBindingV2(
                artifactId = artifact.bridgeString("artifactId"),
                appBuild = artifact.bridgeLong("appBuild"),
                releaseChannel = artifact.bridgeString("releaseChannel"),
                bundleInputSha256 = artifact.bridgeString("bundleInputSha256"),
                nativeInputSha256 = artifact.bridgeString("nativeInputSha256"),
                artifactManifestSha256 = artifact.bridgeString("artifactManifestSha256"),
            ),
            nativeSchemaDigestSha256 = input.bridgeString("nativeSchemaDigestSha256"),
        )
    }

    /**
     * Both binding keys are present by the key check; a null previous or next binding passes as
     * null.
     */
    private fun parsePartitionRotation(input: Map<String, Any?>): PartitionRotationParsed = PartitionRotationParsed(
        rotationId = input.bridgeString("rotationId"),
        previous = input["previousPartitionBinding"]?.let { parsePartitionBinding(input.bridgeObject("previousPartitionBinding")) },
        next = input["nextPartitionBinding"]?.let { parsePartitionBinding(input.bridgeObject("nextPartitionBinding")) },
        reason = input.bridgeString("reason"),
    )

    // Absent scope keys read as null; scopeKind is required.
    private fun parseDiagnosticScope(input: Map<String, Any?>): NativeVoiceDiagnosticScopeV2 {
        // Unlike other objects, a scope may omit keys: only unknown keys are refused, and each
        // absent key reads as null.
        require(RecorderNativeContractV2.DIAGNOSTIC_SCOPE_KEYS.containsAll(input.keys)) { "invalid scope keys" }
        // Absent or null matchedRuleIds gives an empty list; every item must be a string.
        val matchedRuleIds = (input["matchedRuleIds"] ?: emptyList<Any?>()) as? List<*>
            ?: throw IllegalArgumentException("matchedRuleIds must be an array")
        // valueOf throws IllegalArgumentException for an unknown scopeKind, so the request rejects
        // NATIVE_DIAGNOSTICS_INVALID.
        return NativeVoiceDiagnosticScopeV2(
            scopeKind = NativeVoiceDiagnosticScopeKindV2.valueOf(input.bridgeString("scopeKind")),
            sessionKey = input.bridgeOptString("sessionKey"),
            voiceSessionId = input.bridgeOptString("voiceSessionId"),
            pageLeaseId = input.bridgeOptString("pageLeaseId"),
            pageEpoch = input.bridgeOptLong("pageEpoch"),
            clientTurnId = input.bridgeOptString("clientTurnId"),
            turnGeneration = input.bridgeOptLong("turnGeneration"),
            coordinatorId = input.bridgeOptString("coordinatorId"),
            captureLeaseId = input.bridgeOptString("captureLeaseId"),
            nativeCaptureGeneration = input.bridgeOptLong("nativeCaptureGeneration"),
            socketEpoch = input.bridgeOptLong("socketEpoch"),
            surface = input.bridgeOptString("surface"),
            transport = input.bridgeOptString("transport"),
            policyEpoch = input.bridgeOptLong("policyEpoch"),
            policyRevision = input.bridgeOptLong("policyRevision"),
            policyDigestPrefix = input.bridgeOptString("policyDigestPrefix"),
            policyAssignmentId = input.bridgeOptString("policyAssignmentId"),
            policyCohortId = input.bridgeOptString("policyCohortId"),
            matchedRuleIds = matchedRuleIds.map { it as? String ?: throw IllegalArgumentException("matchedRuleIds must hold strings") },
            captureAttemptOrdinal = input.bridgeOptLong("captureAttemptOrdinal"),
            telemetryPrincipalId = input.bridgeOptString("telemetryPrincipalId"),
            telemetryPrincipalEpoch = input.bridgeOptLong("telemetryPrincipalEpoch"),
            finalizeAttemptOrdinal = input.bridgeOptLong("finalizeAttemptOrdinal"),
            responseRequestId = input.bridgeOptString("responseRequestId"),
            providerItemId = input.bridgeOptString("providerItemId"),
            responseAttemptOrdinal = input.bridgeOptLong("responseAttemptOrdinal"),
            providerResponseId = input.bridgeOptString("providerResponseId"),
            nativePlaybackGeneration = input.bridgeOptLong("nativePlaybackGeneration"),
            playbackLeaseId = input.bridgeOptString("playbackLeaseId"),
        )
    }

    // JSON null is a Missing value; nested values have no diagnostic kind.
    private fun parseDiagnosticFields(input: Map<String, Any?>): Map<String, NativeVoiceDiagnosticValueV2> =
        input.mapValues { (key, value) ->
            when (value) {
                // Each value keeps its kind: null becomes Missing, Boolean Flag, Long Integer and
                // String Text; a Double or nested value rejects the whole request.
                null -> NativeVoiceDiagnosticValueV2.Missing
                is Boolean -> NativeVoiceDiagnosticValueV2.Flag(value)
                is Long -> NativeVoiceDiagnosticValueV2.Integer(value)
                is String -> NativeVoiceDiagnosticValueV2.Text(value)
                else -> throw IllegalArgumentException("diagnostic field $key must be a boolean, integer, string or null")
            }
        }

    /**
     * deliveryClass must name a NativeVoiceDiagnosticDeliveryV2 constant, or valueOf throws and
     * the request rejects as invalid.
     */
    private fun parseDiagnostic(input: Map<String, Any?>): ParsedDiagnostic = ParsedDiagnostic(
        eventName = input.bridgeString("eventName"),
        delivery = NativeVoiceDiagnosticDeliveryV2.valueOf(input.bridgeString("deliveryClass")),
        scope = parseDiagnosticScope(input.bridgeObject("scope")),
        originWallTimeMs = input.bridgeLong("originWallTimeMs"),
        originMonotonicTimeMs = input.bridgeOptLong("originMonotonicTimeMs"),
        originMonotonicSupported = input.bridgeFlag("originMonotonicSupported"),
        originEventSequence = input.bridgeLong("originEventSequence"),
        fields = parseDiagnosticFields(input.bridgeObject("fields")),
    )

    /**
     * As in startTurnTxnCoordinatorV2, the checkpoint is prepared with the authenticator before it
     * reaches the registry.
     */
    private fun parseMutation(input: Map<String, Any?>): MutationRequest = MutationRequest(
        checkpoint = RecorderBridgeJsonV2.prepareCheckpointPlain(input.bridgeObject("checkpoint"), recorderReleaseProofAuthenticator),
        expectedRevision = input.bridgeLong("expectedRevision"),
        mutationKind = input.bridgeString("mutationKind"),
        mutationKey = input.bridgeString("mutationKey"),
        fingerprint = input.bridgeString("fingerprint"),
    )

    private fun parseTurnTxnAck(input: Map<String, Any?>): Ack = Ack(
        registryKey = input.bridgeString("registryKey"),
        coordinatorId = input.bridgeString("coordinatorId"),
        revision = input.bridgeLong("revision"),
        operationKey = input.bridgeString("operationKey"),
        evidenceOperationKey = input.bridgeString("evidenceOperationKey"),
    )

    /**
     * The durable revision goes out as a double.
     */
    private fun turnTxnResultToMap(result: TurnTxnRegistryResultV2): WritableMap = Arguments.createMap().apply {
        putString("decision", result.decision.name)
        putDouble("durableRevision", result.durableRevision.toDouble())
    }

    // Bindings go out with the keys they are parsed with, so JS can echo them back exactly.
    private fun partitionBindingToPlain(binding: NativeVoiceDiagnosticPartitionBindingV2): Map<String, Any?> = mapOf(
        "principalBinding" to mapOf(
            "telemetryPrincipalId" to binding.principalBinding.telemetryPrincipalId,
            "telemetryPrincipalEpoch" to binding.principalBinding.telemetryPrincipalEpoch,
        ),
        "artifactBinding" to mapOf(
            "artifactId" to binding.artifactBinding.artifactId,
            "appBuild" to binding.artifactBinding.appBuild,
            "releaseChannel" to binding.artifactBinding.releaseChannel,
            "bundleInputSha256" to binding.artifactBinding.bundleInputSha256,
            "nativeInputSha256" to binding.artifactBinding.nativeInputSha256,
            "artifactManifestSha256" to binding.artifactBinding.artifactManifestSha256,
        ),
        "nativeSchemaDigestSha256" to binding.nativeSchemaDigestSha256,
    )

    /**
     * Bindings use partitionBindingToPlain, the same shape that parsePartitionBinding accepts.
     */
    private fun diagnosticsStatusToPlain(status: NativeVoiceDiagnosticsStatusV2): Map<String, Any?> = mapOf(
        "ready" to status.ready,
        "durable" to status.durable,
        "queueDepth" to status.queueDepth,
        "queueHighWater" to status.queueHighWater,
        "ackThroughSequence" to status.ackThroughSequence,
        "oldestAgeMs" to status.oldestAgeMs,
        "enqueueCount" to status.enqueueCount,
        "ackCount" to status.ackCount,
        "detailEvictionCount" to status.detailEvictionCount,
        "coreDropCount" to status.coreDropCount,
        "schemaRejectCount" to status.schemaRejectCount,
        "quarantinedEventCount" to status.quarantinedEventCount,
        "activePartitionBinding" to status.activePartitionBinding?.let(::partitionBindingToPlain),
        "headPartitionBinding" to status.headPartitionBinding?.let(::partitionBindingToPlain),
        "rolloutBlocked" to status.rolloutBlocked,
    )

    /**
     * The event in plain values; the fields are unwrapped back to raw booleans, longs and strings.
     */
    private fun diagnosticEventToPlain(event: NativeVoiceDiagnosticEventV2): Map<String, Any?> = mapOf(
        "sequence" to event.sequence,
        "eventId" to event.eventId,
        "eventName" to event.eventName,
        "deliveryClass" to event.deliveryClass.name,
        "origin" to event.origin.name,
        "scope" to with(event.scope) {
            mapOf(
                "scopeKind" to scopeKind.name, "sessionKey" to sessionKey, "voiceSessionId" to voiceSessionId,
                "pageLeaseId" to pageLeaseId, "pageEpoch" to pageEpoch, "clientTurnId" to clientTurnId,
                "turnGeneration" to turnGeneration, "coordinatorId" to coordinatorId, "captureLeaseId" to captureLeaseId,
                "nativeCaptureGeneration" to nativeCaptureGeneration, "socketEpoch" to socketEpoch, "surface" to surface,
                "transport" to transport, "policyEpoch" to policyEpoch, "policyRevision" to policyRevision,
                "policyDigestPrefix" to policyDigestPrefix, "policyAssignmentId" to policyAssignmentId,
                "policyCohortId" to policyCohortId, "matchedRuleIds" to matchedRuleIds,
                "captureAttemptOrdinal" to captureAttemptOrdinal, "telemetryPrincipalId" to telemetryPrincipalId,
                "telemetryPrincipalEpoch" to telemetryPrincipalEpoch, "finalizeAttemptOrdinal" to finalizeAttemptOrdinal,
                "responseRequestId" to responseRequestId, "providerItemId" to providerItemId,
                "responseAttemptOrdinal" to responseAttemptOrdinal, "providerResponseId" to providerResponseId,
                "nativePlaybackGeneration" to nativePlaybackGeneration, "playbackLeaseId" to playbackLeaseId,
            )
        },
        "originWallTimeMs" to event.originWallTimeMs,
        "originMonotonicTimeMs" to event.originMonotonicTimeMs,
        "originMonotonicSupported" to event.originMonotonicSupported,
        "originEventSequence" to event.originEventSequence,
        "schemaRevision" to event.schemaRevision,
        "partitionBinding" to partitionBindingToPlain(event.partitionBinding),
        "monotonicDomain" to with(event.monotonicDomain) {
            mapOf(
                "processInstanceId" to processInstanceId, "monotonicClockDomainId" to monotonicClockDomainId,
                "monotonicClock" to monotonicClock, "monotonicAnchorWallTimeMs" to monotonicAnchorWallTimeMs,
                "monotonicAnchorValueMs" to monotonicAnchorValueMs, "bootCountSupported" to bootCountSupported,
                "bootCount" to bootCount,
            )
        },
        "build" to mapOf(
            "appVersion" to event.build.appVersion,
            "appBuild" to event.build.appBuild,
            "releaseChannel" to event.build.releaseChannel,
            "nativeInputSha256" to event.build.identity.nativeInputSha256,
            "artifactId" to event.build.identity.artifactId,
        ),
        "osApi" to event.osApi,
        "osRelease" to event.osRelease,
        "manufacturer" to event.manufacturer,
        "model" to event.model,
        "fields" to event.fields.mapValues { (_, value) ->
            when (value) {
                is NativeVoiceDiagnosticValueV2.Flag -> value.value
                is NativeVoiceDiagnosticValueV2.Integer -> value.value
                is NativeVoiceDiagnosticValueV2.Text -> value.value
                // Missing goes out as null.
                NativeVoiceDiagnosticValueV2.Missing -> null
            }
        },
    )
    // endregion

    // region Response playback V2
    // Playback focus comes from `audioEnvironment` (VoiceAudioEnvironmentV2); the microphone is
    // shared with capture through `recorderV2Session` (beginPlayback on STARTED, endPlayback on the
    // terminal event); events go out through `sendEventAny` and diagnostics through
    // `scheduleNativeVoiceDiagnostic`.
    private val responsePlaybackV2 = lazy {
        // Built on the first playback call; stopAllResponsePlaybackV2 checks isInitialized, so
        // teardown never builds it.
        ResponsePlaybackManagerV2(
            deviceFactory = AudioTrackResponsePlaybackDeviceFactoryV2,
            listener = ResponsePlaybackListenerV2 { emitResponsePlaybackV2Event(it) },
            random = SecureRandom(),
            diagnosticListener = ResponsePlaybackDiagnosticListenerV2 { forwardResponsePlaybackV2Diagnostic(it) },
            monotonicClockMs = ResponsePlaybackClock,
            focusController = object : ResponsePlaybackFocusControllerV2 {
                // Focus goes through the shared audio environment; onFocusLoss is the manager's
                // callback.
                override fun acquire(ownerToken: String, onFocusLoss: () -> Unit): Boolean =
                    audioEnvironment.acquirePlaybackFocus(ownerToken, onFocusLoss)

                override fun abandon(ownerToken: String): Boolean =
                    audioEnvironment.abandonPlaybackFocus(ownerToken)
            },
        )
    }

    /**
     * Synchronous, so JS reads the capabilities as a return value.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getResponsePlaybackV2CapabilitiesSync(): WritableMap = Arguments.createMap().apply {
        putInt("contractVersion", ResponsePlaybackNativeContractV2.CONTRACT_VERSION)
        putBoolean("immutableOwner", true)
        putBoolean("nativeGenerationFence", true)
        putBoolean("physicalFinishPromise", true)
        putString("eventName", ResponsePlaybackNativeContractV2.EVENT)
    }

    @ReactMethod
    fun startResponsePlaybackV2(request: ReadableMap, promise: Promise) = settleResponsePlaybackV2(promise) {
        // Exactly START_KEYS. The eight owner fields and the format go to the manager; the answer
        // carries the handle's generation and lease with the decision.
        val input = responsePlaybackV2Request(request, ResponsePlaybackNativeContractV2.START_KEYS)
        val format = ResponsePlaybackFormatV2(
            sampleRateHz = input.playbackInt("sampleRateHz"),
            channelCount = input.playbackInt("channelCount"),
            frameBytes = input.playbackInt("frameBytes"),
            encoding = input.playbackString("encoding"),
        )
        val (decision, handle) = responsePlaybackV2.value.start(responsePlaybackV2Owner(input), format)
        promise.resolve(Arguments.createMap().apply {
            putResponsePlaybackV2Handle(handle.authority())
            putString("decision", decision.name)
        })
    }

    @ReactMethod
    fun appendResponsePlaybackV2(request: ReadableMap, promise: Promise) = settleResponsePlaybackV2(promise) {
        val input = responsePlaybackV2Request(request, ResponsePlaybackNativeContractV2.APPEND_KEYS)
        val authority = responsePlaybackV2Authority(input)
        // Decoded with NO_WRAP, and the decoded length must equal audioByteLength: a payload that
        // decodes to 6 400 bytes passes with 6 400 and rejects with 6 399.
        val pcm = Base64.decode(input.playbackString("audioBase64"), Base64.NO_WRAP)
        require(pcm.size.toLong() == input.playbackLong("audioByteLength")) { "audioByteLength does not match audioBase64" }
        // The manager receives the sequence number with the bytes; the answer reports how far it
        // accepted.
        val result = responsePlaybackV2.value.append(authority, input.playbackLong("responseAudioSeq"), pcm)
        promise.resolve(Arguments.createMap().apply {
            putResponsePlaybackV2Handle(authority)
            putString("decision", result.decision.name)
            putDouble("acceptedThroughResponseAudioSeq", result.acceptedThroughResponseAudioSeq.toDouble())
            putDouble("acceptedResponseAudioBytes", result.acceptedResponseAudioBytes.toDouble())
        })
    }

    // Settles once playback has physically ended: resolves on FINISHED, rejects on any other terminal.
    @ReactMethod
    fun finishResponsePlaybackV2(request: ReadableMap, promise: Promise) = settleResponsePlaybackV2(promise) {
        val input = responsePlaybackV2Request(request, ResponsePlaybackNativeContractV2.FINISH_KEYS)
        val finish = ResponsePlaybackFinishV2(
            lastResponseAudioSeq = input.playbackLong("lastResponseAudioSeq"),
            totalResponseAudioBytes = input.playbackLong("totalResponseAudioBytes"),
            responseAudioSha256 = input.playbackString("responseAudioSha256"),
        )
        // The completion runs only when playback reaches a terminal, so the promise stays open
        // until then.
        responsePlaybackV2.value.finish(responsePlaybackV2Authority(input), finish, object : ResponsePlaybackCompletionV2 {
            override fun complete(terminal: ResponsePlaybackTerminalV2, requestDecision: ResponsePlaybackDecisionV2) {
                if (terminal.kind != ResponsePlaybackTerminalKindV2.FINISHED) {
                    // A terminal other than FINISHED rejects with its error code, or with
                    // "RESPONSE_PLAYBACK_V2_" plus the kind name when it has none.
                    promise.reject(
                        terminal.errorCode ?: "RESPONSE_PLAYBACK_V2_${terminal.kind.name}",
                        terminal.reason ?: "response playback ended ${terminal.kind.name}",
                    )
                    return
                }
                promise.resolve(Arguments.createMap().apply {
                    putResponsePlaybackV2Handle(terminal.handle.authority())
                    putString("decision", requestDecision.name)
                    // FINISHED always reports physicalReleased true.
                    putBoolean("physicalReleased", true)
                    putDouble("lastResponseAudioSeq", finish.lastResponseAudioSeq.toDouble())
                    putDouble("totalResponseAudioBytes", finish.totalResponseAudioBytes.toDouble())
                    putString("responseAudioSha256", finish.responseAudioSha256)
                })
            }
        })
    }

    @ReactMethod
    fun stopResponsePlaybackV2(request: ReadableMap, promise: Promise) = settleResponsePlaybackV2(promise) {
        val input = responsePlaybackV2Request(request, ResponsePlaybackNativeContractV2.STOP_KEYS)
        // Stop resolves for every terminal; physicalReleased follows responsePlaybackV2Released.
        responsePlaybackV2.value.stop(responsePlaybackV2Authority(input), input.playbackString("reason"), object : ResponsePlaybackCompletionV2 {
            override fun complete(terminal: ResponsePlaybackTerminalV2, requestDecision: ResponsePlaybackDecisionV2) {
                promise.resolve(Arguments.createMap().apply {
                    putResponsePlaybackV2Handle(terminal.handle.authority())
                    putString("decision", requestDecision.name)
                    putBoolean("physicalReleased", responsePlaybackV2Released(terminal))
                })
            }
        })
    }

    /** Stops any current response playback; called on invalidate and on host destroy. */
    internal fun stopAllResponsePlaybackV2(reason: String) {
        // isInitialized avoids building the manager only to stop it.
        if (responsePlaybackV2.isInitialized()) responsePlaybackV2.value.stopAll(reason)
    }

    // A terminal other than FAILED proves stop, writer exit, release and focus abandon. A FAILED
    // terminal proves release unless its error code names a stop, writer or release failure.
    private fun responsePlaybackV2Released(terminal: ResponsePlaybackTerminalV2): Boolean =
        terminal.kind != ResponsePlaybackTerminalKindV2.FAILED || terminal.errorCode !in setOf(
            "PLAYBACK_STOP_TIMEOUT", "PLAYBACK_STOP_FAILED", "PLAYBACK_WRITER_JOIN_TIMEOUT",
            "PLAYBACK_RELEASE_TIMEOUT", "PLAYBACK_RELEASE_FAILED",
        )

    /**
     * IllegalArgumentException (bad keys, types, lengths or ranges) rejects
     * RESPONSE_PLAYBACK_V2_INVALID_REQUEST; anything else rejects RESPONSE_PLAYBACK_V2_FAILED with
     * the message or the exception's class name.
     */
    private inline fun settleResponsePlaybackV2(promise: Promise, work: () -> Unit) {
        try {
            work()
        } catch (failure: IllegalArgumentException) {
            promise.reject("RESPONSE_PLAYBACK_V2_INVALID_REQUEST", failure.message ?: "invalid response playback request", failure)
        } catch (failure: Throwable) {
            promise.reject("RESPONSE_PLAYBACK_V2_FAILED", failure.message ?: failure.javaClass.simpleName, failure)
        }
    }

    private fun responsePlaybackV2Request(request: ReadableMap, keys: Set<String>): Map<String, Any?> =
        RecorderBridgeJsonV2.plain(request).also {
            // Exact key set; the error message lists the keys expected.
            require(it.keys == keys) { "response playback request keys must be exactly $keys" }
        }

    private fun Map<String, Any?>.playbackString(key: String): String =
        requireNotNull(this[key] as? String) { "$key must be a string" }

    /**
     * Only a Long passes; null and other types are rejected as not a safe integer.
     */
    private fun Map<String, Any?>.playbackLong(key: String): Long =
        requireNotNull(this[key] as? Long) { "$key must be a safe integer" }

    /**
     * An Int-range Long, such as a sample rate or channel count.
     */
    private fun Map<String, Any?>.playbackInt(key: String): Int =
        playbackLong(key).also { require(it in Int.MIN_VALUE..Int.MAX_VALUE) { "$key is out of range" } }.toInt()

    /**
     * All eight owner fields are required.
     */
    private fun responsePlaybackV2Owner(input: Map<String, Any?>) = ResponsePlaybackOwnerV2(
        sessionId = input.playbackString("sessionId"),
        pageLeaseId = input.playbackString("pageLeaseId"),
        clientTurnId = input.playbackString("clientTurnId"),
        turnGeneration = input.playbackLong("turnGeneration"),
        responseRequestId = input.playbackString("responseRequestId"),
        providerItemId = input.playbackString("providerItemId"),
        responseAttemptOrdinal = input.playbackLong("responseAttemptOrdinal"),
        providerResponseId = input.playbackString("providerResponseId"),
    )

    /**
     * The authority is the owner plus the playback generation and lease.
     */
    private fun responsePlaybackV2Authority(input: Map<String, Any?>) = ResponsePlaybackAuthorityV2(
        owner = responsePlaybackV2Owner(input),
        nativePlaybackGeneration = input.playbackLong("nativePlaybackGeneration"),
        playbackLeaseId = input.playbackString("playbackLeaseId"),
    )

    private fun WritableMap.putResponsePlaybackV2Handle(authority: ResponsePlaybackAuthorityV2) {
        putDouble("nativePlaybackGeneration", authority.nativePlaybackGeneration.toDouble())
        putString("playbackLeaseId", authority.playbackLeaseId)
    }

    /**
     * The event map carries the owner identity, the event kind, the handle and the finish values
     * (null when the event has none), plus reason and errorCode.
     */
    private fun emitResponsePlaybackV2Event(event: ResponsePlaybackEventV2) {
        val owner = event.handle.owner
        val map = Arguments.createMap()
        map.putString("sessionId", owner.sessionId)
        map.putString("pageLeaseId", owner.pageLeaseId)
        map.putString("clientTurnId", owner.clientTurnId)
        map.putDouble("turnGeneration", owner.turnGeneration.toDouble())
        map.putString("responseRequestId", owner.responseRequestId)
        map.putString("providerItemId", owner.providerItemId)
        map.putDouble("responseAttemptOrdinal", owner.responseAttemptOrdinal.toDouble())
        map.putString("providerResponseId", owner.providerResponseId)
        map.putString("event", event.kind.name)
        map.putResponsePlaybackV2Handle(event.handle.authority())
        val finish = event.finish
        if (finish == null) {
            map.putNull("lastResponseAudioSeq")
            map.putNull("totalResponseAudioBytes")
            map.putNull("responseAudioSha256")
        } else {
            map.putDouble("lastResponseAudioSeq", finish.lastResponseAudioSeq.toDouble())
            map.putDouble("totalResponseAudioBytes", finish.totalResponseAudioBytes.toDouble())
            map.putString("responseAudioSha256", finish.responseAudioSha256)
        }
        map.putString("reason", event.reason)
        map.putString("errorCode", event.errorCode)
        sendEventAny(ResponsePlaybackNativeContractV2.EVENT, map)
        // After the emit, the recorder session hears of playback: STARTED begins it with
        // excludesCapture false, NEAR_END changes nothing, and any other kind ends it. With no
        // current session nobody is told.
        when (event.kind) {
            ResponsePlaybackEventKindV2.STARTED -> recorderV2Session?.beginPlayback(excludesCapture = false)
            ResponsePlaybackEventKindV2.NEAR_END -> Unit
            else -> recorderV2Session?.endPlayback()
        }
    }

    // The playback scope is the recorder's TURN scope for the owner's page lease and turn, with
    // the response and playback fields added; without one the diagnostic is not scheduled.
    private fun forwardResponsePlaybackV2Diagnostic(event: ResponsePlaybackDiagnosticV2) {
        val owner = event.handle.owner
        // A scope is used only when the current begin's TURN scope has the owner's page lease,
        // client turn and generation; a playback of another turn is not scheduled.
        val scope = synchronized(recorderV2Lock) { recorderV2Begin }?.diagnosticScope?.takeIf {
            it.pageLeaseId == owner.pageLeaseId &&
                it.clientTurnId == owner.clientTurnId &&
                it.turnGeneration == owner.turnGeneration
        } ?: return
        // The copy adds the response and playback identity to the recorder's scope; the event name
        // and fields pass through unchanged.
        scheduleNativeVoiceDiagnostic(
            diagnosticScope = scope.copy(
                responseRequestId = owner.responseRequestId,
                providerItemId = owner.providerItemId,
                responseAttemptOrdinal = owner.responseAttemptOrdinal,
                providerResponseId = owner.providerResponseId,
                nativePlaybackGeneration = event.handle.nativePlaybackGeneration,
                playbackLeaseId = event.handle.playbackLeaseId,
            ),
            eventType = event.eventName,
            fields = event.fields,
            receipt = null,
        )
    }
    // endregion

    // region Legacy V1 capture and playback, push-to-talk, audio environment, host lifecycle

    // Legacy V1 capture: one owned recording at a time, fenced by LegacyRecordingOwnershipFenceV1;
    // every stop, revoke, rollback and host destroy zeroes the latch override and then tears the
    // recorder down under LatchOverrideState's lifecycle lock.

    /** The V1 recording thread is alive: set before it starts, cleared when it finishes. */
    @Volatile
    internal var isRecording: Boolean = false

    /**
     * Holds the source override with its owner and generation, and the lifecycle lock that every
     * start, stop and reopen runs under.
     */
    private val latchOverride = LatchOverrideState()
    /**
     * Tracks which owner and generation hold legacy recording and whether recording is still
     * desired.
     */
    private val legacyOwnershipFence = LegacyRecordingOwnershipFenceV1()
    /**
     * Guards legacyCapture and each session's nextLoop.
     */
    private val legacyCaptureLock = Any()
    /**
     * The current capture session; teardownRecorder swaps it out.
     */
    private var legacyCapture: LegacyCaptureSession? = null
    /**
     * Set just before a teardown and consumed by teardownRecorder, which resets it to STOPPED; it
     * becomes the terminal reason of the final snapshot.
     */
    private var legacyTeardownReason = "STOPPED"
    /**
     * Incremented for each recorder that opens; telemetry and chunk events carry it.
     */
    private val legacyRecorderGeneration = AtomicInteger()
    /**
     * Numbers capture ids as legacy-capture-1, legacy-capture-2 and so on.
     */
    private val legacyCaptureSequence = AtomicInteger()
    private val captureSourcePolicy by lazy {
        // Built on first use from whether the device supports UNPROCESSED and from the persisted
        // source, or MIC when none was saved.
        AdaptiveCaptureSourcePolicyV1(
            supportsUnprocessed = legacyAudioManager().getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true",
            initialSource = persistedLegacyCaptureSource() ?: AdaptiveCaptureSourcePolicyV1.SOURCE_MIC,
        )
    }

    /** One opened V1 AudioRecord and how it was opened. */
    class LegacyRecorderOpenV1(
        val audioRecord: AudioRecord,
        val requestedSource: Int,
        val actualSource: Int,
        val sampleRateHz: Int,
        val channelCount: Int,
        val minBufferSizeBytes: Int,
        val bufferSizeBytes: Int,
        val openAttemptCount: Int,
        val initFailureCount: Int,
        val startFailureCount: Int,
        val routeApplied: Boolean,
        val recorderGeneration: Int,
    )

    /**
     * Per-capture state. It outlives each recorder, since a reopen swaps recorder, telemetry and
     * effects while the captureId and owner stay.
     */
    private class LegacyCaptureSession(
        val owner: LegacyCaptureOwnerV1,
        val captureId: String,
        val profiles: LegacyAudioProfileReceiptV1,
        val startedAtMs: Long,
    ) {
        /**
         * Volatile because the read loop compares it with its own recorder on every pass.
         */
        @Volatile var recorder: LegacyRecorderOpenV1? = null
        var telemetry: LegacyCaptureTelemetryV1? = null
        var thread: Thread? = null
        /**
         * The loop of a reopened recorder, left here for the recording thread to run next.
         */
        var nextLoop: RecordingLoopRunnable? = null
        /**
         * Effects attached to the current recorder, released with it.
         */
        val effects = ArrayList<AudioEffect>()
    }

    /**
     * Returns the override's new generation, so a reopen can run only while that override is
     * current.
     */
    internal fun setLatchOverride(source: Int, owner: Int): Int = latchOverride.set(source, owner)

    /**
     * Parses the owner, profiles and controls, checks the permission, then starts under the
     * lifecycle lock, replacing any running capture.
     */
    @ReactMethod
    fun startRecordingOwned(options: ReadableMap, promise: Promise) {
        val owner: LegacyCaptureOwnerV1
        val profiles: LegacyAudioProfileReceiptV1
        val controls: AdaptiveCaptureControlsV1?
        try {
            owner = legacyCaptureOwner(options)
            // Each profile takes its default when absent or null; an unknown name rejects the
            // request.
            profiles = LegacyAudioProfileReceiptV1(
                captureSource = legacyProfile(options, "captureSourceProfile", LegacyCaptureSourceProfileV1.ADAPTIVE) { LegacyCaptureSourceProfileV1.parse(it) },
                captureIo = legacyProfile(options, "captureIoProfile", LegacyCaptureIoProfileV1.PLATFORM_SAFE) { LegacyCaptureIoProfileV1.parse(it) },
                captureDsp = legacyProfile(options, "captureDspProfile", LegacyCaptureDspProfileV1.PLATFORM_DEFAULT) { LegacyCaptureDspProfileV1.parse(it) },
                captureRoute = legacyProfile(options, "captureRouteProfile", LegacyCaptureRouteProfileV1.SYSTEM_DEFAULT) { LegacyCaptureRouteProfileV1.parse(it) },
                captureRecovery = legacyProfile(options, "captureRecoveryProfile", LegacyCaptureRecoveryProfileV1.BALANCED) { LegacyCaptureRecoveryProfileV1.parse(it) },
                playback = legacyProfile(options, "playbackProfile", LegacyPlaybackProfileV1.PLATFORM_NO_FOCUS) { LegacyPlaybackProfileV1.parse(it) },
            )
            // Every adaptiveControls value is read with getDouble; a non-number throws and rejects
            // E_LEGACY_INVALID_ARGUMENT.
            controls = if (!options.hasKey("adaptiveControls") || options.isNull("adaptiveControls")) null else {
                val raw = options.getMap("adaptiveControls")!!
                val keys = raw.keySetIterator()
                val values = HashMap<String, Double>()
                while (keys.hasNextKey()) keys.nextKey().let { values[it] = raw.getDouble(it) }
                AdaptiveCaptureControlsV1.parse(values)
            }
        } catch (failure: Exception) {
            promise.reject("E_LEGACY_INVALID_ARGUMENT", failure.message ?: "invalid legacy recording request", failure)
            return
        }
        // Permission is checked after parsing, so a malformed request rejects as invalid even
        // without the permission.
        if (reactContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            promise.reject("E_LEGACY_PERMISSION", "RECORD_AUDIO is not granted")
            return
        }
        // The fence records this start; the token later tells beginLegacyCapture whether a newer
        // stop or start superseded it.
        val token = legacyOwnershipFence.requestStart(owner)
        try {
            // Inside the exclusive stop, any previous capture is torn down with reason SUPERSEDED
            // before recording is marked desired and the new one opens.
            val result = latchOverride.runExclusiveStop {
                legacyTeardownReason = "SUPERSEDED"
                StartRecordingOwnedCleanup(this).invoke()
                latchOverride.setProactiveEnabled(profiles.captureRecovery.proactiveFlipAllowed)
                latchOverride.setDesiredRecording(true)
                beginLegacyCapture(owner, profiles, controls, token)
            }
            promise.resolve(result)
        } catch (failure: IllegalStateException) {
            // Only IllegalStateException (no recorder opened, or the start was superseded) rejects
            // here; other exceptions propagate.
            promise.reject("E_LEGACY_START_FAILED", failure.message, failure)
        }
    }

    // Runs under the lifecycle lock with recording desired; throws IllegalStateException after
    // rolling back when no recorder opens or the start was superseded meanwhile.
    private fun beginLegacyCapture(
        owner: LegacyCaptureOwnerV1,
        profiles: LegacyAudioProfileReceiptV1,
        controls: AdaptiveCaptureControlsV1?,
        token: LegacyRecordingOwnershipFenceV1.StartToken,
    ): WritableMap {
        // A controls receipt is requested only when controls were given; controlsApplied is
        // reported only then.
        val controlsReceipt = controls?.let { captureSourcePolicy.requestControlsReceipt(it) }
        val session = LegacyCaptureSession(owner, "legacy-capture-${legacyCaptureSequence.incrementAndGet()}", profiles, legacyNowMs())
        if (profiles.captureSource == LegacyCaptureSourceProfileV1.ADAPTIVE) {
            // Adaptive sessions let the policy decide first, from the persisted source; the
            // decision is persisted when asked and always reported.
            noteLegacyCaptureDecision(session.captureId, captureSourcePolicy.beginSession(persistedLegacyCaptureSource()))
        }
        // Opened before the session becomes current.
        val open = openLegacyRecorder(session, legacySourcePlan(profiles.captureSource))
        if (open == null) {
            legacyTeardownReason = "OPEN_FAILED"
            StartRecordingOwnedRollback(this).invoke()
            throw IllegalStateException("no legacy recorder could be opened")
        }
        // Published first, then attachLegacyRecorder fills in telemetry and the recorder.
        synchronized(legacyCaptureLock) { legacyCapture = session }
        attachLegacyRecorder(session, open)
        // Checked after the recorder is attached, so the rollback for a superseded start runs with
        // this session in place.
        if (!legacyOwnershipFence.startStillDesired(token)) {
            legacyTeardownReason = "START_SUPERSEDED"
            StartRecordingOwnedRollback(this).invoke()
            throw IllegalStateException("legacy recording start was superseded")
        }
        // The thread starts only once the fence confirms the start; isRecording is set inside
        // beginRecordingThread.
        beginRecordingThread(session, legacyLoop(session, open))
        // Reports the device rate and channel count the recorder opened with, and the fixed 16 kHz
        // rate that chunk events use.
        return legacyOwnerMap(owner).apply {
            putString("captureId", session.captureId)
            putInt("sampleRateHz", open.sampleRateHz)
            putInt("channelCount", open.channelCount)
            putInt("outputSampleRateHz", LEGACY_OUTPUT_SAMPLE_RATE_HZ)
            putInt("actualSource", open.actualSource)
            putBoolean("captureRouteApplied", open.routeApplied)
            putMap("profiles", legacyReportToMap(profiles))
            putString("controlsSignature", captureSourcePolicy.activeControls().signature())
            if (controlsReceipt != null) putBoolean("controlsApplied", controlsReceipt.applied)
        }
    }

    // A stale or foreign owner is refused and closes nothing.
    @ReactMethod
    fun stopRecordingOwned(options: ReadableMap, promise: Promise) {
        val owner = try {
            legacyCaptureOwner(options)
        } catch (failure: Exception) {
            promise.reject("E_LEGACY_INVALID_ARGUMENT", failure.message ?: "invalid legacy owner", failure)
            return
        }
        // A stale or foreign owner is rejected without touching the recorder.
        if (!legacyOwnershipFence.requestStop(owner)) {
            promise.reject("E_LEGACY_NOT_OWNER", "${owner.ownerId}/${owner.generation} does not own legacy recording")
            return
        }
        // Torn down under the lifecycle lock with reason OWNER_STOP.
        latchOverride.runExclusiveStop {
            legacyTeardownReason = "OWNER_STOP"
            StopRecordingOwnedCleanup(this).invoke()
        }
        promise.resolve(legacyOwnerMap(owner).apply { putBoolean("stopped", true) })
    }

    // Owner-agnostic: ends whatever legacy recording is running.
    @ReactMethod
    fun revokeLegacyOwnedRecording(promise: Promise) {
        // The fence's current owner, whatever owner JS believes it has.
        val owner = legacyOwnershipFence.snapshot()
        legacyOwnershipFence.requestStop(owner)
        // Read before the teardown, so revoked reports whether a recording thread was alive.
        val wasRecording = isRecording
        latchOverride.runExclusiveStop {
            legacyTeardownReason = "REVOKED"
            RevokeLegacyOwnedRecordingCleanup(this).invoke()
        }
        promise.resolve(legacyOwnerMap(owner).apply { putBoolean("revoked", wasRecording) })
    }

    /**
     * Stops and releases the V1 recorder and its effects, ends its thread and sends the final
     * telemetry snapshot. Installs no latch override; a no-op for the recorder when none is open.
     */
    internal fun teardownRecorder() {
        // Swapped out under the lock, so the loop's isCurrentLegacyRecorder check fails at once.
        val session = synchronized(legacyCaptureLock) { legacyCapture.also { legacyCapture = null } }
        // Consumed and reset, so the next teardown defaults to STOPPED.
        val reason = legacyTeardownReason
        legacyTeardownReason = "STOPPED"
        // Cleared before any waiting, so the loop condition ends the read loop.
        isRecording = false
        // The policy is stopped even when no session exists.
        captureSourcePolicy.stop()
        if (session == null) return
        try {
            // Stopping the recorder lets a blocking read return, so the thread can be joined.
            session.recorder?.audioRecord?.stop()
        } catch (_: Exception) {
        }
        // Joined for up to 1 s, except when teardown runs on the recording thread itself (the
        // READ_ERROR path), where joining would wait on its own thread.
        session.thread?.takeIf { it !== Thread.currentThread() }?.join(LEGACY_THREAD_JOIN_MS)
        closeLegacyRecorder(session, reason)
    }

    private fun beginRecordingThread(session: LegacyCaptureSession, first: RecordingLoopRunnable) {
        // Runs when the thread exits by any path, clearing isRecording through ClearRecordingFlag.
        val finished = ClearRecordingFlag(this)
        // Set before the thread starts, so the loop condition holds on its first check.
        isRecording = true
        session.thread = Thread({
            var loop: RecordingLoopRunnable? = first
            try {
                while (loop != null) {
                    loop.run()
                    // A reopened recorder's loop continues on this same thread.
                    loop = synchronized(legacyCaptureLock) { session.nextLoop.also { session.nextLoop = null } }
                }
            } finally {
                finished()
            }
        }, "pririnix-legacy-capture").also { it.start() }
    }

    /**
     * telemetry!! requires that attachLegacyRecorder has run for this recorder.
     */
    private fun legacyLoop(session: LegacyCaptureSession, open: LegacyRecorderOpenV1) = RecordingLoopRunnable(
        open.bufferSizeBytes, open, this, open.sampleRateHz, open.audioRecord, session.profiles.captureIo,
        session.telemetry!!, session.profiles.captureRecovery, session.captureId, session.owner, session.startedAtMs,
        session.profiles.captureDsp,
    )

    // Walks sources, then rates, then mono before stereo (when the IO profile allows it).
    private fun openLegacyRecorder(session: LegacyCaptureSession, sources: IntArray): LegacyRecorderOpenV1? {
        // Tries sources, then rates from sampleRatePlan, then mono and, when allowStereoFallback,
        // stereo. Sources [VOICE_RECOGNITION, MIC] with rates [48 000, 16 000] try VR at 48k mono,
        // VR at 48k stereo, VR at 16k mono and so on, returning the first recorder that is both
        // initialized and recording.
        val io = session.profiles.captureIo
        var attempts = 0
        var initFailures = 0
        var startFailures = 0
        for (source in sources) for (rate in io.sampleRatePlan) for (channels in if (io.allowStereoFallback) intArrayOf(1, 2) else intArrayOf(1)) {
            val mask = if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
            val minBuffer = AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT)
            // A non-positive minimum marks an unsupported combination; it is skipped without
            // counting an attempt.
            if (minBuffer <= 0) continue
            // The larger of minBuffer × bufferMultiplier and two reads: at 16 000 Hz mono with 20
            // ms reads, two reads are 1 280 bytes.
            val bufferSize = maxOf(minBuffer * io.bufferMultiplier, legacyReadBytes(rate, channels, io) * 2)
            attempts++
            val record = try {
                AudioRecord(source, rate, mask, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            } catch (_: Exception) {
                // A constructor that throws counts as an init failure, as does a recorder that is
                // not STATE_INITIALIZED.
                initFailures++
                continue
            }
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                initFailures++
                record.release()
                continue
            }
            // The route and effects are applied before startRecording.
            val routeApplied = applyLegacyCaptureRoute(record, session.profiles.captureRoute)
            applyLegacyDspEffects(record.audioSessionId, session.profiles.captureDsp, session.effects)
            try {
                record.startRecording()
            } catch (_: Exception) {
            }
            // Not recording after start, a throwing start included, counts a start failure; the
            // effects and the recorder are released.
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                startFailures++
                releaseLegacyDspEffects(session)
                record.release()
                continue
            }
            // The generation increments only on success; the attempt and failure counts so far
            // travel with the open.
            return LegacyRecorderOpenV1(
                record, source, record.audioSource, rate, channels, minBuffer, bufferSize, attempts,
                initFailures, startFailures, routeApplied, legacyRecorderGeneration.incrementAndGet(),
            )
        }
        return null
    }

    private fun attachLegacyRecorder(session: LegacyCaptureSession, open: LegacyRecorderOpenV1) {
        val profiles = session.profiles
        // Telemetry is rebuilt for each opened recorder, reopens included, with that open's
        // counts; a routed device is noted when the platform reports one.
        session.telemetry = LegacyCaptureTelemetryV1(
            openedAtMonotonicMs = legacyNowMs(),
            owner = session.owner,
            recorderGeneration = open.recorderGeneration,
            sourcePreference = AdaptiveCaptureSourcePolicyV1.preferenceName(open.requestedSource),
            actualSource = open.actualSource,
            sampleRateHz = open.sampleRateHz,
            outputSampleRateHz = LEGACY_OUTPUT_SAMPLE_RATE_HZ,
            captureIoProfile = profiles.captureIo.name,
            captureDspProfile = profiles.captureDsp.name,
            captureRouteProfile = profiles.captureRoute.name,
            captureRouteApplied = open.routeApplied,
            captureRecoveryProfile = profiles.captureRecovery.name,
            readMode = if (profiles.captureIo.nonBlockingRead) "NON_BLOCKING" else "BLOCKING",
            channelCount = open.channelCount,
            minBufferSizeBytes = open.minBufferSizeBytes,
            bufferSizeBytes = open.bufferSizeBytes,
            openAttemptCount = open.openAttemptCount,
            initFailureCount = open.initFailureCount,
            startFailureCount = open.startFailureCount,
        ).also { telemetry ->
            open.audioRecord.routedDevice?.let { telemetry.noteRoutedDevice(VoiceAudioEnvironmentV2.deviceTypeName(it.type)) }
        }
        // Published after the telemetry, so a loop that sees this recorder also sees its
        // telemetry.
        session.recorder = open
        // Adaptive captures tell the policy which source opened and with which generation.
        if (profiles.captureSource == LegacyCaptureSourceProfileV1.ADAPTIVE) {
            noteLegacyCaptureDecision(session.captureId, captureSourcePolicy.recorderOpened(open.actualSource, open.recorderGeneration))
        }
    }

    private fun closeLegacyRecorder(session: LegacyCaptureSession, terminalReason: String) {
        // Already closed: nothing to do.
        val open = session.recorder ?: return
        // Cleared first, so isCurrentLegacyRecorder turns false for the old loop.
        session.recorder = null
        try {
            open.audioRecord.stop()
        } catch (_: Exception) {
        }
        releaseLegacyDspEffects(session)
        open.audioRecord.release()
        // The final snapshot goes out with the terminal reason, then the telemetry is dropped.
        session.telemetry?.let { emitLegacyCaptureReport(session.captureId, "SNAPSHOT", it.snapshot(legacyNowMs(), terminalReason)) }
        session.telemetry = null
    }

    // Runs on the recording thread under the lifecycle lock; the next loop is left for the thread.
    private fun reopenLegacyRecorder(current: LegacyRecorderOpenV1, source: Int, reason: String): Boolean {
        // Only while the session's recorder is the one the calling loop holds; otherwise false,
        // and nothing is closed.
        val session = synchronized(legacyCaptureLock) { legacyCapture?.takeIf { it.recorder === current } } ?: return false
        closeLegacyRecorder(session, reason)
        // The requested source first, then the profile's plan without it: MIC with the plan
        // [VOICE_RECOGNITION, MIC] gives [MIC, VOICE_RECOGNITION].
        val plan = intArrayOf(source) + legacySourcePlan(session.profiles.captureSource).filter { it != source }
        val open = openLegacyRecorder(session, plan)
        if (open == null) {
            // On failure the session keeps no recorder, so the old loop ends and no next loop is
            // set.
            Log.w(tag, "legacy recorder reopen failed after $reason")
            return false
        }
        attachLegacyRecorder(session, open)
        // The recording thread runs this loop after the current one returns.
        synchronized(legacyCaptureLock) { session.nextLoop = legacyLoop(session, open) }
        return true
    }

    private fun isCurrentLegacyRecorder(open: LegacyRecorderOpenV1): Boolean =
        synchronized(legacyCaptureLock) { legacyCapture?.recorder === open }

    // An installed latch override is tried first.
    private fun legacySourcePlan(profile: LegacyCaptureSourceProfileV1): IntArray {
        // ADAPTIVE asks the policy for its plan; every other profile names exactly one source.
        val plan = when (profile) {
            LegacyCaptureSourceProfileV1.ADAPTIVE -> captureSourcePolicy.sourcePlan()
            LegacyCaptureSourceProfileV1.REMOTE_DEFAULT -> intArrayOf(MediaRecorder.AudioSource.DEFAULT)
            LegacyCaptureSourceProfileV1.VOICE_COMMUNICATION -> intArrayOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            LegacyCaptureSourceProfileV1.VOICE_RECOGNITION -> intArrayOf(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            LegacyCaptureSourceProfileV1.MIC -> intArrayOf(MediaRecorder.AudioSource.MIC)
            LegacyCaptureSourceProfileV1.UNPROCESSED -> intArrayOf(MediaRecorder.AudioSource.UNPROCESSED)
        }
        val override = latchOverride.source
        // An override of 0 means none. With override VOICE_RECOGNITION and plan [MIC,
        // VOICE_RECOGNITION] the result is [VOICE_RECOGNITION, MIC].
        return if (override == 0) plan else intArrayOf(override) + plan.filter { it != override }
    }

    /**
     * Bytes per read: rate × readChunkMs / 1000 in integer arithmetic, times channels, times 2. 44
     * 100 Hz stereo with 20 ms gives 882 × 2 × 2 = 3 528.
     */
    private fun legacyReadBytes(rate: Int, channels: Int, io: LegacyCaptureIoProfileV1): Int =
        rate * io.readChunkMs / 1000 * channels * 2

    private fun applyLegacyCaptureRoute(record: AudioRecord, route: LegacyCaptureRouteProfileV1): Boolean {
        val types = when (route) {
            // SYSTEM_DEFAULT counts as applied without touching the recorder.
            LegacyCaptureRouteProfileV1.SYSTEM_DEFAULT -> return true
            LegacyCaptureRouteProfileV1.BUILTIN_MIC -> setOf(AudioDeviceInfo.TYPE_BUILTIN_MIC)
            LegacyCaptureRouteProfileV1.WIRED_OR_USB ->
                setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET)
            LegacyCaptureRouteProfileV1.BLUETOOTH_SCO -> setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        }
        // The first input device of a wanted type is preferred; none found, or a throwing
        // setPreferredDevice, reports false.
        val device = legacyAudioManager().getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.type in types } ?: return false
        return try {
            record.setPreferredDevice(device)
        } catch (_: Exception) {
            false
        }
    }

    // Effects the device lacks come back null and are skipped; OPTIONAL_EFFECTS_OFF switches
    // platform-enabled ones off.
    private fun applyLegacyDspEffects(sessionId: Int, profile: LegacyCaptureDspProfileV1, effects: MutableList<AudioEffect>) {
        // A factory that throws is skipped like one that returns null; an effect whose enable call
        // fails is released and not kept.
        val factories: List<() -> AudioEffect?> = when (profile) {
            LegacyCaptureDspProfileV1.PLATFORM_DEFAULT -> return
            LegacyCaptureDspProfileV1.SPEECH_AEC_NS ->
                listOf(LegacyEchoCancelerFactory(sessionId), LegacyNoiseSuppressorFactory(sessionId))
            LegacyCaptureDspProfileV1.OPTIONAL_EFFECTS_OFF, LegacyCaptureDspProfileV1.SPEECH_AEC_NS_AGC -> listOf(
                LegacyEchoCancelerFactory(sessionId),
                LegacyNoiseSuppressorFactory(sessionId),
                LegacyAutomaticGainControlFactory(sessionId),
            )
        }
        for (factory in factories) {
            val effect = try {
                factory()
            } catch (_: Exception) {
                null
            } ?: continue
            try {
                // Enabled for the speech profiles; for OPTIONAL_EFFECTS_OFF the same effects are
                // created only to be disabled.
                effect.enabled = profile != LegacyCaptureDspProfileV1.OPTIONAL_EFFECTS_OFF
                effects += effect
            } catch (_: Exception) {
                effect.release()
            }
        }
    }

    private fun releaseLegacyDspEffects(session: LegacyCaptureSession) {
        // Release failures are ignored, so every effect still gets its release call.
        session.effects.forEach {
            try {
                it.release()
            } catch (_: Exception) {
            }
        }
        session.effects.clear()
    }

    // Time since the last legacy playback ended (or since capture began); 0 while one plays.
    private fun legacyQuietAfterPlaybackMs(nowMs: Long, captureStartedAtMs: Long): Long {
        // Playback ended at 10 000 ms, capture started at 8 000 ms, now is 12 500 ms: 2 500. With
        // no playback yet it is the time since capture began.
        val playback = legacyPlaybackObservables
        if (playback != null && playback.endedAtMs == 0L) return 0L
        return nowMs - maxOf(playback?.endedAtMs ?: 0L, captureStartedAtMs)
    }

    private fun noteLegacyCaptureDecision(captureId: String, decision: AdaptiveCaptureSourcePolicyV1.Decision) {
        // A persisted source survives restarts and seeds the policy for later captures.
        if (decision.shouldPersist) {
            reactContext.getSharedPreferences(LEGACY_CAPTURE_PREFS, Context.MODE_PRIVATE).edit()
                .putInt(LEGACY_CAPTURE_SOURCE_KEY, decision.source).apply()
        }
        // Every decision is reported, persisted or not.
        emitLegacyCaptureReport(captureId, "SOURCE_DECISION", decision)
    }

    /**
     * 0 means nothing is saved.
     */
    private fun persistedLegacyCaptureSource(): Int? =
        reactContext.getSharedPreferences(LEGACY_CAPTURE_PREFS, Context.MODE_PRIVATE)
            .getInt(LEGACY_CAPTURE_SOURCE_KEY, 0).takeIf { it != 0 }

    /**
     * Always reported as 16 kHz mono, the format the read loop produces.
     */
    private fun emitLegacyAudioChunk(captureId: String, owner: LegacyCaptureOwnerV1, open: LegacyRecorderOpenV1, pcm: ByteArray) {
        val map = legacyOwnerMap(owner)
        map.putString("captureId", captureId)
        map.putInt("recorderGeneration", open.recorderGeneration)
        map.putInt("sampleRateHz", LEGACY_OUTPUT_SAMPLE_RATE_HZ)
        map.putInt("channelCount", 1)
        map.putInt("audioByteLength", pcm.size)
        map.putString("audioBase64", Base64.encodeToString(pcm, Base64.NO_WRAP))
        sendEventAny(LEGACY_RECORDING_DATA_EVENT, map)
    }

    private fun emitLegacyCaptureReport(captureId: String, kind: String, report: Any) {
        val map = legacyReportToMap(report)
        map.putString("captureId", captureId)
        map.putString("kind", kind)
        sendEventAny(LEGACY_RECORDING_TELEMETRY_EVENT, map)
    }

    /**
     * ownerGeneration arrives as a JS number: 3.0 is accepted as 3 and 3.5 rejected. ownerId must
     * not be null.
     */
    private fun legacyCaptureOwner(options: ReadableMap): LegacyCaptureOwnerV1 {
        val generation = options.getDouble("ownerGeneration")
        require(generation == Math.floor(generation)) { "ownerGeneration must be a whole number" }
        return LegacyCaptureOwnerV1(requireNotNull(options.getString("ownerId")) { "ownerId is required" }, generation.toLong())
    }

    private fun legacyOwnerMap(owner: LegacyCaptureOwnerV1): WritableMap = Arguments.createMap().apply {
        putString("ownerId", owner.ownerId)
        putDouble("ownerGeneration", owner.generation.toDouble())
    }

    // An absent name takes the default; a name the profile does not know is rejected.
    private fun <T : Any> legacyProfile(options: ReadableMap, key: String, default: T, parse: (String?) -> T?): T {
        // Absent or null gives the default; an unknown name fails requireNotNull and rejects the
        // request.
        if (!options.hasKey(key) || options.isNull(key)) return default
        val name = options.getString(key)
        return requireNotNull(parse(name)) { "unknown $key $name" }
    }

    // Telemetry snapshots, windows and decisions are plain data classes: one key per field.
    private fun legacyReportToMap(report: Any): WritableMap {
        // Every non-static declared field becomes a key under its own name. Longs and Doubles go
        // as doubles, enums as their names, and any other object as a nested map built the same
        // way.
        val map = Arguments.createMap()
        for (field in report.javaClass.declaredFields) {
            if (Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            when (val value = field.get(report)) {
                null -> map.putNull(field.name)
                is Boolean -> map.putBoolean(field.name, value)
                is Int -> map.putInt(field.name, value)
                is Number -> map.putDouble(field.name, value.toDouble())
                is String -> map.putString(field.name, value)
                is Enum<*> -> map.putString(field.name, value.name)
                else -> map.putMap(field.name, legacyReportToMap(value))
            }
        }
        return map
    }

    private fun legacyAudioManager(): AudioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Legacy V1 playback: one stream at a time, fed Base64 PCM16 and written by its own thread.

    /** One V1 playback's queue, finish signal and times; capture reads the times (quiet-after-playback). */
    class PlaybackObservables(
        val playbackGeneration: Int,
        val focusToken: String?,
    ) {
        private val queue = LinkedBlockingQueue<ByteArray>()
        private val queuedBytes = AtomicLong()
        internal val ended = CountDownLatch(1)
        @Volatile var finishSignaled = false
        @Volatile var stopReason: String? = null
        @Volatile var endedAtMs = 0L

        val queuedChunks: Int get() = queue.size
        val queuedByteCount: Long get() = queuedBytes.get()
        /**
         * Finish signalled and nothing queued; both workers stop on this after a poll comes back
         * empty.
         */
        val drained: Boolean get() = finishSignaled && queue.isEmpty()

        fun enqueue(pcm: ByteArray) {
            // The bytes are counted before the chunk becomes visible, so the count never shows
            // less than what is queued.
            queuedBytes.addAndGet(pcm.size.toLong())
            queue.add(pcm)
        }

        /**
         * Waits up to timeoutMs and returns null on timeout; the byte count drops only for a chunk
         * actually taken.
         */
        fun dequeue(timeoutMs: Long): ByteArray? =
            queue.poll(timeoutMs, TimeUnit.MILLISECONDS)?.also { queuedBytes.addAndGet(-it.size.toLong()) }
    }

    /**
     * frameBytes drives alignment in enqueuePlayback; stopRequested serves the stream loop, and
     * stoppedRef the drain worker.
     */
    private class LegacyPlaybackSession(
        val observables: PlaybackObservables,
        val telemetry: LegacyPlaybackTelemetryV1,
        val frameBytes: Int,
        val stopRequested: AtomicBoolean,
        val stoppedRef: Ref.BooleanRef,
    )

    private val legacyPlaybackLock = Any()
    private var legacyPlayback: LegacyPlaybackSession? = null
    /**
     * Volatile: the capture side reads endedAtMs through it for its quiet-after-playback time.
     */
    @Volatile private var legacyPlaybackObservables: PlaybackObservables? = null
    private val legacyPlaybackGeneration = AtomicInteger()

    // A profile that allows a rate fallback plays mono at the device's output rate, resampled here.
    @ReactMethod
    fun startPlayback(options: ReadableMap, promise: Promise) {
        val profile: LegacyPlaybackProfileV1
        val inputRate: Int
        val channelCount: Int
        val evidenceOwner: PlaybackEvidenceOwnerV1
        try {
            profile = legacyProfile(options, "playbackProfile", LegacyPlaybackProfileV1.PLATFORM_NO_FOCUS) { LegacyPlaybackProfileV1.parse(it) }
            // sampleRateHz is required; channelCount defaults to 1.
            inputRate = options.getInt("sampleRateHz")
            channelCount = if (options.hasKey("channelCount")) options.getInt("channelCount") else 1
            // 8 000 to 192 000 Hz, one or two channels.
            require(inputRate in 8_000..192_000 && channelCount in 1..2) { "unsupported playback format" }
            // A missing turnId or sessionKey becomes "", and a missing turnIndex -1.
            evidenceOwner = PlaybackEvidenceOwnerV1(
                turnId = if (options.hasKey("turnId")) options.getString("turnId") ?: "" else "",
                sessionKey = if (options.hasKey("sessionKey")) options.getString("sessionKey") ?: "" else "",
                turnIndex = if (options.hasKey("turnIndex") && !options.isNull("turnIndex")) options.getInt("turnIndex") else -1,
            )
        } catch (failure: Exception) {
            promise.reject("E_LEGACY_INVALID_ARGUMENT", failure.message ?: "invalid legacy playback request", failure)
            return
        }
        // Any running playback is stopped first, waiting up to 2 s for its thread to release the
        // track.
        stopLegacyPlayback(null, "SUPERSEDED", wait = true)
        val generation = legacyPlaybackGeneration.incrementAndGet()
        // With the fallback allowed and mono input, the track runs at the device's output rate;
        // otherwise at the input rate. 24 000 Hz mono input on a 48 000 Hz device therefore takes
        // the resampling path.
        val trackRate = if (profile.allowSampleRateFallback && channelCount == 1) legacyPlaybackOutputRate() else inputRate
        val mask = if (channelCount == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBuffer = AudioTrack.getMinBufferSize(trackRate, mask, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuffer <= 0) {
            promise.reject("E_LEGACY_PLAYBACK_FORMAT", "no AudioTrack buffer for $trackRate Hz")
            return
        }
        // The larger of minBuffer × bufferMultiplier and the profile's minimumBufferBytes.
        val bufferSize = maxOf(minBuffer * profile.bufferMultiplier, profile.minimumBufferBytes)
        val observables = PlaybackObservables(generation, if (profile.focusEnabled) "legacy-playback-$generation" else null)
        // Focus is requested only when the profile asks, and losing it stops this playback only,
        // without waiting. Not granted, or not requested, reads false.
        val focusGranted = observables.focusToken?.let { token ->
            audioEnvironment.acquirePlaybackFocus(token) { stopLegacyPlayback(observables, "FOCUS_LOSS", wait = false) }
        } ?: false
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(profile.usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(trackRate).setChannelMask(mask).build())
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (_: Exception) {
            null
        }
        // On failure the track, if any, is released and focus abandoned before rejecting.
        if (track == null || track.state != AudioTrack.STATE_INITIALIZED) {
            track?.release()
            observables.focusToken?.let { audioEnvironment.abandonPlaybackFocus(it) }
            promise.reject("E_LEGACY_PLAYBACK_OPEN", "AudioTrack could not be initialized at $trackRate Hz")
            return
        }
        applyLegacyPlaybackRoute(track, profile.forcedOutputRoute)
        val now = legacyNowMs()
        val resample = trackRate != inputRate
        val telemetry = LegacyPlaybackTelemetryV1(
            openedAtMonotonicMs = now,
            playbackGeneration = generation,
            playbackPath = if (resample) "RESAMPLE_DRAIN" else "STREAM_LOOP",
            sampleRateHz = trackRate,
            inputSampleRateHz = inputRate,
            channelCount = channelCount,
            encoding = AudioFormat.ENCODING_PCM_16BIT,
            transferMode = AudioTrack.MODE_STREAM,
            minBufferSizeBytes = minBuffer,
            bufferSizeBytes = bufferSize,
            playbackProfile = profile.name,
            focusRequested = profile.focusEnabled,
            focusGranted = focusGranted,
            usage = profile.usage,
            evidenceOwner = evidenceOwner,
        )
        // frameBytes is 2 × channels: 4 for stereo.
        val session = LegacyPlaybackSession(observables, telemetry, 2 * channelCount, AtomicBoolean(), Ref.BooleanRef())
        synchronized(legacyPlaybackLock) { legacyPlayback = session }
        legacyPlaybackObservables = observables
        // The capture policy hears that playback started; an ADAPTIVE capture reports the
        // resulting decision.
        noteLegacyPlaybackForCapture(captureSourcePolicy.playbackStarted())
        // Resampling uses the drain worker with 20 ms slices: at 48 000 Hz, 48 000 × 2 × 20 / 1000
        // = 1 920 bytes. Otherwise the stream loop writes in bufferSize slices.
        val worker = if (resample) {
            PlaybackDrainRunnable(
                telemetry, this, inputRate, LegacyPcm16ResamplerV1(inputRate, trackRate), track, Ref.IntRef(),
                Ref.BooleanRef(), session.stoppedRef, Ref.BooleanRef(), trackRate, observables, Ref.IntRef(),
                trackRate * 2 * LEGACY_PLAYBACK_WRITE_MS / 1000,
            )
        } else {
            PlaybackLoopRunnable(now, session.stopRequested, track, bufferSize, this, trackRate, channelCount, observables, telemetry)
        }
        // The worker runs on its own thread; the call resolves without waiting for audio.
        Thread(worker, "pririnix-legacy-playback").start()
        promise.resolve(legacyQueueMap(observables).apply {
            putString("playbackPath", if (resample) "RESAMPLE_DRAIN" else "STREAM_LOOP")
            putInt("sampleRateHz", trackRate)
            putInt("inputSampleRateHz", inputRate)
            putInt("channelCount", channelCount)
            putInt("bufferSizeBytes", bufferSize)
            putBoolean("focusGranted", focusGranted)
        })
    }

    @ReactMethod
    fun enqueuePlayback(audioBase64: String, promise: Promise) {
        // Read under the lock, then used without it.
        val session = synchronized(legacyPlaybackLock) { legacyPlayback }
        // Refused once finish has been signalled.
        if (session == null || session.observables.finishSignaled) {
            promise.reject("E_LEGACY_PLAYBACK_NOT_OPEN", "no legacy playback is accepting audio")
            return
        }
        val pcm = try {
            // Base64.DEFAULT also accepts line breaks, unlike the NO_WRAP decoding of response
            // playback.
            Base64.decode(audioBase64, Base64.DEFAULT)
        } catch (failure: IllegalArgumentException) {
            session.telemetry.noteDecodeError()
            promise.reject("E_LEGACY_PLAYBACK_DECODE", "audioBase64 is not Base64", failure)
            return
        }
        session.telemetry.noteInput(pcm.size)
        // Trailing bytes that do not fill a frame are dropped: 1 027 bytes in stereo (4-byte
        // frames) enqueue 1 024 and drop 3.
        val aligned = pcm.size - pcm.size % session.frameBytes
        session.telemetry.noteMisalignedInputDropped(pcm.size - aligned)
        if (aligned > 0) {
            // Copied only when something was cut.
            session.observables.enqueue(if (aligned == pcm.size) pcm else pcm.copyOf(aligned))
            session.telemetry.noteEnqueued(aligned, session.observables.queuedChunks, session.observables.queuedByteCount, legacyNowMs())
        }
        promise.resolve(legacyQueueMap(session.observables))
    }

    // Playback ends once the queue is drained and the track has played it out.
    @ReactMethod
    fun finishPlayback(promise: Promise) {
        val session = synchronized(legacyPlaybackLock) { legacyPlayback }
        if (session == null) {
            promise.reject("E_LEGACY_PLAYBACK_NOT_OPEN", "no legacy playback is open")
            return
        }
        // From here on enqueue refuses, and the worker ends once the queue is empty and a poll
        // times out.
        session.observables.finishSignaled = true
        session.telemetry.noteFinishSignaled(legacyNowMs(), session.observables.queuedChunks, session.observables.queuedByteCount)
        promise.resolve(legacyQueueMap(session.observables))
    }

    @ReactMethod
    fun stopPlayback(promise: Promise) {
        // stopped is false when no playback was open.
        promise.resolve(Arguments.createMap().apply { putBoolean("stopped", stopLegacyPlayback(null, "STOPPED", wait = true)) })
    }

    // Stops the current playback (or only [observables]' one); waits for its thread to release the track.
    private fun stopLegacyPlayback(observables: PlaybackObservables?, reason: String, wait: Boolean): Boolean {
        // With observables given, only that playback is stopped; a newer one is left running.
        val session = synchronized(legacyPlaybackLock) {
            legacyPlayback?.takeIf { observables == null || it.observables === observables }
        } ?: return false
        // The reason is set before the stop flags, so the worker reports it as its terminal
        // reason.
        session.observables.stopReason = reason
        session.stopRequested.set(true)
        // Under the observables' lock, because the drain worker reads stoppedRef there.
        synchronized(session.observables) { session.stoppedRef.element = true }
        // Waits up to 2 s for endLegacyPlayback to count the latch down; returns true even if the
        // wait ran out.
        if (wait) session.observables.ended.await(LEGACY_PLAYBACK_STOP_WAIT_MS, TimeUnit.MILLISECONDS)
        return true
    }

    // Runs on the playback thread: lets a completed stream play out, sends the terminal snapshot
    // and releases the track and focus.
    private fun endLegacyPlayback(
        observables: PlaybackObservables,
        track: AudioTrack,
        telemetry: LegacyPlaybackTelemetryV1,
        writtenFrames: Int,
        sampleRate: Int,
        terminalReason: String,
    ) {
        try {
            if (terminalReason == "COMPLETED") {
                // Play-out deadline: the written frames' duration plus 1 s. 48 000 frames at 48
                // 000 Hz give 1 000 + 1 000 = 2 000 ms.
                val deadline = legacyNowMs() + writtenFrames * 1000L / sampleRate + LEGACY_PLAYBACK_TAIL_MS
                // Polls every 10 ms until the head reaches the written frames, a stop reason
                // appears or the deadline passes.
                while (track.playbackHeadPosition < writtenFrames && observables.stopReason == null && legacyNowMs() < deadline) {
                    Thread.sleep(10)
                }
            }
            // Taken before the track is stopped and released, so the head position and states can
            // still be read.
            val snapshot = telemetry.snapshot(
                atMonotonicMs = legacyNowMs(),
                expectedFrames = writtenFrames,
                headFrames = track.playbackHeadPosition,
                underrunCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) track.underrunCount else null,
                playStateAtTerminal = track.playState,
                trackStateAtTerminal = track.state,
                terminalReason = terminalReason,
            )
            try {
                // A completed stream is stopped, which plays out what is buffered; any other end
                // pauses and flushes to drop it.
                if (terminalReason == "COMPLETED") track.stop() else {
                    track.pause()
                    track.flush()
                }
            } catch (_: Exception) {
            }
            track.release()
            // Set after release; the capture side measures quiet time from here.
            observables.endedAtMs = legacyNowMs()
            // Cleared only if no newer playback has replaced it.
            synchronized(legacyPlaybackLock) { if (legacyPlayback?.observables === observables) legacyPlayback = null }
            observables.focusToken?.let { audioEnvironment.abandonPlaybackFocus(it) }
            noteLegacyPlaybackForCapture(captureSourcePolicy.playbackEnded())
            sendEventAny(LEGACY_PLAYBACK_TELEMETRY_EVENT, legacyReportToMap(snapshot))
        } finally {
            // Counted down in finally, so a stop waiting on ended is released even when teardown
            // throws.
            DrainLatchCountDown(observables.ended).invoke()
        }
    }

    // The adaptive policy's answer to playback, sent while an ADAPTIVE capture runs.
    private fun noteLegacyPlaybackForCapture(decision: AdaptiveCaptureSourcePolicyV1.Decision) {
        val captureId = synchronized(legacyCaptureLock) {
            // Only an ADAPTIVE capture reports playback decisions.
            legacyCapture?.takeIf { it.profiles.captureSource == LegacyCaptureSourceProfileV1.ADAPTIVE }?.captureId
        } ?: return
        noteLegacyCaptureDecision(captureId, decision)
    }

    /**
     * The device's output rate when the platform reports one in 8 000–192 000 Hz, else 48 000.
     */
    private fun legacyPlaybackOutputRate(): Int =
        legacyAudioManager().getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull()?.takeIf { it in 8_000..192_000 }
            ?: LEGACY_PLAYBACK_FALLBACK_RATE_HZ

    private fun applyLegacyPlaybackRoute(track: AudioTrack, route: LegacyPlaybackRouteProfileV1) {
        val types = when (route) {
            // SYSTEM_DEFAULT leaves the track's route alone.
            LegacyPlaybackRouteProfileV1.SYSTEM_DEFAULT -> return
            LegacyPlaybackRouteProfileV1.BUILTIN_SPEAKER -> setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            LegacyPlaybackRouteProfileV1.BUILTIN_EARPIECE -> setOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            LegacyPlaybackRouteProfileV1.WIRED_OR_USB -> setOf(
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET,
            )
            LegacyPlaybackRouteProfileV1.BLUETOOTH -> setOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        }
        // The first output device of a wanted type; none found, or a throwing setPreferredDevice,
        // leaves the route as it was.
        val device = legacyAudioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type in types } ?: return
        try {
            track.setPreferredDevice(device)
        } catch (_: Exception) {
        }
    }

    /**
     * Queue state as JS sees it after each call; queuedBytes goes out as a double.
     */
    private fun legacyQueueMap(observables: PlaybackObservables): WritableMap = Arguments.createMap().apply {
        putInt("playbackGeneration", observables.playbackGeneration)
        putInt("queuedChunks", observables.queuedChunks)
        putDouble("queuedBytes", observables.queuedByteCount.toDouble())
    }

    // Push-to-talk capture (MediaRecorderCaptureV2): AAC in an MP4 file, returned as Base64.
    private val mediaRecorderCapture = MediaRecorderCaptureV2()

    @ReactMethod
    fun startPushToTalkCaptureV2(promise: Promise) {
        // Permission is checked first. The recording goes to the app's cache folder from the MIC
        // source, and start's outcome is reported through ok and reason rather than a rejection.
        if (reactContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            promise.reject("E_PTT_PERMISSION", "RECORD_AUDIO is not granted")
            return
        }
        val started = mediaRecorderCapture.start(reactContext.cacheDir, MediaRecorder.AudioSource.MIC)
        promise.resolve(Arguments.createMap().apply {
            putBoolean("ok", started.ok)
            putString("reason", started.reason)
        })
    }

    @ReactMethod
    fun stopPushToTalkCaptureV2(promise: Promise) {
        // Stop always resolves; ok, reason, the Base64 audio and its size and duration come from
        // the capture, and the format values are constants.
        val finished = mediaRecorderCapture.stop()
        promise.resolve(Arguments.createMap().apply {
            putBoolean("ok", finished.ok)
            putString("reason", finished.reason)
            putString("audioBase64", finished.base64)
            putInt("bytes", finished.bytes)
            putDouble("durationMs", finished.durationMs.toDouble())
            putString("format", MediaRecorderCaptureV2.FORMAT)
            putString("mimeType", MediaRecorderCaptureV2.MIME_TYPE)
            putInt("sampleRateHz", MediaRecorderCaptureV2.SAMPLE_RATE)
            putInt("channelCount", MediaRecorderCaptureV2.CHANNELS)
        })
    }

    @ReactMethod
    fun abortPushToTalkCaptureV2(promise: Promise) {
        // Resolves with whether a capture was aborted.
        promise.resolve(Arguments.createMap().apply { putBoolean("aborted", mediaRecorderCapture.abort()) })
    }

    // The audio environment: built with the module, told of foreground changes, closed on host
    // destroy; its events go to the native diagnostics as environment transitions, in the scope of
    // the current Recorder V2 turn (without one they are not scheduled).
    private val audioEnvironmentLazy = lazy { VoiceAudioEnvironmentV2(reactContext) { forwardAudioEnvironmentEvent(it) } }
    /**
     * Delegates to audioEnvironmentLazy, so releaseLegacyAudio can check isInitialized without
     * building the environment.
     */
    internal val audioEnvironment: VoiceAudioEnvironmentV2 by audioEnvironmentLazy

    private fun forwardAudioEnvironmentEvent(event: VoiceAudioEnvironmentEventV2) {
        val observation = event.observation
        // The observed value as text for an Observed observation, otherwise the observation's
        // state.
        val result = if (observation is VoiceAudioObservationV2.Observed) {
            when (val value = observation.value) {
                is VoiceAudioObservedValueV2.Flag -> value.value.toString()
                is VoiceAudioObservedValueV2.Integer -> value.value.toString()
                is VoiceAudioObservedValueV2.Text -> value.value
            }
        } else {
            observation.state
        }
        // captureRevoked and playbackStopped are always false here.
        val fields = linkedMapOf(
            "kind" to diagToken(event.event),
            "result" to diagToken(result),
            "captureRevoked" to diagFlag(false),
            "playbackStopped" to diagFlag(false),
        )
        // deviceType only for audio_device_ events; the two device flags only when the event
        // carries them.
        if (event.event.startsWith("audio_device_")) fields["deviceType"] = diagToken(event.observedText())
        event.detailFlag("deviceIsSource")?.let { fields["deviceIsSource"] = diagFlag(it) }
        event.detailFlag("deviceIsSink")?.let { fields["deviceIsSink"] = diagFlag(it) }
        // The scope comes from the current begin; without one, scheduleNativeVoiceDiagnostic
        // returns false and nothing is scheduled.
        scheduleNativeVoiceDiagnostic(
            diagnosticScope = synchronized(recorderV2Lock) { recorderV2Begin }?.diagnosticScope,
            eventType = "native_audio_environment_transition",
            fields = fields,
            receipt = null,
        )
    }

    override fun onHostResume() {
        // Recorder V2 hears of the foreground before the audio environment does.
        recorderV2HostForeground(true)
        audioEnvironment.onHostForegroundChanged(true)
    }

    override fun onHostPause() {
        recorderV2HostForeground(false)
        audioEnvironment.onHostForegroundChanged(false)
    }

    override fun onHostDestroy() {
        // Every Recorder V2 session is told, then response playback stops, then legacy audio is
        // released.
        recorderV2HostDestroyed()
        stopAllResponsePlaybackV2("host_destroy")
        releaseLegacyAudio("HOST_DESTROY")
    }

    // Host destroy and invalidate: ends legacy capture and playback and push-to-talk, and closes
    // the audio environment.
    private fun releaseLegacyAudio(reason: String) {
        // Legacy capture is torn down under the lifecycle lock with the given reason.
        latchOverride.runExclusiveStop {
            legacyTeardownReason = reason
            HostDestroyAction(this).invoke()
        }
        // Then playback stops (waiting up to 2 s), push-to-talk aborts, and the environment closes
        // only if it was ever built.
        stopLegacyPlayback(null, reason, wait = true)
        mediaRecorderCapture.abort()
        if (audioEnvironmentLazy.isInitialized()) audioEnvironment.close()
    }

    companion object {
        private const val LEGACY_RECORDING_DATA_EVENT = "onRecordingData"
        private const val LEGACY_RECORDING_TELEMETRY_EVENT = "onRecordingTelemetry"
        private const val LEGACY_PLAYBACK_TELEMETRY_EVENT = "onPlaybackTelemetry"
        /**
         * The rate of every legacy chunk event.
         */
        private const val LEGACY_OUTPUT_SAMPLE_RATE_HZ = 16_000
        private const val LEGACY_CAPTURE_PREFS = "pririnix_legacy_capture"
        private const val LEGACY_CAPTURE_SOURCE_KEY = "adaptiveSource"
        /**
         * How long teardown waits for the recording thread.
         */
        private const val LEGACY_THREAD_JOIN_MS = 1_000L
        /**
         * Sleep after an empty non-blocking read, and after a track write that took nothing.
         */
        private const val LEGACY_EMPTY_READ_SLEEP_MS = 5L
        private const val LEGACY_PLAYBACK_FALLBACK_RATE_HZ = 48_000
        /**
         * Slice length of the resampling drain.
         */
        private const val LEGACY_PLAYBACK_WRITE_MS = 20
        /**
         * Queue poll interval of both playback workers; drained is checked each time a poll comes
         * back empty.
         */
        private const val LEGACY_PLAYBACK_POLL_MS = 50L
        /**
         * Extra time allowed for a completed stream to play out.
         */
        private const val LEGACY_PLAYBACK_TAIL_MS = 1_000L
        /**
         * How long a stop waits for the playback thread.
         */
        private const val LEGACY_PLAYBACK_STOP_WAIT_MS = 2_000L

        // Monotonic milliseconds, the clock AdaptiveCaptureSourcePolicyV1 keeps its delays in.
        private fun legacyNowMs(): Long = System.nanoTime() / 1_000_000L

        /**
         * The V1 read loop for one opened recorder: reads PCM16, downmixes and resamples it to 16 kHz
         * mono, keeps telemetry and window evidence, sends chunks while the owner's recording is
         * desired, and reopens the recorder when the source policy or the zero latch asks.
         */
        internal fun runRecordingLoop(
            bufferSize: Int,
            recorderOpen: LegacyRecorderOpenV1,
            module: AudioStreamModule,
            sampleRate: Int,
            audioRecord: AudioRecord,
            ioProfile: LegacyCaptureIoProfileV1,
            telemetry: LegacyCaptureTelemetryV1,
            recoveryProfile: LegacyCaptureRecoveryProfileV1,
            captureId: String,
            owner: LegacyCaptureOwnerV1,
            startedAtMs: Long,
            dspProfile: LegacyCaptureDspProfileV1,
        ) {
            // Frame size of the opened format: 2 bytes mono, 4 stereo.
            val frameBytes = 2 * recorderOpen.channelCount
            // One read's worth of bytes, never more than the recorder's buffer.
            val buffer = ByteArray(minOf(module.legacyReadBytes(sampleRate, recorderOpen.channelCount, ioProfile), bufferSize))
            val readMode = if (ioProfile.nonBlockingRead) AudioRecord.READ_NON_BLOCKING else AudioRecord.READ_BLOCKING
            val resampler = LegacyPcm16ResamplerV1(sampleRate)
            val evidence = CaptureWindowEvidenceV1()
            // Controls are read once per loop; a change applies from the next loop.
            val controls = module.captureSourcePolicy.activeControls()
            val detailed = controls.detailedTelemetryEnabled == 1
            var zeroRun = 0
            var endReason = "CAPTURE_ENDED"
            // Runs while recording is on and this recorder is still the session's; teardown or a
            // reopen ends it.
            while (module.isRecording && module.isCurrentLegacyRecorder(recorderOpen)) {
                val read = try {
                    audioRecord.read(buffer, 0, buffer.size, readMode)
                } catch (_: Exception) {
                    // A throwing read is treated as ERROR_INVALID_OPERATION, which ends the loop
                    // as READ_ERROR.
                    AudioRecord.ERROR_INVALID_OPERATION
                }
                val now = legacyNowMs()
                if (read == 0) {
                    telemetry.noteEmptyRead(now)
                    // Blocking reads wait inside read; only non-blocking mode sleeps 5 ms.
                    if (ioProfile.nonBlockingRead) Thread.sleep(LEGACY_EMPTY_READ_SLEEP_MS)
                    continue
                }
                if (read < 0) {
                    telemetry.noteReadError(read)
                    // Invalid operation and dead object end the loop; other negative codes are
                    // counted and the read is retried.
                    if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_DEAD_OBJECT) {
                        endReason = "READ_ERROR"
                        break
                    }
                    continue
                }
                // A trailing partial frame is dropped.
                val aligned = read - read % frameBytes
                telemetry.noteMisalignedBytesDropped(read - aligned)
                if (aligned == 0) continue
                val stats = telemetry.observePcm16(buffer, aligned, now)
                val mono = LegacyPcm16MonoMixerV1.process(buffer, aligned, recorderOpen.channelCount)
                val pcm = resampler.process(mono, mono.size)
                // Paused when recording is not desired for this owner; the window evidence still
                // records the frame.
                val paused = !module.legacyOwnershipFence.recordingDesired(owner)
                evidence.observe(owner, stats, aligned, paused, now)?.let { if (detailed) module.emitLegacyCaptureReport(captureId, "WINDOW", it) }
                // The chunk is sent only if the fence confirms recording is desired while it runs,
                // and only then counted as forwarded.
                if (pcm.isNotEmpty() && module.legacyOwnershipFence.runIfRecordingDesired(owner) { module.emitLegacyAudioChunk(captureId, owner, recorderOpen, pcm) }) {
                    telemetry.noteEmitted(pcm.size)
                    evidence.noteForwarded(owner, pcm.size)
                }
                // Periodic windows go out only with detailed telemetry.
                if (detailed) evidence.drainIfDue(now, controls.telemetryIntervalMs)?.let { module.emitLegacyCaptureReport(captureId, "WINDOW", it) }

                // The adaptive policy's switch is installed as a proactive override; when proactive
                // flips are off (or another override holds) the switch is deferred.
                val decision = module.captureSourcePolicy.observeFrame(stats.peakInt16, stats.rmsInt16, stats.zeroRatio1000, recorderOpen.recorderGeneration)
                if (decision != null) {
                    module.noteLegacyCaptureDecision(captureId, decision)
                    if (decision.shouldReopen) {
                        // An older proactive override is cleared before this one is tried;
                        // trySetProactive gives null when it cannot be installed.
                        module.latchOverride.clearIfOwner(LatchOverrideState.OWNER_PROACTIVE)
                        val generation = module.latchOverride.trySetProactive(decision.source)
                        // The reopen runs only while that override's generation is current.
                        // Success ends this loop with the decision's reason, and the thread moves
                        // on to the next loop.
                        if (generation != null && module.latchOverride.runExclusiveIfCurrent(generation) {
                                module.reopenLegacyRecorder(recorderOpen, decision.source, decision.reason)
                            } == true
                        ) {
                            endReason = decision.reason
                            break
                        }
                        // Otherwise the policy defers the reopen, and its decision is reported.
                        module.captureSourcePolicy.deferReopen(decision.generation, recorderOpen.actualSource, recorderOpen.recorderGeneration)
                            ?.let { module.noteLegacyCaptureDecision(captureId, it) }
                    }
                }

                // Zero latch: a run of near-silent frames, far enough from playback, flips the source.
                if (!recoveryProfile.zeroLatchEnabled) continue
                // Resets on any louder frame. With zeroLatchRunFrames 50 and 20 ms reads, one
                // second of near-silence is needed.
                zeroRun = if (stats.peakInt16 <= recoveryProfile.zeroLatchPeakThreshold) zeroRun + 1 else 0
                if (zeroRun < recoveryProfile.zeroLatchRunFrames) continue
                // Not too soon after playback: quiet time must reach the profile's minimum.
                val quietMs = module.legacyQuietAfterPlaybackMs(now, startedAtMs)
                if (quietMs < recoveryProfile.quietAfterPlaybackMs) continue
                // Reset once the run qualifies, so the next flip needs a new full run.
                zeroRun = 0
                val cycle = module.latchOverride.incrementCycle()
                // Cycles beyond maxSourceCycles are still counted, but do nothing.
                if (cycle > recoveryProfile.maxSourceCycles) continue
                // MIC flips to VOICE_RECOGNITION; any other source goes back to MIC.
                val source = if (recorderOpen.actualSource == AdaptiveCaptureSourcePolicyV1.SOURCE_MIC) {
                    AdaptiveCaptureSourcePolicyV1.SOURCE_VOICE_RECOGNITION
                } else {
                    AdaptiveCaptureSourcePolicyV1.SOURCE_MIC
                }
                telemetry.noteRecovery(cycle, stats.peakInt16, recoveryProfile.zeroLatchRunFrames, quietMs)
                // The zero-latch override is installed, and the reopen runs only while its
                // generation is current.
                val generation = module.setLatchOverride(source, LatchOverrideState.OWNER_ZERO_LATCH)
                if (module.latchOverride.runExclusiveIfCurrent(generation) { module.reopenLegacyRecorder(recorderOpen, source, "ZERO_LATCH") } == true) {
                    endReason = "ZERO_LATCH"
                    break
                }
            }
            // The final window is drained with the end reason.
            evidence.drain(endReason, legacyNowMs())?.let { if (detailed) module.emitLegacyCaptureReport(captureId, "WINDOW", it) }
            if (endReason == "READ_ERROR") {
                // Under the prewarm section, and only if this recorder is still current: recording
                // is no longer desired, the override is cleared and the recorder is torn down from
                // this thread.
                module.latchOverride.runExclusivePrewarm {
                    if (module.isCurrentLegacyRecorder(recorderOpen)) {
                        module.latchOverride.setDesiredRecording(false)
                        module.legacyTeardownReason = "READ_ERROR"
                        module.setLatchOverride(0, LatchOverrideState.OWNER_NONE)
                        module.teardownRecorder()
                    }
                }
            }
            Log.d(module.tag, "legacy capture loop ended $captureId reason=$endReason dsp=${dspProfile.name}")
        }

        /** Writes queued PCM at its own rate until stopped, or until finished and drained. */
        internal fun runPlaybackLoop(
            startedAtMs: Long,
            stopRequested: AtomicBoolean,
            audioTrack: AudioTrack,
            bufferSize: Int,
            module: AudioStreamModule,
            sampleRate: Int,
            channelCount: Int,
            observables: PlaybackObservables,
            telemetry: LegacyPlaybackTelemetryV1,
        ) {
            telemetry.noteWorkerStarted(legacyNowMs())
            var writtenBytes = 0L
            var failed = false
            try {
                // The track plays from the start and is fed as chunks arrive.
                audioTrack.play()
                while (!stopRequested.get() && !failed) {
                    val chunk = observables.dequeue(LEGACY_PLAYBACK_POLL_MS)
                    if (chunk == null) {
                        telemetry.notePollTimeout()
                        // Exits only once finish was signalled and the queue is empty.
                        if (observables.drained) break
                        continue
                    }
                    telemetry.noteDequeued(chunk.size)
                    // Each chunk is written in bufferSize slices, checking the stop flag between
                    // slices.
                    val written = writeLegacyPcm(audioTrack, chunk, bufferSize, telemetry) { stopRequested.get() }
                    if (written < 0) failed = true else writtenBytes += written
                }
            } catch (_: Exception) {
                failed = true
            }
            // A stop wins over a failure, and a failure over completion.
            val reason = when {
                stopRequested.get() -> observables.stopReason ?: "STOPPED"
                failed -> "WRITE_ERROR"
                else -> "COMPLETED"
            }
            Log.d(module.tag, "legacy playback ${observables.playbackGeneration} ended after ${legacyNowMs() - startedAtMs} ms")
            // Written frames = bytes / (2 × channels): 96 000 stereo bytes are 24 000 frames.
            module.endLegacyPlayback(observables, audioTrack, telemetry, (writtenBytes / (2 * channelCount)).toInt(), sampleRate, reason)
        }

        /**
         * Resamples queued mono PCM from [sourceSampleRate] to [targetSampleRate] and writes it in
         * [chunkSize] slices. The Ref holders are read and written under the observables' lock.
         */
        internal fun runPlaybackDrain(
            telemetry: LegacyPlaybackTelemetryV1,
            module: AudioStreamModule,
            sourceSampleRate: Int,
            resampler: LegacyPcm16ResamplerV1,
            audioTrack: AudioTrack,
            writtenBytes: Ref.IntRef,
            startedRef: Ref.BooleanRef,
            stoppedRef: Ref.BooleanRef,
            errorRef: Ref.BooleanRef,
            targetSampleRate: Int,
            observables: PlaybackObservables,
            pendingBytes: Ref.IntRef,
            chunkSize: Int,
        ) {
            telemetry.noteWorkerStarted(legacyNowMs())
            // Read under the observables' lock, where stopLegacyPlayback sets it.
            val stopped = { synchronized(observables) { stoppedRef.element } }
            try {
                while (!stopped()) {
                    val chunk = observables.dequeue(LEGACY_PLAYBACK_POLL_MS)
                    if (chunk == null) {
                        telemetry.notePollTimeout()
                        if (observables.drained) break
                        continue
                    }
                    telemetry.noteDequeued(chunk.size)
                    // Each chunk is resampled on its own; the resampler object carries state from
                    // one chunk to the next.
                    val resampled = resampler.process(chunk, chunk.size)
                    telemetry.noteResamplerOutput(resampled.size)
                    synchronized(observables) {
                        pendingBytes.element += resampled.size
                        // The track starts on the first chunk, so a stream that never receives
                        // audio never plays.
                        if (!startedRef.element) {
                            audioTrack.play()
                            startedRef.element = true
                        }
                    }
                    val written = writeLegacyPcm(audioTrack, resampled, chunkSize, telemetry, stopped)
                    synchronized(observables) {
                        // pendingBytes covers resampled bytes still being written, and is updated
                        // under the same lock as the counters.
                        pendingBytes.element -= resampled.size
                        if (written < 0) errorRef.element = true else writtenBytes.element += written
                    }
                    if (written < 0) break
                }
            } catch (_: Exception) {
                synchronized(observables) { errorRef.element = true }
            }
            val (frames, reason) = synchronized(observables) {
                // Output is mono, so frames are bytes / 2.
                writtenBytes.element / 2 to when {
                    stoppedRef.element -> observables.stopReason ?: "STOPPED"
                    errorRef.element -> "WRITE_ERROR"
                    else -> "COMPLETED"
                }
            }
            Log.d(module.tag, "legacy playback drain $sourceSampleRate->$targetSampleRate Hz ended $reason")
            module.endLegacyPlayback(observables, audioTrack, telemetry, frames, targetSampleRate, reason)
        }

        // Returns the bytes written, or the track's negative error code.
        private fun writeLegacyPcm(
            track: AudioTrack,
            pcm: ByteArray,
            sliceBytes: Int,
            telemetry: LegacyPlaybackTelemetryV1,
            stopped: () -> Boolean,
        ): Int {
            var offset = 0
            // Slices of at most sliceBytes, checking the stop condition before each.
            while (offset < pcm.size && !stopped()) {
                val length = minOf(sliceBytes, pcm.size - offset)
                val written = track.write(pcm, offset, length)
                val now = legacyNowMs()
                telemetry.observeWrite(length, written, now)
                if (written < 0) return written
                // A write that took nothing sleeps 5 ms and retries the same slice.
                if (written == 0) {
                    Thread.sleep(LEGACY_EMPTY_READ_SLEEP_MS)
                    continue
                }
                offset += written
                val head = track.playbackHeadPosition
                telemetry.noteHeadFrames(head)
                if (head > 0) telemetry.notePhysicalPlay(now)
            }
            // Returns the bytes written so far, which after a stop can be fewer than pcm.size.
            return offset
        }
    }
    // endregion
}
