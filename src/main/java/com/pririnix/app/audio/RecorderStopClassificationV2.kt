/*
 * Enumerates the four values held by RecorderStopManifestV2's classification field.
 */
package com.pririnix.app.audio

enum class RecorderStopClassificationV2 { SPEECH, SILENCE, NOISE, UNKNOWN }
