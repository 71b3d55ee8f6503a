package com.pririnix.app.audio

import android.content.Context

/**
 * The one diagnostics outbox, TurnTxn registry and release-proof authenticator of this process.
 * Outbox and registry keep their state in memory and replace their whole file on every commit, so
 * a second instance over the same file would overwrite the first; every AudioStreamModule instance
 * shares these. Each is built on first use, from what is on disk. They belong to one application:
 * another application context (a new process) starts over.
 */
internal object NativeVoiceProcessStateV2 {
    /**
     * Compared by reference in bind(); a different application context resets all state below.
     */
    private var application: Context? = null
    private var authenticator: RecorderReleaseProofAuthenticatorV2? = null
    private var registry: TurnTxnRegistryV2? = null
    private var outbox: Result<NativeVoiceDiagnosticsOutboxV2>? = null
    private var writer: NativeVoiceDiagnosticWriterV2? = null

    @Synchronized
    fun authenticator(context: Context): RecorderReleaseProofAuthenticatorV2 =
        bind(context).authenticator ?: RecorderReleaseProofAuthenticatorFactoryV2.create().also { authenticator = it }

    @Synchronized
    fun registry(context: Context): TurnTxnRegistryV2 =
        bind(context).registry ?: TurnTxnRegistryFactoryV2.create(context.applicationContext).also { registry = it }

    /**
     * Null when the outbox could not be built; that failure is kept, so it is not retried on
     * every diagnostic.
     */
    @Synchronized
    fun outbox(context: Context): NativeVoiceDiagnosticsOutboxV2? =
        (bind(context).outbox ?: runCatching {
            NativeVoiceDiagnosticsOutboxFactoryV2.create(
                context.applicationContext,
                NativeVoiceDiagnosticBuildV2.fromBuildResource(),
            )
        }.also { outbox = it }).getOrNull()

    @Synchronized
    fun writer(context: Context): NativeVoiceDiagnosticWriterV2? =
        bind(context).writer ?: outbox(context)?.let { NativeVoiceDiagnosticWriterV2(it) }.also { writer = it }

    @Synchronized
    fun writerIfStarted(): NativeVoiceDiagnosticWriterV2? = writer

    /**
     * Drains the writer and lets the next use start a new one over the same outbox, as after a
     * module reload.
     */
    @Synchronized
    fun closeWriter(timeoutMs: Long): Boolean {
        val current = writer ?: return true
        // Cleared before draining. The drain runs while this object's monitor is held, so every
        // other accessor here waits up to timeoutMs.
        writer = null
        return current.closeAndDrain(timeoutMs)
    }

    /**
     * The process ends: the writer is drained and everything is dropped, so the next use reads
     * what was committed to disk, as a new process would.
     */
    @Synchronized
    fun endProcess(timeoutMs: Long) {
        closeWriter(timeoutMs)
        outbox = null
        registry = null
        authenticator = null
        application = null
    }

    private fun bind(context: Context): NativeVoiceProcessStateV2 {
        val current = context.applicationContext
        // A new application context ends the old state with a 100 ms drain before the new context
        // is bound.
        if (application !== current) {
            endProcess(100L)
            application = current
        }
        return this
    }
}
