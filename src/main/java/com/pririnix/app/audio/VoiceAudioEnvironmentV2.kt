/*
 * Collects the device's audio, permission, power, network and memory conditions as keyed
 * observations in one shared state object, and reports changes to the caller's listener through
 * that object. Construction first writes fixed entries, then registers platform observers (most
 * deliver on a private HandlerThread), then runs one round of direct queries. `snapshot()` runs
 * those queries again before copying the state. Callbacks and queries write the same keys, so each
 * key holds whichever value was written last. The class also holds one playback audio-focus slot
 * per owner token, guarded by `lock`. `close()` runs once: it releases focus, unregisters every
 * observer, stops the thread and returns the final snapshot.
 */
package com.pririnix.app.audio

import android.Manifest
import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.SensorPrivacyManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.audiofx.AudioEffect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.Process
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Properties are initialised in the order they are declared, and the init block runs after all of
 * them. `state` comes before `observerThread` so the thread setup can record into it, and every
 * callback object exists before `registerObservers()` runs. The listener may already be called
 * during construction, because registration failures and focus changes emit events.
 */
class VoiceAudioEnvironmentV2(
    context: Context,
    listener: (VoiceAudioEnvironmentEventV2) -> Unit,
) {
    /**
     * Every registration and unregistration uses this one context, so each remove call matches the
     * context its add call used.
     */
    private val appContext = context.applicationContext
    /**
     * This is a hard cast, so a missing audio service fails construction. The other managers are
     * nullable casts, and every method that uses them checks for null first.
     */
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val appOpsManager = appContext.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
    private val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * The listener is handed only to the state object, so every event the caller sees goes through
     * `state.emit`.
     */
    private val state = VoiceAudioEnvironmentStateV2(listener)
    /**
     * Guards the focus owner fields, the `closed` flag and `networkCallbackSequence`; these are
     * the values read or changed from more than one caller thread.
     */
    private val lock = Any()
    /**
     * The thread is started during construction. If starting it throws, the field is null and the
     * failure is recorded. Every registration that needs `observerHandler` then records NotReached
     * instead of registering.
     */
    private val observerThread: HandlerThread? = try {
        HandlerThread("pririnix-audio-environment-v2").also {
            it.start()
            state.set("observerThreadRegistration", VoiceAudioObservationV2.text("REGISTERED"))
        }
    } catch (error: Throwable) {
        state.set("observerThreadRegistration", VoiceAudioObservationV2.failed("HandlerThread.start", error))
        null
    }

    /**
     * This stays null whenever the thread is absent. Code that needs it checks for null rather
     * than falling back to another looper, except the focus request.
     */
    private val observerHandler = observerThread?.looper?.let { Handler(it) }

    // Delivers executor-based callbacks on the observer thread; records a failure when nothing accepts them.
    private val observerExecutor = Executor { runnable ->
        val accepted = observerHandler?.post(runnable) == true
        // `Handler.post` returns false once the looper is quitting (for example after `close()`),
        // and the runnable is then dropped. Each dropped callback overwrites the same failure key.
        if (!accepted) {
            state.set(
                "observerExecutorDelivery",
                VoiceAudioObservationV2.ObservationFailed(
                    "Handler.post",
                    "CALLBACK_REGISTRATION_FAILED",
                    "CALLBACK_ERROR",
                ),
            )
        }
    }

    /**
     * Token of the single current focus owner. It is set before the platform request is made, so a
     * second caller sees the slot as taken. The focus listener never clears it; only a denied
     * request or `abandonPlaybackFocus` does.
     */
    private var focusOwnerToken: String? = null
    /**
     * The current owner's loss handler. It is cleared together with the token, so a loss arriving
     * after an abandon finds nothing to call.
     */
    private var focusLoss: (() -> Unit)? = null
    /**
     * Set only after an Android O+ request is granted while the caller still owns the slot. On
     * older releases it stays null, because abandoning there goes by listener.
     */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Set once by the first `close()`; later calls return early.
     */
    private var closed = false

    /**
     * Each flag turns true only after its registration call returns without throwing. Each
     * `unregisterX` passes its flag to `unregister()`, which runs the removal only when the flag
     * is true and records NotReached otherwise. The flag turns false only when removal succeeds.
     */
    private var deviceCallbackRegistered = false
    private var micMuteReceiverRegistered = false
    private var appOpsModeRegistered = false
    private var appOpsActiveRegistered = false
    private var recordingCallbackRegistered = false
    private var networkCallbackRegistered = false
    private var thermalCallbackRegistered = false
    private var componentCallbacksRegistered = false
    /**
     * These count callbacks received and are published as integer observations next to the values
     * they accompany. Comparing two snapshots shows how many deliveries came in between. The
     * network counter also counts refreshes made by snapshot queries.
     */
    private var deviceCallbackSequence = 0L
    private var appOpsActiveCallbackSequence = 0L
    private var recordingConfigCallbackSequence = 0L
    private var networkCallbackSequence = 0L
    private var thermalCallbackSequence = 0L

    /**
     * The owner and handler are read together under the lock. The handler is then run outside it,
     * so owner code never runs while `lock` is held. Only LOSS and LOSS_TRANSIENT select the
     * handler. For example, LOSS_TRANSIENT_CAN_DUCK only sets audioFocusState to
     * "LOSS_TRANSIENT_CAN_DUCK" and emits the change. Every change is recorded and emitted,
     * whether or not there is an owner.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        val (owner, lossCallback) = synchronized(lock) {
            val owner = focusOwnerToken
            if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                change == AudioManager.AUDIOFOCUS_LOSS
            ) {
                owner to focusLoss
            } else {
                owner to null
            }
        }
        val changeObservation = VoiceAudioObservationV2.text(focusChangeName(change))
        state.set("audioFocusState", changeObservation)
        state.emit(
            "audio_focus_change",
            changeObservation,
            mapOf("focusOwnerPresent" to VoiceAudioObservationV2.flag(owner != null)),
        )
        // Exceptions from the owner's handler are caught and emitted as an event, so they do not
        // reach the platform's callback thread.
        if (owner != null && lossCallback != null) {
            try {
                lossCallback.invoke()
            } catch (error: Throwable) {
                state.emit(
                    "audio_focus_loss_callback",
                    VoiceAudioObservationV2.failed("ResponsePlayback.onFocusLoss", error),
                )
            }
        }
    }

    /**
     * The subclass is created only on Android M or later, where the type exists. Null tells
     * `registerDeviceCallback` and `unregisterDeviceCallback` to skip it.
     */
    private val deviceCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                emitDevices("audio_device_added", addedDevices)
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                emitDevices("audio_device_removed", removedDevices)
            }
        }
    } else {
        null
    }

    private val micMuteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other actions are ignored. The value is read again from AudioManager rather than
            // taken from the intent, so the key always matches what a direct query would return.
            if (intent?.action != AudioManager.ACTION_MICROPHONE_MUTE_CHANGED) return
            val observation = queryMicrophoneMute()
            state.set("microphoneMuted", observation)
            state.emit("microphone_mute_change", observation)
        }
    }

    /**
     * The op name and package are checked again before the mode is re-queried, so only this app's
     * RECORD_AUDIO changes update the key.
     */
    private val appOpsModeListener = AppOpsManager.OnOpChangedListener { op, packageName ->
        if (op == AppOpsManager.OPSTR_RECORD_AUDIO && packageName == appContext.packageName) {
            val mode = queryAppOpsMode()
            state.set("recordAppOpMode", mode)
            state.emit("record_appop_mode_change", mode)
        }
    }

    private val appOpsActiveListener = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Delivered through `observerExecutor`. The uid and package must both match this process
        // and app. The flag and the counter are stored before the event is emitted, so a snapshot
        // taken while handling the event already shows both.
        AppOpsManager.OnOpActiveChangedListener { op, uid, packageName, active ->
            if (op == AppOpsManager.OPSTR_RECORD_AUDIO &&
                uid == Process.myUid() &&
                packageName == appContext.packageName
            ) {
                appOpsActiveCallbackSequence += 1L
                val observation = VoiceAudioObservationV2.flag(active)
                state.set("recordAppOpActive", observation)
                state.set(
                    "appOpsActiveCallbackSequence",
                    VoiceAudioObservationV2.integer(appOpsActiveCallbackSequence),
                )
                state.emit("record_appop_active_change", observation)
            }
        }
    } else {
        null
    }

    private val recordingCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(
                configs: MutableList<AudioRecordingConfiguration>?,
            ) {
                recordingConfigCallbackSequence += 1L
                // A null list is treated as empty, so the summary then reads COUNT_0.
                val safeConfigs = configs ?: emptyList()
                val observation = summarizeRecordingConfigurations(safeConfigs)
                state.set("activeRecordingConfigurations", observation)
                state.set(
                    "recordingConfigCallbackSequence",
                    VoiceAudioObservationV2.integer(recordingConfigCallbackSequence),
                )
                state.emit("recording_configuration_change", observation)
            }
        }
    } else {
        null
    }

    private val networkCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        object : ConnectivityManager.NetworkCallback() {
            /**
             * Every network event reads the active network again through `refreshNetwork`. Only a
             * capabilities change passes its capabilities object, and that object is then used
             * instead of a fresh lookup.
             */
            override fun onAvailable(network: Network) {
                refreshNetwork("network_available")
            }

            override fun onLost(network: Network) {
                refreshNetwork("network_lost")
            }

            override fun onUnavailable() {
                refreshNetwork("network_unavailable")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                refreshNetwork("network_capabilities_change", capabilities)
            }
        }
    } else {
        null
    }

    private val thermalListener = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Delivered through `observerExecutor`. It overwrites the same thermalStatus key that
        // `refreshSnapshotQueries` writes from `getCurrentThermalStatus`.
        PowerManager.OnThermalStatusChangedListener { status ->
            thermalCallbackSequence += 1L
            val observation = thermalObservation(status)
            state.set("thermalStatus", observation)
            state.set(
                "thermalCallbackSequence",
                VoiceAudioObservationV2.integer(thermalCallbackSequence),
            )
            state.emit("thermal_status_change", observation)
        }
    } else {
        null
    }

    private val componentCallbacks = object : ComponentCallbacks2 {
        // Configuration changes are ignored. Only the memory signals below are recorded.
        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        @Deprecated("Deprecated in Java")
        override fun onLowMemory() {
            val observation = VoiceAudioObservationV2.text("LOW_MEMORY")
            state.set("memoryPressure", observation)
            state.emit("memory_pressure_change", observation)
        }

        override fun onTrimMemory(level: Int) {
            val observation = VoiceAudioObservationV2.text(trimMemoryToken(level))
            state.set("memoryPressure", observation)
            state.emit("memory_pressure_change", observation)
        }
    }

    /**
     * The fixed entries come first, so registration results and queries can overwrite them.
     * Registration comes before the first query round, so a change during that round is still
     * delivered. Each step catches its own platform errors, so construction is not aborted by a
     * failing probe.
     */
    init {
        installStaticUnsupportedObservations()
        registerObservers()
        refreshSnapshotQueries()
    }

    /**
     * Every query runs again synchronously on the caller's thread before the copy. Keys fed only
     * by callbacks or host calls keep their last written value.
     */
    fun snapshot(): VoiceAudioEnvironmentSnapshotV2 {
        refreshSnapshotQueries()
        return state.snapshot()
    }

    /**
     * The host has to supply this; nothing in this class observes foreground state itself. The
     * first call replaces the NotReached entry.
     */
    fun onHostForegroundChanged(foreground: Boolean) {
        val observation = VoiceAudioObservationV2.flag(foreground)
        state.set("hostForeground", observation)
        state.emit("host_foreground_change", observation)
    }

    /**
     * `require` throws IllegalArgumentException for a token that
     * `RecorderCoordinatorV2Reducer.isValidId` rejects. Asking again with the current owner's
     * token returns true without a new platform request, and any other token is refused while the
     * slot is taken. The slot is claimed under the lock and the platform request is made outside
     * it.
     */
    fun acquirePlaybackFocus(ownerToken: String, onFocusLoss: () -> Unit): Boolean {
        require(RecorderCoordinatorV2Reducer.isValidId(ownerToken))
        synchronized(lock) {
            if (focusOwnerToken == ownerToken) return true
            if (focusOwnerToken != null) return false
            focusOwnerToken = ownerToken
            focusLoss = onFocusLoss
        }
        var request: AudioFocusRequest? = null
        val result = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O+ the request asks for transient focus with assistant and speech attributes.
                // The built object is kept so that the same instance can be abandoned later.
                request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .apply {
                        // Focus changes go to the observer thread when it exists. Otherwise the
                        // single-argument overload is used, which delivers on the main looper.
                        val handler = observerHandler
                        if (handler != null) setOnAudioFocusChangeListener(focusListener, handler)
                        else setOnAudioFocusChangeListener(focusListener)
                    }
                    .build()
                audioManager.requestAudioFocus(request)
            } else {
                // Before O there is no request object, so `request` stays null. Focus is then
                // requested and abandoned by listener identity.
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
        } catch (error: Throwable) {
            // A throwing request is reported and then handled like a denial, so the slot is
            // released below.
            state.emit("audio_focus_request", VoiceAudioObservationV2.failed("AudioManager.requestAudioFocus", error))
            AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        // If the caller still owns the slot, a denial frees it and a grant stores the request. If
        // the owner changed while the request was running, the block returns whether the platform
        // granted it. Example: A acquires, `abandonPlaybackFocus(A)` runs before the grant and
        // finds `focusRequest` null, then the grant arrives, so this evaluates to true.
        val abandonedDuringRequest = synchronized(lock) {
            if (focusOwnerToken == ownerToken) {
                if (!granted) {
                    focusOwnerToken = null
                    focusLoss = null
                    focusRequest = null
                } else {
                    focusRequest = request
                }
                false
            } else granted
        }
        // That abandon found no stored request to hand back, so a grant arriving after it is
        // handed back here; otherwise the platform focus would stay held.
        if (abandonedDuringRequest && request != null) runCatching { audioManager.abandonAudioFocusRequest(request) }
        // HELD or DENIED reflects only the platform result. It is written even when the slot was
        // abandoned during the request.
        val resultObservation = VoiceAudioObservationV2.text(if (granted) "HELD" else "DENIED")
        state.set("audioFocusState", resultObservation)
        state.emit("audio_focus_request", resultObservation, mapOf("focusOwnerPresent" to VoiceAudioObservationV2.flag(true)))
        return granted
    }

    /**
     * Only the current owner can abandon. The slot is cleared under the lock before the platform
     * call, so a focus loss delivered afterwards finds no owner and does not call the old handler.
     */
    fun abandonPlaybackFocus(ownerToken: String): Boolean {
        val request: AudioFocusRequest?
        synchronized(lock) {
            if (focusOwnerToken != ownerToken) return false
            request = focusRequest
            focusOwnerToken = null
            focusLoss = null
            focusRequest = null
        }
        val result = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O+, if no granted request has been stored yet, this reports failure without
                // calling the platform. Example: an abandon racing an unfinished acquire yields
                // ABANDON_FAILED, and the acquire then hands the focus back itself.
                if (request != null) audioManager.abandonAudioFocusRequest(request) else AudioManager.AUDIOFOCUS_REQUEST_FAILED
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(focusListener)
            }
        } catch (error: Throwable) {
            state.emit("audio_focus_abandon", VoiceAudioObservationV2.failed("AudioManager.abandonAudioFocus", error))
            AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        // NONE appears only when the platform confirms the abandon. Either way the local slot is
        // already empty, so the token can be reused.
        val observation = VoiceAudioObservationV2.text(
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) "NONE" else "ABANDON_FAILED",
        )
        state.set("audioFocusState", observation)
        state.emit("audio_focus_abandon", observation)
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * The lock makes only the first call proceed. Later calls return the current snapshot without
     * repeating any step. Focus goes first, then each observer is removed in registration order,
     * and the thread is stopped last, after nothing is registered against its handler.
     */
    fun close(): VoiceAudioEnvironmentSnapshotV2 {
        synchronized(lock) {
            if (closed) return state.snapshot()
            closed = true
        }
        // The owner is read under the lock and released through the normal abandon path, which
        // writes the final focus observation.
        val ownerToken = synchronized(lock) { focusOwnerToken }
        ownerToken?.let(::abandonPlaybackFocus)
        unregisterDeviceCallback()
        unregisterMicMuteReceiver()
        unregisterAppOpsMode()
        unregisterAppOpsActive()
        unregisterRecordingCallback()
        unregisterNetworkCallback()
        unregisterThermalCallback()
        unregisterComponentCallbacks()
        var threadQuitAccepted = false
        // `quitSafely` still handles messages already queued. It returns false if the looper was
        // already quitting, and then no join is attempted.
        observerThread?.let { thread ->
            threadQuitAccepted = try {
                thread.quitSafely()
            } catch (error: Throwable) {
                state.set("observerThreadClose", VoiceAudioObservationV2.failed("HandlerThread.quitSafely", error))
                false
            }
        }
        if (observerThread != null && threadQuitAccepted) {
            try {
                // Waits at most 500 ms for the thread to end. An interrupt is recorded and the
                // thread's interrupt flag is set again.
                observerThread.join(500L)
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                state.set("observerThreadClose", VoiceAudioObservationV2.failed("Thread.join", error))
            }
        }
        // True when there was never a thread, or when it has finished. Example: `quitSafely`
        // returned false and the thread is still alive, so this is false and the key becomes
        // JOIN_TIMEOUT.
        val joined = observerThread?.isAlive != true
        state.markObserverThreadClosed(joined)
        // A failure recorded by `quitSafely` or `join` is kept; only an unset key receives CLOSED
        // or JOIN_TIMEOUT.
        if (state.snapshot().observations["observerThreadClose"] == null) {
            state.set(
                "observerThreadClose",
                VoiceAudioObservationV2.text(if (joined) "CLOSED" else "JOIN_TIMEOUT"),
            )
        }
        return state.snapshot()
    }

    /**
     * Writes entries for probes this class never attempts, each with its reason. It also writes
     * starting values for three keys that only later callbacks or host calls update: focus NONE,
     * foreground and memory pressure NotReached.
     */
    private fun installStaticUnsupportedObservations() {
        state.set(
            "sensorPrivacyCurrentState",
            VoiceAudioObservationV2.Unsupported(
                "SensorPrivacyManager.currentMicrophoneState",
                "PUBLIC_API_UNAVAILABLE",
            ),
        )
        state.set(
            "sensorPrivacyListenerRegistration",
            VoiceAudioObservationV2.Unsupported(
                "SensorPrivacyManager.microphoneListener",
                "PUBLIC_API_UNAVAILABLE",
            ),
        )
        state.set("phoneStateObservation", VoiceAudioObservationV2.Unsupported("TelephonyCallback", "CAPABILITY_DISABLED"))
        state.set(
            "audioServerLiveness",
            VoiceAudioObservationV2.Unsupported("AudioManager.audioServerState", "PUBLIC_API_UNAVAILABLE"),
        )
        state.set(
            "acousticAudibility",
            VoiceAudioObservationV2.Unsupported(
                "AndroidAcousticOutput",
                "PHYSICAL_ACOUSTIC_BOUNDARY_UNKNOWABLE",
            ),
        )
        state.set("audioFocusState", VoiceAudioObservationV2.text("NONE"))
        state.set("hostForeground", VoiceAudioObservationV2.NotReached("HOST_CALLBACK", "PREREQUISITE_FAILED"))
        state.set("memoryPressure", VoiceAudioObservationV2.NotReached("MEMORY_CALLBACK", "PREREQUISITE_FAILED"))
    }

    /**
     * Each registrar catches its own failure and records it, so one failing observer does not stop
     * the ones after it.
     */
    private fun registerObservers() {
        registerDeviceCallback()
        registerMicMuteReceiver()
        registerAppOpsMode()
        registerAppOpsActive()
        registerRecordingCallback()
        registerNetworkCallback()
        registerThermalCallback()
        registerComponentCallbacks()
    }

    /**
     * There are three outcomes: Unsupported below M, NotReached without the observer thread, or
     * REGISTERED or failed. A failure is also emitted as an observer_registration event tagged
     * AUDIO_DEVICE.
     */
    private fun registerDeviceCallback() {
        val callback = deviceCallback
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || callback == null) {
            state.set(
                "audioDeviceCallbackRegistration",
                VoiceAudioObservationV2.Unsupported("AudioManager.registerAudioDeviceCallback", "API_LEVEL"),
            )
            return
        }
        val handler = observerHandler
        if (handler == null) {
            state.set(
                "audioDeviceCallbackRegistration",
                VoiceAudioObservationV2.NotReached("OBSERVER_THREAD", "PREREQUISITE_FAILED"),
            )
            return
        }
        try {
            audioManager.registerAudioDeviceCallback(callback, handler)
            deviceCallbackRegistered = true
            state.set("audioDeviceCallbackRegistration", VoiceAudioObservationV2.text("REGISTERED"))
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("AudioManager.registerAudioDeviceCallback", error)
            state.set("audioDeviceCallbackRegistration", observation)
            state.emit("observer_registration", observation, mapOf("observer" to VoiceAudioObservationV2.text("AUDIO_DEVICE")))
        }
    }

    /**
     * The receiver is registered without a handler, so broadcasts arrive on the main thread.
     * Android 13 and later get the explicit not-exported flag; older releases use the two-argument
     * form.
     */
    private fun registerMicMuteReceiver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            state.set(
                "microphoneMuteObserverRegistration",
                VoiceAudioObservationV2.Unsupported("ACTION_MICROPHONE_MUTE_CHANGED", "API_LEVEL"),
            )
            return
        }
        try {
            val filter = IntentFilter(AudioManager.ACTION_MICROPHONE_MUTE_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(
                    micMuteReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                appContext.registerReceiver(micMuteReceiver, filter)
            }
            micMuteReceiverRegistered = true
            state.set("microphoneMuteObserverRegistration", VoiceAudioObservationV2.text("REGISTERED"))
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("Context.registerReceiver.MIC_MUTE", error)
            state.set("microphoneMuteObserverRegistration", observation)
            state.emit("observer_registration", observation, mapOf("observer" to VoiceAudioObservationV2.text("MIC_MUTE")))
        }
    }

    /**
     * No executor or handler is given, so delivery goes to the thread the platform chooses for
     * `startWatchingMode`.
     */
    private fun registerAppOpsMode() {
        val manager = appOpsManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || manager == null) {
            state.set(
                "appOpsModeObserverRegistration",
                VoiceAudioObservationV2.Unsupported("AppOpsManager.startWatchingMode", "PLATFORM_API_ABSENT"),
            )
            return
        }
        try {
            manager.startWatchingMode(
                AppOpsManager.OPSTR_RECORD_AUDIO,
                appContext.packageName,
                appOpsModeListener,
            )
            appOpsModeRegistered = true
            state.set("appOpsModeObserverRegistration", VoiceAudioObservationV2.text("REGISTERED"))
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("AppOpsManager.startWatchingMode", error)
            state.set("appOpsModeObserverRegistration", observation)
            state.emit("observer_registration", observation, mapOf("observer" to VoiceAudioObservationV2.text("APPOPS_MODE")))
        }
    }

    /**
     * Callbacks pass through `observerExecutor`. If the handler is missing, each delivery is
     * dropped and recorded as a failure instead of being run.
     */
    private fun registerAppOpsActive() {
        val manager = appOpsManager
        val listener = appOpsActiveListener
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || manager == null || listener == null) {
            state.set(
                "appOpsActiveObserverRegistration",
                VoiceAudioObservationV2.Unsupported("AppOpsManager.startWatchingActive", "PLATFORM_API_ABSENT"),
            )
            return
        }
        try {
            manager.startWatchingActive(
                arrayOf(AppOpsManager.OPSTR_RECORD_AUDIO),
                observerExecutor,
                listener,
            )
            appOpsActiveRegistered = true
            state.set("appOpsActiveObserverRegistration", VoiceAudioObservationV2.text("REGISTERED"))
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("AppOpsManager.startWatchingActive", error)
            state.set("appOpsActiveObserverRegistration", observation)
            state.emit("observer_registration", observation, mapOf("observer" to VoiceAudioObservationV2.text("APPOPS_ACTIVE")))
        }
    }

    /**
     * Same gating as the device callback, with an N minimum. Recording changes are delivered on
     * the observer thread.
     */
    private fun registerRecordingCallback() {
        val callback = recordingCallback
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || callback == null) {
            state.set(
                "audioRecordingCallbackRegistration",
                VoiceAudioObservationV2.Unsupported("AudioManager.registerAudioRecordingCallback", "API_LEVEL"),
            )
            return
        }
        val handler = observerHandler
        if (handler == null) {
            state.set(
                "audioRecordingCallbackRegistration",
                VoiceAudioObservationV2.NotReached("OBSERVER_THREAD", "PREREQUISITE_FAILED"),
            )
            return
        }
        try {
            audioManager.registerAudioRecordingCallback(callback, handler)
            recordingCallbackRegistered = true
            state.set("audioRecordingCallbackRegistration", VoiceAudioObservationV2.text("REGISTERED"))
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("AudioManager.registerAudioRecordingCallback", error)
            state.set("audioRecordingCallbackRegistration", observation)
            state.emit("observer_registration", observation, mapOf("observer" to VoiceAudioObservationV2.text("RECORDING_CONFIG")))
        }
    }

    /**
     * This follows the system default network. A handler can be passed only from O, so on N and
     * N_MR1 the overload without a handler is used.
     */
    private fun registerNetworkCallback() {
        val manager = connectivityManager
        val callback = networkCallback
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager == null || callback == null) {
            state.set(
                "networkCallbackRegistration",
                VoiceAudioObservationV2.Unsupported("ConnectivityManager.registerDefaultNetworkCallback", "PLATFORM_API_ABSENT"),
            )
            return
        }
        val handler = observerHandler
        if (handler == null) {
            state.set(
                "networkCallbackRegistration",
                VoiceAudioObservationV2.NotReached("OBSERVER_THREAD", "PREREQUISITE_FAILED"),
            )
            return
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.registerDefaultNetworkCallback(callback, handler)
            } else {
                manager.registerDefaultNetworkCallback(callback)
            }
            networkCallbackRegistered = true
            state.set("networkCallbackRegistration", VoiceAudioObservationV2.text("REGISTERED"))
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("ConnectivityManager.registerDefaultNetworkCallback", error)
            state.set("networkCallbackRegistration", observation)
            state.emit("observer_registration", observation, mapOf("observer" to VoiceAudioObservationV2.text("NETWORK")))
        }
    }

    /**
     * The thermal listener needs Q and a PowerManager, and it is delivered through
     * `observerExecutor`.
     */
    private fun registerThermalCallback() {
        val manager = powerManager
        val listener = thermalListener
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || manager == null || listener == null) {
            state.set(
                "thermalObserverRegistration",
                VoiceAudioObservationV2.Unsupported("PowerManager.addThermalStatusListener", "PLATFORM_API_ABSENT"),
            )
            return
        }
        try {
            manager.addThermalStatusListener(observerExecutor, listener)
            thermalCallbackRegistered = true
            state.set("thermalObserverRegistration", VoiceAudioObservationV2.text("REGISTERED"))
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("PowerManager.addThermalStatusListener", error)
            state.set("thermalObserverRegistration", observation)
            state.emit("observer_registration", observation, mapOf("observer" to VoiceAudioObservationV2.text("THERMAL")))
        }
    }

    /**
     * This has no version or thread gate, so it is always attempted.
     */
    private fun registerComponentCallbacks() {
        try {
            appContext.registerComponentCallbacks(componentCallbacks)
            componentCallbacksRegistered = true
            state.set("memoryObserverRegistration", VoiceAudioObservationV2.text("REGISTERED"))
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("Context.registerComponentCallbacks", error)
            state.set("memoryObserverRegistration", observation)
            state.emit("observer_registration", observation, mapOf("observer" to VoiceAudioObservationV2.text("MEMORY")))
        }
    }

    /**
     * Each query writes its own key. A throwing query is recorded by its helper, or by
     * `observeFlag` from the block it is given, without stopping the rest. Network queries here
     * pass a null event, so they change keys and the counter but emit nothing.
     */
    private fun refreshSnapshotQueries() {
        state.observeFlag("recordPermissionGranted", "Context.checkPermission.RECORD_AUDIO") {
            appContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        }
        state.observeFlag("modifyAudioSettingsGranted", "Context.checkPermission.MODIFY_AUDIO_SETTINGS") {
            appContext.checkCallingOrSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
        }
        state.set("recordAppOpMode", queryAppOpsMode())
        state.set("recordAppOpActive", queryAppOpsActive())
        state.set("microphoneMuted", queryMicrophoneMute())
        state.set("sensorPrivacyToggleSupported", querySensorPrivacyToggleSupport())
        state.observeFlag("screenInteractive", "PowerManager.isInteractive") {
            // `requireNotNull` makes a missing PowerManager an IllegalArgumentException thrown
            // inside the block handed to `observeFlag`.
            requireNotNull(powerManager) { "PowerManager unavailable" }.isInteractive
        }
        state.observeFlag("powerSaveMode", "PowerManager.isPowerSaveMode") {
            requireNotNull(powerManager) { "PowerManager unavailable" }.isPowerSaveMode
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            state.observeFlag("deviceIdleMode", "PowerManager.isDeviceIdleMode") {
                requireNotNull(powerManager) { "PowerManager unavailable" }.isDeviceIdleMode
            }
        } else {
            state.set("deviceIdleMode", VoiceAudioObservationV2.Unsupported("PowerManager.isDeviceIdleMode", "API_LEVEL"))
        }
        // `powerManager` is a read-only property, so after the null check it can be used directly
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && powerManager != null) {
            state.set(
                "thermalStatus",
                try {
                    thermalObservation(powerManager.currentThermalStatus)
                } catch (error: Throwable) {
                    VoiceAudioObservationV2.failed("PowerManager.getCurrentThermalStatus", error)
                },
            )
        } else {
            state.set("thermalStatus", VoiceAudioObservationV2.Unsupported("PowerManager.getCurrentThermalStatus", "PLATFORM_API_ABSENT"))
        }
        state.observeText("audioMode", "AudioManager.getMode") { audioModeName(audioManager.mode) }
        state.set("communicationDeviceType", queryCommunicationDevice())
        refreshDevices()
        refreshPlaybackAudibility()
        refreshRecordingConfigurations()
        refreshPlatformProperties()
        refreshNetwork(null)
        state.set(
            "bluetoothConnectPermission",
            queryBluetoothConnectPermission(),
        )
    }

    /**
     * Q and later use `unsafeCheckOpNoThrow`; earlier releases use the deprecated
     * `checkOpNoThrow`. Both check RECORD_AUDIO for this app's own uid and package, and the mode
     * is mapped by `appOpModeObservation`.
     */
    private fun queryAppOpsMode(): VoiceAudioObservationV2 {
        val manager = appOpsManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || manager == null) {
            return VoiceAudioObservationV2.Unsupported("AppOpsManager.checkOpNoThrow", "PLATFORM_API_ABSENT")
        }
        return try {
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                manager.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_RECORD_AUDIO,
                    Process.myUid(),
                    appContext.packageName,
                )
            } else {
                @Suppress("DEPRECATION")
                manager.checkOpNoThrow(
                    AppOpsManager.OPSTR_RECORD_AUDIO,
                    Process.myUid(),
                    appContext.packageName,
                )
            }
            appOpModeObservation(mode)
        } catch (error: Throwable) {
            VoiceAudioObservationV2.failed("AppOpsManager.checkOpNoThrow", error)
        }
    }

    /**
     * `isOpActive` exists only from R. It reports whether this app is currently using
     * RECORD_AUDIO.
     */
    private fun queryAppOpsActive(): VoiceAudioObservationV2 {
        val manager = appOpsManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || manager == null) {
            return VoiceAudioObservationV2.Unsupported("AppOpsManager.isOpActive", "PLATFORM_API_ABSENT")
        }
        return try {
            VoiceAudioObservationV2.flag(
                manager.isOpActive(
                    AppOpsManager.OPSTR_RECORD_AUDIO,
                    Process.myUid(),
                    appContext.packageName,
                ),
            )
        } catch (error: Throwable) {
            VoiceAudioObservationV2.failed("AppOpsManager.isOpActive", error)
        }
    }

    private fun queryMicrophoneMute(): VoiceAudioObservationV2 = try {
        VoiceAudioObservationV2.flag(audioManager.isMicrophoneMute)
    } catch (error: Throwable) {
        VoiceAudioObservationV2.failed("AudioManager.isMicrophoneMute", error)
    }

    /**
     * The `?: return` inside the try returns from the function directly. A missing manager
     * therefore becomes Unsupported rather than a failure.
     */
    private fun querySensorPrivacyToggleSupport(): VoiceAudioObservationV2 {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return VoiceAudioObservationV2.Unsupported("SensorPrivacyManager.supportsSensorToggle", "API_LEVEL")
        }
        return try {
            val manager = appContext.getSystemService(SensorPrivacyManager::class.java)
                ?: return VoiceAudioObservationV2.Unsupported(
                    "SensorPrivacyManager.supportsSensorToggle",
                    "PLATFORM_API_ABSENT",
                )
            VoiceAudioObservationV2.flag(
                manager.supportsSensorToggle(SensorPrivacyManager.Sensors.MICROPHONE),
            )
        } catch (error: Throwable) {
            VoiceAudioObservationV2.failed("SensorPrivacyManager.supportsSensorToggle", error)
        }
    }

    /**
     * A null communication device is reported as Unsupported with PLATFORM_VALUE_UNREPORTED, not
     * as a failure.
     */
    private fun queryCommunicationDevice(): VoiceAudioObservationV2 {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return VoiceAudioObservationV2.Unsupported("AudioManager.getCommunicationDevice", "API_LEVEL")
        }
        return try {
            val type = audioManager.communicationDevice?.type
                ?: return VoiceAudioObservationV2.Unsupported(
                    "AudioManager.getCommunicationDevice",
                    "PLATFORM_VALUE_UNREPORTED",
                )
            VoiceAudioObservationV2.text(deviceTypeName(type))
        } catch (error: Throwable) {
            VoiceAudioObservationV2.failed("AudioManager.getCommunicationDevice", error)
        }
    }

    /**
     * Below M all twelve keys are Unsupported. Inputs are read first: if that read throws, the
     * five input keys get the failure and the method returns, so the output keys keep their
     * earlier values. Example: inputs of a built-in mic and a USB headset give count 2,
     * usbInputPresent true and wiredInputPresent false.
     */
    private fun refreshDevices() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val unsupported = VoiceAudioObservationV2.Unsupported("AudioManager.getDevices", "API_LEVEL")
            listOf(
                "inputDeviceCount",
                "wiredInputPresent",
                "usbInputPresent",
                "bluetoothScoInputPresent",
                "bluetoothBleInputPresent",
                "outputDeviceCount",
                "speakerOutputPresent",
                "wiredOutputPresent",
                "usbOutputPresent",
                "bluetoothA2dpOutputPresent",
                "bluetoothScoOutputPresent",
                "bluetoothBleOutputPresent",
            ).forEach { state.set(it, unsupported) }
            return
        }
        val inputs = try {
            audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("AudioManager.getDevices", error)
            listOf("inputDeviceCount", "wiredInputPresent", "usbInputPresent", "bluetoothScoInputPresent", "bluetoothBleInputPresent").forEach { state.set(it, observation) }
            state.emit("observation_failed", observation, mapOf("observationKey" to VoiceAudioObservationV2.text("INPUT_DEVICES")))
            return
        }
        state.set("inputDeviceCount", VoiceAudioObservationV2.integer(inputs.size.toLong()))
        state.set("wiredInputPresent", VoiceAudioObservationV2.flag(inputs.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }))
        state.set("usbInputPresent", VoiceAudioObservationV2.flag(inputs.any { it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY }))
        state.set("bluetoothScoInputPresent", VoiceAudioObservationV2.flag(inputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }))
        // BLE types are compared only on S and later, so on older releases this flag is always
        // false.
        state.set("bluetoothBleInputPresent", VoiceAudioObservationV2.flag(inputs.any { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (it.type == AudioDeviceInfo.TYPE_BLE_HEADSET || it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER) }))
        val outputs = try {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("AudioManager.getDevices.outputs", error)
            listOf("outputDeviceCount", "speakerOutputPresent", "wiredOutputPresent", "usbOutputPresent", "bluetoothA2dpOutputPresent", "bluetoothScoOutputPresent", "bluetoothBleOutputPresent").forEach { state.set(it, observation) }
            state.emit("observation_failed", observation, mapOf("observationKey" to VoiceAudioObservationV2.text("OUTPUT_DEVICES")))
            return
        }
        state.set("outputDeviceCount", VoiceAudioObservationV2.integer(outputs.size.toLong()))
        state.set("speakerOutputPresent", VoiceAudioObservationV2.flag(outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }))
        state.set("wiredOutputPresent", VoiceAudioObservationV2.flag(outputs.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }))
        state.set("usbOutputPresent", VoiceAudioObservationV2.flag(outputs.any { it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY }))
        state.set("bluetoothA2dpOutputPresent", VoiceAudioObservationV2.flag(outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }))
        state.set("bluetoothScoOutputPresent", VoiceAudioObservationV2.flag(outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }))
        // Outputs also count BLE broadcast as BLE output. Like the input check, it is compared
        // only on S and later.
        state.set("bluetoothBleOutputPresent", VoiceAudioObservationV2.flag(outputs.any { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (it.type == AudioDeviceInfo.TYPE_BLE_HEADSET || it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER || it.type == AudioDeviceInfo.TYPE_BLE_BROADCAST) }))
    }

    private fun refreshPlaybackAudibility() {
        try {
            // Any exception in this block replaces all four keys with the same failure, even keys
            // already written in this call.
            state.set("musicStreamVolume", VoiceAudioObservationV2.integer(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toLong()))
            state.set("musicStreamMaxVolume", VoiceAudioObservationV2.integer(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toLong()))
            // Below M, mute is inferred from the volume. Example: volume 0 counts as muted and
            // volume 3 does not.
            val muted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
            } else {
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0
            }
            state.set("musicStreamMuted", VoiceAudioObservationV2.flag(muted))
            state.set(
                "ringerMode",
                VoiceAudioObservationV2.text(
                    when (audioManager.ringerMode) {
                        AudioManager.RINGER_MODE_SILENT -> "SILENT"
                        AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"
                        AudioManager.RINGER_MODE_NORMAL -> "NORMAL"
                        else -> "UNKNOWN"
                    },
                ),
            )
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("AudioManager.playbackAudibility", error)
            listOf("musicStreamVolume", "musicStreamMaxVolume", "musicStreamMuted", "ringerMode").forEach { state.set(it, observation) }
            state.emit("observation_failed", observation, mapOf("observationKey" to VoiceAudioObservationV2.text("PLAYBACK_AUDIBILITY")))
        }
    }

    /**
     * Below N the key is Unsupported; otherwise it holds the same summary format the recording
     * callback writes.
     */
    private fun refreshRecordingConfigurations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            state.set("activeRecordingConfigurations", VoiceAudioObservationV2.Unsupported("AudioManager.getActiveRecordingConfigurations", "API_LEVEL"))
            return
        }
        state.set(
            "activeRecordingConfigurations",
            try {
                summarizeRecordingConfigurations(audioManager.activeRecordingConfigurations)
            } catch (error: Throwable) {
                VoiceAudioObservationV2.failed("AudioManager.getActiveRecordingConfigurations", error)
            },
        )
    }

    /**
     * At most the first 16 configurations are summarised. Each field is de-duplicated, sorted and
     * joined with dots; an empty field prints NONE, and Q-only fields print UNSUPPORTED on older
     * releases. Example on Q: sources [1, 6, 1], one built-in mic and effects NS and AEC give
     * "COUNT_3:SOURCES_1.6:DEVICES_BUILTIN_MIC:EFFECTS_AEC.NS:SILENCED_0". The whole string is cut
     * to 256 characters.
     */
    private fun summarizeRecordingConfigurations(
        configs: List<AudioRecordingConfiguration>,
    ): VoiceAudioObservationV2 {
        val normalized = configs.take(16)
        val sources = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Audio sources are integers, so they sort numerically, while device and effect names
            // sort as strings.
            normalized.map { it.audioSource }.distinct().sorted().joinToString(".")
        } else {
            "UNSUPPORTED"
        }
        val devices = normalized.mapNotNull { it.audioDevice?.type }
            .map(::deviceTypeName)
            .distinct()
            .sorted()
            .joinToString(".")
        val effects = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            normalized.flatMap { it.effects + it.clientEffects }
                .map { effectTypeName(it.type) }
                .distinct()
                .sorted()
                .joinToString(".")
        } else {
            "UNSUPPORTED"
        }
        // -1 marks a release where silencing cannot be read, and it prints as
        // SILENCED_UNSUPPORTED.
        val silenced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            normalized.count { it.isClientSilenced }
        } else {
            -1
        }
        val value = buildString {
            append("COUNT_")
            append(normalized.size)
            append(":SOURCES_")
            append(sources.ifEmpty { "NONE" })
            append(":DEVICES_")
            append(devices.ifEmpty { "NONE" })
            append(":EFFECTS_")
            append(effects.ifEmpty { "NONE" })
            append(":")
            append(if (silenced < 0) "SILENCED_UNSUPPORTED" else "SILENCED_$silenced")
        }.take(256)
        return VoiceAudioObservationV2.text(value)
    }

    /**
     * The first two properties must parse as positive integers; the third is read as a true/false
     * string.
     */
    private fun refreshPlatformProperties() {
        observeAudioProperty("nativeOutputSampleRate", AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, requirePositiveInteger = true)
        observeAudioProperty("outputFramesPerBuffer", AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, requirePositiveInteger = true)
        observeAudioProperty("unprocessedSourceSupported", AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED, requirePositiveInteger = false)
    }

    /**
     * A null, unparseable or non-positive value is treated as unreported, not as an error.
     * Examples: "48000" becomes integer 48000, "0" becomes Unsupported, "TRUE" becomes flag true
     * and "yes" becomes Unsupported. Only a thrown exception records a failure.
     */
    private fun observeAudioProperty(
        key: String,
        property: String,
        requirePositiveInteger: Boolean,
    ) {
        val observation = try {
            val raw = audioManager.getProperty(property)
            when {
                raw == null -> VoiceAudioObservationV2.Unsupported("AudioManager.getProperty", "PLATFORM_VALUE_UNREPORTED")
                requirePositiveInteger -> {
                    val value = raw.toLongOrNull()
                    if (value == null) {
                        VoiceAudioObservationV2.Unsupported("AudioManager.getProperty", "PLATFORM_VALUE_UNREPORTED")
                    } else if (value <= 0L) {
                        VoiceAudioObservationV2.Unsupported("AudioManager.getProperty", "PLATFORM_VALUE_UNREPORTED")
                    } else {
                        VoiceAudioObservationV2.integer(value)
                    }
                }
                else -> when (raw.lowercase()) {
                    "true" -> VoiceAudioObservationV2.flag(true)
                    "false" -> VoiceAudioObservationV2.flag(false)
                    else -> VoiceAudioObservationV2.Unsupported("AudioManager.getProperty", "PLATFORM_VALUE_UNREPORTED")
                }
            }
        } catch (error: Throwable) {
            VoiceAudioObservationV2.failed("AudioManager.getProperty", error)
        }
        state.set(key, observation)
    }

    /**
     * Below M, or without a ConnectivityManager, the five keys are set to Unsupported and no
     * counter or event is produced. With no active network, validated and captive are false and
     * transport is NONE. With a network but no capabilities, those three keys are Unsupported.
     * Metered is queried in every branch.
     */
    private fun refreshNetwork(event: String?, capabilitiesOverride: NetworkCapabilities? = null) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || connectivityManager == null) {
            listOf("networkConnected", "networkValidated", "networkMetered", "networkCaptive", "networkTransport").forEach {
                state.set(it, VoiceAudioObservationV2.Unsupported("ConnectivityManager.NetworkCallback", "PLATFORM_API_ABSENT"))
            }
            return
        }
        try {
            val network = connectivityManager.activeNetwork
            val capabilities = capabilitiesOverride ?: network?.let(connectivityManager::getNetworkCapabilities)
            val connected = network != null
            state.set("networkConnected", VoiceAudioObservationV2.flag(connected))
            if (!connected) {
                state.set("networkValidated", VoiceAudioObservationV2.flag(false))
                state.set("networkCaptive", VoiceAudioObservationV2.flag(false))
                state.set("networkMetered", VoiceAudioObservationV2.flag(connectivityManager.isActiveNetworkMetered))
                state.set("networkTransport", VoiceAudioObservationV2.text("NONE"))
            } else if (capabilities == null) {
                listOf("networkValidated", "networkCaptive", "networkTransport").forEach {
                    state.set(it, VoiceAudioObservationV2.Unsupported("ConnectivityManager.getNetworkCapabilities", "PLATFORM_VALUE_UNREPORTED"))
                }
                state.set("networkMetered", VoiceAudioObservationV2.flag(connectivityManager.isActiveNetworkMetered))
            } else {
                state.set("networkValidated", VoiceAudioObservationV2.flag(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)))
                state.set("networkCaptive", VoiceAudioObservationV2.flag(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)))
                state.set("networkMetered", VoiceAudioObservationV2.flag(connectivityManager.isActiveNetworkMetered))
                state.set("networkTransport", VoiceAudioObservationV2.text(networkTransport(capabilities)))
            }
            // The counter is raised under the lock on every successful refresh, whether it came
            // from a callback or a snapshot query. A failed refresh does not raise it.
            val sequence = synchronized(lock) { ++networkCallbackSequence }
            state.set("networkCallbackSequence", VoiceAudioObservationV2.integer(sequence))
            if (event != null) {
                // The event carries the networkConnected value just written, read back from a
                // fresh snapshot.
                state.emit(event, state.snapshot().observation("networkConnected"))
            }
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed("ConnectivityManager.query", error)
            // Any query failure marks all five keys with the same failure and emits
            // observation_failed tagged NETWORK.
            listOf("networkConnected", "networkValidated", "networkMetered", "networkCaptive", "networkTransport").forEach { state.set(it, observation) }
            state.emit("observation_failed", observation, mapOf("observationKey" to VoiceAudioObservationV2.text("NETWORK")))
        }
    }

    /**
     * The BLUETOOTH_CONNECT permission exists only from S, so earlier releases report Unsupported.
     */
    private fun queryBluetoothConnectPermission(): VoiceAudioObservationV2 {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return VoiceAudioObservationV2.Unsupported("BLUETOOTH_CONNECT", "API_LEVEL")
        }
        return try {
            VoiceAudioObservationV2.flag(
                appContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED,
            )
        } catch (error: Throwable) {
            VoiceAudioObservationV2.failed("Context.checkPermission.BLUETOOTH_CONNECT", error)
        }
    }

    /**
     * Runs on the observer thread. The counter rises once per callback, not once per device. At
     * most 16 per-device events are emitted, and then all device keys are recomputed from the
     * platform's current list rather than from the callback's array.
     */
    private fun emitDevices(event: String, devices: Array<out AudioDeviceInfo>) {
        deviceCallbackSequence += 1L
        state.set("audioDeviceCallbackSequence", VoiceAudioObservationV2.integer(deviceCallbackSequence))
        devices.take(16).forEach { device ->
            state.emit(
                event,
                VoiceAudioObservationV2.text(deviceTypeName(device.type)),
                mapOf(
                    "deviceIsSource" to VoiceAudioObservationV2.flag(device.isSource),
                    "deviceIsSink" to VoiceAudioObservationV2.flag(device.isSink),
                ),
            )
        }
        refreshDevices()
    }

    private fun unregisterDeviceCallback() {
        // The flag is read when `unregister()` is called, and the block resets it only after the
        // platform call returns.
        unregister(deviceCallbackRegistered, "audioDeviceCallbackUnregister", "AudioManager.unregisterAudioDeviceCallback") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deviceCallback != null) {
                audioManager.unregisterAudioDeviceCallback(deviceCallback)
            }
            deviceCallbackRegistered = false
        }
    }

    private fun unregisterMicMuteReceiver() {
        unregister(micMuteReceiverRegistered, "microphoneMuteObserverUnregister", "Context.unregisterReceiver.MIC_MUTE") {
            appContext.unregisterReceiver(micMuteReceiver)
            micMuteReceiverRegistered = false
        }
    }

    private fun unregisterAppOpsMode() {
        unregister(appOpsModeRegistered, "appOpsModeObserverUnregister", "AppOpsManager.stopWatchingMode") {
            // `appOpsModeRegistered` can be true only if `appOpsManager` was non-null at
            // registration, so the `!!` assertion holds here.
            appOpsManager!!.stopWatchingMode(appOpsModeListener)
            appOpsModeRegistered = false
        }
    }

    private fun unregisterAppOpsActive() {
        unregister(appOpsActiveRegistered, "appOpsActiveObserverUnregister", "AppOpsManager.stopWatchingActive") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Registration needed R, a manager and a listener, so when the flag is true both
                // `!!` values exist.
                appOpsManager!!.stopWatchingActive(appOpsActiveListener!!)
            }
            appOpsActiveRegistered = false
        }
    }

    private fun unregisterRecordingCallback() {
        unregister(recordingCallbackRegistered, "audioRecordingCallbackUnregister", "AudioManager.unregisterAudioRecordingCallback") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The flag can be true only on N or later, where `recordingCallback` was built.
                audioManager.unregisterAudioRecordingCallback(recordingCallback!!)
            }
            recordingCallbackRegistered = false
        }
    }

    private fun unregisterNetworkCallback() {
        unregister(networkCallbackRegistered, "networkCallbackUnregister", "ConnectivityManager.unregisterNetworkCallback") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Registration required a ConnectivityManager and the callback, so both are
                // present whenever the flag is true.
                connectivityManager!!.unregisterNetworkCallback(networkCallback!!)
            }
            networkCallbackRegistered = false
        }
    }

    private fun unregisterThermalCallback() {
        unregister(thermalCallbackRegistered, "thermalObserverUnregister", "PowerManager.removeThermalStatusListener") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Registration required Q, a PowerManager and the listener, so the assertions hold
                // whenever the flag is true.
                powerManager!!.removeThermalStatusListener(thermalListener!!)
            }
            thermalCallbackRegistered = false
        }
    }

    private fun unregisterComponentCallbacks() {
        unregister(componentCallbacksRegistered, "memoryObserverUnregister", "Context.unregisterComponentCallbacks") {
            appContext.unregisterComponentCallbacks(componentCallbacks)
            componentCallbacksRegistered = false
        }
    }

    /**
     * There are three outcomes for each observer key: NotReached when it never registered,
     * UNREGISTERED on success, or the failure. A failure also emits observer_unregister tagged
     * with the upper-cased key, for example NETWORKCALLBACKUNREGISTER. The flag stays true after a
     * failure, because the reset inside `action` is never reached.
     */
    private fun unregister(
        registered: Boolean,
        key: String,
        api: String,
        action: () -> Unit,
    ) {
        if (!registered) {
            state.set(key, VoiceAudioObservationV2.NotReached("OBSERVER_REGISTRATION", "PREREQUISITE_FAILED"))
            return
        }
        try {
            action()
            state.set(key, VoiceAudioObservationV2.text("UNREGISTERED"))
        } catch (error: Throwable) {
            val observation = VoiceAudioObservationV2.failed(api, error)
            state.set(key, observation)
            state.emit("observer_unregister", observation, mapOf("observer" to VoiceAudioObservationV2.text(key.uppercase())))
        }
    }

    /**
     * Each known status maps to its name. Any other value is recorded as unreported rather than
     * guessed.
     */
    private fun thermalObservation(status: Int): VoiceAudioObservationV2 = when (status) {
        PowerManager.THERMAL_STATUS_NONE -> VoiceAudioObservationV2.text("NONE")
        PowerManager.THERMAL_STATUS_LIGHT -> VoiceAudioObservationV2.text("LIGHT")
        PowerManager.THERMAL_STATUS_MODERATE -> VoiceAudioObservationV2.text("MODERATE")
        PowerManager.THERMAL_STATUS_SEVERE -> VoiceAudioObservationV2.text("SEVERE")
        PowerManager.THERMAL_STATUS_CRITICAL -> VoiceAudioObservationV2.text("CRITICAL")
        PowerManager.THERMAL_STATUS_EMERGENCY -> VoiceAudioObservationV2.text("EMERGENCY")
        PowerManager.THERMAL_STATUS_SHUTDOWN -> VoiceAudioObservationV2.text("SHUTDOWN")
        else -> VoiceAudioObservationV2.Unsupported("PowerManager.getCurrentThermalStatus", "PLATFORM_VALUE_UNREPORTED")
    }

    /**
     * The first matching transport wins, in the order listed. Example: a VPN running over Wi-Fi
     * reports WIFI, because Wi-Fi is checked before VPN.
     */
    private fun networkTransport(capabilities: NetworkCapabilities): String = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "BLUETOOTH"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "OTHER"
    }

    /**
     * Levels must match a listed constant exactly; any level in between maps to OTHER.
     */
    private fun trimMemoryToken(level: Int): String = when (level) {
        ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
        ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
        ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "MODERATE"
        ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "COMPLETE"
        else -> "OTHER"
    }

    companion object {
        /**
         * Maps the mode returned by the op check. An unlisted mode becomes Unsupported rather than
         * failing.
         */
        private fun appOpModeObservation(mode: Int): VoiceAudioObservationV2 = when (mode) {
            AppOpsManager.MODE_ALLOWED -> VoiceAudioObservationV2.text("ALLOWED")
            AppOpsManager.MODE_IGNORED -> VoiceAudioObservationV2.text("IGNORED")
            AppOpsManager.MODE_ERRORED -> VoiceAudioObservationV2.text("ERRORED")
            AppOpsManager.MODE_DEFAULT -> VoiceAudioObservationV2.text("DEFAULT")
            AppOpsManager.MODE_FOREGROUND -> VoiceAudioObservationV2.text("FOREGROUND")
            else -> VoiceAudioObservationV2.Unsupported("AppOpsManager.checkOpNoThrow", "PLATFORM_VALUE_UNREPORTED")
        }

        /**
         * This is the only function in the companion that is public. It is shared by the device
         * events, the device summaries and the communication-device query. The BLE constants are
         * compared only on the releases that define them; every other type becomes OTHER.
         */
        fun deviceTypeName(type: Int): String = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "BUILTIN_EARPIECE"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BUILTIN_SPEAKER"
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN_MIC"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "LINE_ANALOG"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "LINE_DIGITAL"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB_ACCESSORY"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
            AudioDeviceInfo.TYPE_FM -> "FM"
            AudioDeviceInfo.TYPE_AUX_LINE -> "AUX_LINE"
            AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
            AudioDeviceInfo.TYPE_HEARING_AID -> "HEARING_AID"
            else -> when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE_HEADSET"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLE_SPEAKER"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && type == AudioDeviceInfo.TYPE_BLE_BROADCAST -> "BLE_BROADCAST"
                else -> "OTHER"
            }
        }

        /**
         * Only four modes are named; any other value, including newer call-screening modes,
         * becomes OTHER.
         */
        private fun audioModeName(mode: Int): String = when (mode) {
            AudioManager.MODE_NORMAL -> "NORMAL"
            AudioManager.MODE_RINGTONE -> "RINGTONE"
            AudioManager.MODE_IN_CALL -> "IN_CALL"
            AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
            else -> "OTHER"
        }

        /**
         * Effect types are compared by UUID equality. Only echo cancellation, noise suppression
         * and gain control are named; all others collapse to OTHER.
         */
        private fun effectTypeName(type: UUID): String = when (type) {
            AudioEffect.EFFECT_TYPE_AEC -> "AEC"
            AudioEffect.EFFECT_TYPE_NS -> "NS"
            AudioEffect.EFFECT_TYPE_AGC -> "AGC"
            else -> "OTHER"
        }

        /**
         * Names both gains and losses, so the audioFocusState key can show either. Values not
         * listed become OTHER.
         */
        private fun focusChangeName(change: Int): String = when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> "GAIN"
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> "GAIN_TRANSIENT"
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> "GAIN_TRANSIENT_MAY_DUCK"
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> "GAIN_TRANSIENT_EXCLUSIVE"
            AudioManager.AUDIOFOCUS_LOSS -> "LOSS"
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "LOSS_TRANSIENT"
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "LOSS_TRANSIENT_CAN_DUCK"
            else -> "OTHER"
        }
    }
}
