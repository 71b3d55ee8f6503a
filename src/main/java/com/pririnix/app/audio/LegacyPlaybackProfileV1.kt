/*
 * Defines playback presets, each combining an audio-focus flag, a buffer multiplier, a minimum
 * buffer size in bytes, an AudioAttributes usage constant, an optional forced output route and a
 * sample-rate fallback flag. The names follow the values: LOW_LATENCY entries use multiplier 2 and
 * 8_192 bytes, RESILIENT ones use 8 and 64_000 with fallback on, and the rest use 4 and 32_000.
 * parse turns a case-insensitive name into a preset, or into null.
 */
package com.pririnix.app.audio

import android.media.AudioAttributes

/**
 * Entries that omit the last two arguments get SYSTEM_DEFAULT as the route and no sample-rate
 * fallback.
 */
enum class LegacyPlaybackProfileV1(
    val focusEnabled: Boolean,
    val bufferMultiplier: Int,
    val minimumBufferBytes: Int,
    val usage: Int,
    val forcedOutputRoute: LegacyPlaybackRouteProfileV1 = LegacyPlaybackRouteProfileV1.SYSTEM_DEFAULT,
    val allowSampleRateFallback: Boolean = false
) {
    /**
     * The only preset with focus disabled; every other entry passes true.
     */
    PLATFORM_NO_FOCUS(false, 4, 32_000, AudioAttributes.USAGE_MEDIA),
    // Focus on, no route forcing.
    BALANCED_FOCUS(true, 4, 32_000, AudioAttributes.USAGE_MEDIA),
    // Smaller buffer.
    LOW_LATENCY_FOCUS(true, 2, 8_192, AudioAttributes.USAGE_MEDIA),
    // Larger buffer plus sample-rate fallback.
    RESILIENT_FOCUS(true, 8, 64_000, AudioAttributes.USAGE_MEDIA, allowSampleRateFallback = true),
    // Same buffer and fallback, accessibility usage.
    RESILIENT_ACCESSIBILITY_FOCUS(true, 8, 64_000, AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY,
        allowSampleRateFallback = true),
    /**
     * Resilient buffers and fallback with voice-communication usage and no forced route.
     */
    RESILIENT_COMMUNICATION_FOCUS(true, 8, 64_000, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        allowSampleRateFallback = true),
    // Baseline buffers with a different usage and no sample-rate fallback.
    ACCESSIBILITY_FOCUS(true, 4, 32_000, AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY),
    COMMUNICATION_FOCUS(true, 4, 32_000, AudioAttributes.USAGE_VOICE_COMMUNICATION),
    /**
     * Forced-route presets use voice-communication usage; the route is the fifth argument, passed
     * positionally.
     */
    FORCE_SPEAKER_FOCUS(true, 4, 32_000, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.BUILTIN_SPEAKER),
    FORCE_EARPIECE_FOCUS(true, 4, 32_000, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.BUILTIN_EARPIECE),
    FORCE_WIRED_OR_USB_FOCUS(true, 4, 32_000, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.WIRED_OR_USB),
    FORCE_BLUETOOTH_FOCUS(true, 4, 32_000, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.BLUETOOTH),
    /**
     * The same four routes with low-latency buffers.
     */
    LOW_LATENCY_FORCE_SPEAKER_FOCUS(true, 2, 8_192, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.BUILTIN_SPEAKER),
    LOW_LATENCY_FORCE_EARPIECE_FOCUS(true, 2, 8_192, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.BUILTIN_EARPIECE),
    LOW_LATENCY_FORCE_WIRED_OR_USB_FOCUS(true, 2, 8_192, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.WIRED_OR_USB),
    LOW_LATENCY_FORCE_BLUETOOTH_FOCUS(true, 2, 8_192, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.BLUETOOTH),
    /**
     * The same four routes with resilient buffers, passing fallback by name after the route.
     */
    RESILIENT_FORCE_SPEAKER_FOCUS(true, 8, 64_000, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.BUILTIN_SPEAKER, allowSampleRateFallback = true),
    RESILIENT_FORCE_EARPIECE_FOCUS(true, 8, 64_000, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.BUILTIN_EARPIECE, allowSampleRateFallback = true),
    RESILIENT_FORCE_WIRED_OR_USB_FOCUS(true, 8, 64_000, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.WIRED_OR_USB, allowSampleRateFallback = true),
    RESILIENT_FORCE_BLUETOOTH_FOCUS(true, 8, 64_000, AudioAttributes.USAGE_VOICE_COMMUNICATION,
        LegacyPlaybackRouteProfileV1.BLUETOOTH, allowSampleRateFallback = true);

    /**
     * True only for FORCE_SPEAKER_FOCUS, LOW_LATENCY_FORCE_SPEAKER_FOCUS and
     * RESILIENT_FORCE_SPEAKER_FOCUS; earpiece, wired and Bluetooth routes yield false.
     */
    val forceBuiltInSpeaker: Boolean
        get() = forcedOutputRoute == LegacyPlaybackRouteProfileV1.BUILTIN_SPEAKER

    companion object {
        fun parse(value: String?): LegacyPlaybackProfileV1? = entries.firstOrNull {
            it.name.equals(value, ignoreCase = true)
        }
    }
}
