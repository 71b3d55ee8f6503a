package com.pririnix.app.audio

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The React Native module that is the hub of the audio package: Recorder V2 capture, the native
 * voice diagnostics outbox and turn transaction registry, response playback V2, and legacy V1
 * capture and playback.
 */
class AudioStreamModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    override fun getName(): String = "AudioStream"

    // Shared by all parts: each part adds its own lines here.
    override fun getConstants(): Map<String, Any> {
        val constants = HashMap<String, Any>()
        return constants
    }

    override fun initialize() {
        reactContext.addLifecycleEventListener(this)
    }

    override fun invalidate() {
        reactContext.removeLifecycleEventListener(this)
    }

    // region Part 1: Recorder V2 (issue 6)
    // endregion Part 1

    // region Part 2: native voice diagnostics and the turn transaction registry (issue 7)
    // endregion Part 2

    // region Part 3: response playback V2 (issue 8)
    // endregion Part 3

    // region Part 4: legacy V1 capture and playback, push-to-talk, environment, host lifecycle (issue 9)
    override fun onHostResume() {
    }

    override fun onHostPause() {
    }

    override fun onHostDestroy() {
    }
    // endregion Part 4
}
