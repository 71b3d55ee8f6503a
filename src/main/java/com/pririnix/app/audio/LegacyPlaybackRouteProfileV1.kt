/*
 * Output route targets for playback presets, whose route defaults to SYSTEM_DEFAULT.
 */
package com.pririnix.app.audio

enum class LegacyPlaybackRouteProfileV1 {
    SYSTEM_DEFAULT,
    BUILTIN_SPEAKER,
    BUILTIN_EARPIECE,
    WIRED_OR_USB,
    BLUETOOTH
}
