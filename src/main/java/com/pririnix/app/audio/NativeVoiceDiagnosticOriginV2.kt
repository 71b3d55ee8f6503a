/*
 * Two-value enum naming the side that produced an event.
 */
package com.pririnix.app.audio

enum class NativeVoiceDiagnosticOriginV2 { ANDROID_NATIVE, ANDROID_JS }
