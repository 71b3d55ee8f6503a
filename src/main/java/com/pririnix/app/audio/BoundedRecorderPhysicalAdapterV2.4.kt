package com.pririnix.app.audio

/** Physical recorder adapter that owns one recorder resource and at most one reader thread. */
class BoundedRecorderPhysicalAdapterV2(
    private val format: RecorderAudioFormatV2,
    private val callbacks: RecorderPhysicalAdapterCallbacksV2,
    private val clock: RecorderWallClockV2,
    private val readChunkMs: Int
) : RecorderPhysicalEffectAdapterV2 {
    private val physicalLock = Any()
    private var resource: Resource? = null
    private var reader: Reader? = null

    private enum class PhysicalStartOutcome {
        STARTED,
        FAILED
    }

    private fun startReader(
        lease: RecorderReaderLeaseV2,
        permit: RecorderEffectPermitV2,
        deadlineAtMs: Long
    ): RecorderEffectRunResultV2 {
        // Ownership is checked under the lock. A reader is only created when this adapter still
        // holds the leased recorder and no reader exists, which keeps it to one reader per
        // resource.
        val owner = synchronized(physicalLock) {
            resource?.takeIf { it.recorderId == lease.recorderId && reader == null }
        } ?: return RecorderEffectRunResultV2.failed("reader does not own recorder")
        val worker = Reader(lease, owner, clock.nowMs())
        // The permit is committed only after ownership is confirmed and before the device is
        // touched. A revoked permit therefore never starts recording.
        if (!permit.tryCommit()) return RecorderEffectRunResultV2.failed("reader permit revoked")
        callbacks.diagnostic(
            "native_capture_command",
            mapOf(
                "command" to NativeVoiceDiagnosticValueV2.Text("START_READER"),
                "recorderId" to NativeVoiceDiagnosticValueV2.Integer(owner.recorderId),
                "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(lease.readGeneration)
            )
        )
        owner.startControl.request(owner.device)
        val outcome = owner.startControl.await(
            maxOf(0L, deadlineAtMs - clock.nowMs())
        )
        if (outcome == null) {
            callbacks.diagnostic(
                "native_capture_open_attempt",
                mapOf(
                    "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(owner.sourcePlanIndex),
                    "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(owner.sourceAttemptOrdinal),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(owner.sourcePlanEntry.source),
                    "result" to NativeVoiceDiagnosticValueV2.Text("START_TIMEOUT")
                )
            )
            callbacks.dispatch(RecorderCommandV2.ReaderFailed(lease, "startRecording exceeded bounded deadline"))
            // A timeout still returns STARTED because the failure is reported asynchronously
            // through ReaderFailed, not through the run result.
            return RecorderEffectRunResultV2.STARTED
        }
        if (outcome == PhysicalStartOutcome.FAILED) {
            callbacks.diagnostic(
                "native_capture_open_attempt",
                mapOf(
                    "sourcePlanIndex" to NativeVoiceDiagnosticValueV2.Integer(owner.sourcePlanIndex),
                    "sourceAttemptOrdinal" to NativeVoiceDiagnosticValueV2.Integer(owner.sourceAttemptOrdinal),
                    "requestedSource" to NativeVoiceDiagnosticValueV2.Integer(owner.sourcePlanEntry.source),
                    "result" to NativeVoiceDiagnosticValueV2.Text("START_FAILED")
                )
            )
            callbacks.dispatch(RecorderCommandV2.ReaderFailed(lease, owner.startControl.errorMessage))
            // A failed start is likewise reported through ReaderFailed, with the control's error
            // message.
            return RecorderEffectRunResultV2.STARTED
        }
        synchronized(physicalLock) {
            // The lock was released while the device started, so ownership is checked again before
            // the worker is published.
            check(resource === owner && reader == null) { "reader ownership changed during start" }
            reader = worker
        }
        owner.telemetry.readerStarted(clock.nowMs())
        callbacks.dispatch(RecorderCommandV2.ReaderStarted(lease))
        callbacks.diagnostic(
            "native_capture_command",
            mapOf(
                "command" to NativeVoiceDiagnosticValueV2.Text("READER_STARTED"),
                "recorderId" to NativeVoiceDiagnosticValueV2.Integer(owner.recorderId),
                "readGeneration" to NativeVoiceDiagnosticValueV2.Integer(lease.readGeneration),
                "recordingState" to NativeVoiceDiagnosticValueV2.Integer(owner.device.recordingState)
            )
        )
        // This is the byte count for one read chunk. For example, 16000 Hz × 1 channel × 2 bytes ×
        // 20 ms / 1000 gives 640 bytes. The multiplication happens before the division so
        // sub-second chunks don't truncate to zero.
        val chunkBytes = format.sampleRateHz * format.channelCount * format.frameBytes * readChunkMs / 1_000
        val thread = Thread({ readLoop(worker, chunkBytes) }, "pririnix-recorder-v2-${lease.readGeneration}")
        worker.thread = thread
        thread.start()
        startRecoveryWatchdog(worker, chunkBytes)
        return RecorderEffectRunResultV2.STARTED
    }

    private fun readLoop(worker: Reader, chunkBytes: Int) {
        val owner = worker.resource
        val device = owner.device
        var terminalError: String? = null
        try {
        while (!worker.revoked.get()) {
            val frame = owner.processing.acquireFrame()
            if (frame == null) {
                owner.processing.recordFramePoolStarvation()
                owner.telemetry.pcmWorkerRejectedBeforeRead(chunkBytes)
                terminalError = "native PCM frame pool saturated"
                // Marking the worker revoked makes every other check of this flag treat the reader
                // as stopped.
                worker.revoked.set(true)
                break
            }
            val readStartedAtMs = clock.nowMs()
            val read = try {
                device.read(frame, 0, frame.size)
            } catch (error: Throwable) {
                // The frame goes back to the pool before rethrowing, so a throwing read doesn't
                // leak a pooled buffer.
                owner.processing.releaseUnsubmittedFrame(frame)
                throw error
            }
            val readFinishedAtMs = clock.nowMs()
            if (read > 0) {
                // The timestamp is recorded for any positive read, even one rejected just below.
                worker.lastPositiveReadAtMs.set(readFinishedAtMs)
                // A read must fit in the buffer and cover whole frames. A partial frame would
                // misalign every sample after it.
                if (read > frame.size || read % format.frameBytes != 0) {
                    owner.processing.releaseUnsubmittedFrame(frame)
                    owner.telemetry.readError(-10001)
                    terminalError = "AudioRecord.read returned invalid PCM alignment"
                    break
                }
                val telemetryToken = owner.telemetry.pcmReadProduced(read)
                val submitted = owner.processing.submitFrame(frame) { immutable ->
                    processRead(worker, immutable, read, readStartedAtMs, readFinishedAtMs, chunkBytes)
                }
                if (!submitted) {
                    owner.telemetry.pcmWorkerRejected(telemetryToken.first, telemetryToken.second)
                    terminalError = "native PCM processing queue saturated"
                    worker.revoked.set(true)
                    break
                }
            } else if (read == 0) {
                owner.processing.releaseUnsubmittedFrame(frame)
                owner.telemetry.zeroRead()
                try {
                    // On a zero-byte read, the loop backs off briefly so an idle device doesn't
                    // cause a busy spin.
                    Thread.sleep(5)
                } catch (_: InterruptedException) {
                    // Interrupted while backing off: stop reading without an error.
                    Thread.currentThread().interrupt()
                    break
                }
            } else {
                // A negative result after revocation is the expected stop signal, so it ends the
                // loop without reporting an error.
                if (worker.revoked.get()) {
                    owner.processing.releaseUnsubmittedFrame(frame)
                    break
                }
                owner.processing.releaseUnsubmittedFrame(frame)
                owner.telemetry.readError(read)
                // The snapshot is sent on the processing lane so the read thread doesn't block on
                // callbacks.
                owner.processing.submit { callbacks.telemetry(owner.snapshot()) }
                terminalError = "AudioRecord.read returned $read"
                break
            }
        }
        } catch (error: Throwable) {
            try {
                // Exceptions raised after revocation are part of shutdown and are not reported as
                // errors.
                if (!worker.revoked.get()) {
                    owner.telemetry.readException(error.javaClass.name)
                    owner.processing.submit { callbacks.telemetry(owner.snapshot()) }
                    terminalError = error.message ?: error.javaClass.simpleName
                }
            } finally {
                // The terminal report runs even when telemetry submission throws. If the
                // processing lane rejects it, a daemon thread delivers it instead, so the terminal
                // is never silently dropped.
                if (!owner.processing.submit { reportReaderTerminal(worker, terminalError) }) {
                    Thread(
                        { reportReaderTerminal(worker, terminalError) },
                        "pririnix-recorder-v2-terminal-${worker.lease.readGeneration}"
                    ).apply { isDaemon = true }.start()
                }
            }
            return
        }
        // Report through the processing lane; fall back to a daemon thread when the lane rejects it.
        if (!owner.processing.submit { reportReaderTerminal(worker, terminalError) }) {
            Thread(
                { reportReaderTerminal(worker, terminalError) },
                "pririnix-recorder-v2-terminal-${worker.lease.readGeneration}"
            ).apply { isDaemon = true }.start()
        }
    }

    private companion object
}
