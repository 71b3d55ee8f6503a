/*
 * Enumerates the three diagnostic scope kinds: app, session and turn.
 */
package com.pririnix.app.audio

enum class NativeVoiceDiagnosticScopeKindV2 {
    APP,
    SESSION,
    TURN
}
