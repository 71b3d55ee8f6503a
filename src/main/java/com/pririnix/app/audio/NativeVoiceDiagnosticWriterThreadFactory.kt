/*
 * Creates writer threads with one fixed name, marked as daemons so that they do not keep the JVM
 * alive.
 */
package com.pririnix.app.audio

internal object NativeVoiceDiagnosticWriterThreadFactory : (Runnable) -> Thread {
    override fun invoke(runnable: Runnable): Thread = Thread(runnable, "pririnix-native-voice-diagnostic-writer-v2")
        .apply { isDaemon = true }
}
