/*
 * Streams PCM response audio to a playback device while keeping at most one session current, and
 * replays earlier results to callers who repeat a request. start serialises starts, waits for
 * earlier sessions to finish physical retirement, installs a new session (superseding any current
 * one), takes audio focus and starts the device and a writer thread. append and finish validate
 * chunks and totals under the manager lock, while a running SHA-256 and sequence counter follow
 * what was accepted. stop, stopAll, focus loss, writer failure and normal drain all end in retire,
 * which stops, joins, releases and abandons focus on its own thread, then stores a bounded
 * per-owner receipt and notifies the listener and completion waiters. Any cleanup step that is not
 * confirmed sets a quarantine flag that makes every later start throw. Diagnostics pass through a
 * bounded queue to one daemon worker, so a slow sink drops events instead of blocking playback.
 */
package com.pririnix.app.audio

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns exactly one physical playback lifecycle. A new start waits for prior
 * AudioTrack sessions to stop and release before another can open.
 */
internal class ResponsePlaybackManagerV2(
  private val deviceFactory: ResponsePlaybackDeviceFactoryV2,
  private val listener: ResponsePlaybackListenerV2,
  private val random: SecureRandom = SecureRandom(),
  private val diagnosticListener: ResponsePlaybackDiagnosticListenerV2 = ResponsePlaybackDiagnosticListenerV2 {},
  private val monotonicClockMs: () -> Long = { System.nanoTime() / 1_000_000L },
  private val focusController: ResponsePlaybackFocusControllerV2 =
    ResponsePlaybackFocusControllerV2.PermissiveForTests,
) {
  private companion object {
    const val WRITER_JOIN_CAP_MS = 500L
    const val CLEANUP_HARD_CAP_MS = 1_500L
    const val CLEANUP_POLL_MS = 100L
    const val RELEASE_RETRY_DELAY_MS = 25L
    const val MAX_RELEASE_ATTEMPTS = 3
    /**
     * A retire thread can wait up to 1500 ms for stop, 500 ms for the writer join and 1500 ms for
     * release, about 3500 ms plus poll slack, so this cap covers that worst case before a waiter
     * gives up.
     */
    const val SUPERSEDED_RETIRE_CAP_MS = 3_750L
    const val MAX_CHUNKS = 4096
    /**
     * 144 * 1024 = 147456 bytes is the largest single chunk append accepts.
     */
    const val MAX_CHUNK_BYTES = 144 * 1024
    const val MAX_PENDING_CHUNKS = 128
    /**
     * The 128-chunk and 2 MiB pending bounds both apply at once, so whichever is reached first
     * rejects the next new chunk until the writer drains some.
     */
    const val MAX_PENDING_AUDIO_BYTES = 2L * 1024L * 1024L
    /**
     * Caps the total bytes accepted over a session's life at 32 MiB, checked against totalBytes
     * rather than the queue.
     */
    const val MAX_AUDIO_BYTES = 32L * 1024L * 1024L
    /**
     * Only the 16 most recently inserted owners keep replayable receipts; older owners' repeats
     * fail as stale.
     */
    const val MAX_RETIRED_RECEIPTS = 16
    const val MAX_PENDING_DIAGNOSTICS = 128
  }

  // Holds all state for one physical output, from install until its retire thread ends. Sequence,
  // byte, digest and queue-admission fields are changed only under the manager lock, while the
  // writer and retire threads read the volatile fields.
  internal class Session(
    val handle: ResponsePlaybackHandleV2,
    val device: ResponsePlaybackDeviceV2,
    monotonicClockMs: () -> Long,
  ) {
    /**
     * Taken before the manager lock wherever a session is revoked or physically started, so a
     * revocation cannot slip between start's final currency check and device.start.
     */
    val lifecycleLock = Any()
    /**
     * Bounded to MAX_PENDING_CHUNKS, which lets append check remaining capacity before offering.
     */
    val queue = LinkedBlockingQueue<Chunk>(MAX_PENDING_CHUNKS)
    /**
     * Set once the session may no longer accept or play audio, and never cleared. The writer loops
     * and event gating all check it.
     */
    val revoked = AtomicBoolean(false)
    /**
     * Makes retire run at most once per session, so the first terminal kind requested wins.
     */
    val retireStarted = AtomicBoolean(false)
    val terminal = AtomicBoolean(false)
    /**
     * Counted down in retire's finally block, so start's waits end even when cleanup throws.
     */
    val retirementComplete = CountDownLatch(1)
    val cleanup = Cleanup(device, monotonicClockMs)
    /**
     * Maps each accepted sequence number to its hex fingerprint, in acceptance order. Replays stay
     * checkable after retirement through the receipt.
     */
    val accepted = linkedMapOf<Long, String>()
    /**
     * Running hash over every accepted chunk in sequence order. finish compares against a clone so
     * the running state is not reset.
     */
    val digest = MessageDigest.getInstance("SHA-256")
    var nextSeq = 0L
    var totalBytes = 0L
    /**
     * Set once by a successful finish, after which append rejects new chunks and the writer may
     * exit when its queue is empty.
     */
    @Volatile var finish: ResponsePlaybackFinishV2? = null
    /**
     * Completion waiters registered by finish and stop, with the decision each reported. retire
     * delivers them once the terminal is known.
     */
    val finishCompletions = mutableListOf<Pair<ResponsePlaybackDecisionV2, ResponsePlaybackCompletionV2>>()
    val stopCompletions = mutableListOf<Pair<ResponsePlaybackDecisionV2, ResponsePlaybackCompletionV2>>()
    @Volatile var terminalReceipt: ResponsePlaybackTerminalV2? = null
    @Volatile var nearEndEmitted = false
    @Volatile var firstWriteEmitted = false
    /**
     * Writer thread, assigned only after device.start succeeds. It stays null if start failed
     * earlier, and retire then treats the writer as joined.
     */
    @Volatile var thread: Thread? = null
    /**
     * True only after focus acquire succeeded, which is what makes retire attempt an abandon.
     */
    @Volatile var focusHeld = false
    @Volatile var focusAbandonConfirmed = false

    // Rollup counters for a single physical output.
    val openedAtMs = monotonicClockMs()
    /**
     * Bytes offered to the queue but not yet taken by the writer. append adds to it, the writer
     * subtracts, and retire zeroes it.
     */
    @Volatile var pendingQueueBytes = 0L
    @Volatile var appendCount = 0L
    @Volatile var writeCount = 0L
    @Volatile var shortWriteCount = 0L
    @Volatile var zeroWriteCount = 0L
    @Volatile var negativeWriteCount = 0L
    /**
     * Largest queue depth and byte backlog seen at append time, reported in diagnostics and the
     * rollup.
     */
    @Volatile var queueHighWater = 0
    @Volatile var queueHighWaterBytes = 0L
    /**
     * Time from session construction to the first write that moved at least one byte, or null if
     * none did.
     */
    @Volatile var firstWriteLatencyMs: Long? = null
    @Volatile var drainLatencyMs: Long? = null
    /**
     * For the listener and completion counters, attempted equals delivered plus rejected. For
     * diagnostics, rejected counts both full-queue drops and sink exceptions.
     */
    val listenerAttempted = AtomicLong(0)
    val listenerDelivered = AtomicLong(0)
    val listenerRejected = AtomicLong(0)
    val completionAttempted = AtomicLong(0)
    val completionDelivered = AtomicLong(0)
    val completionRejected = AtomicLong(0)
    val diagnosticAttempted = AtomicLong(0)
    val diagnosticDelivered = AtomicLong(0)
    val diagnosticRejected = AtomicLong(0)
  }

  private data class DiagnosticTask(
    val session: Session,
    val event: ResponsePlaybackDiagnosticV2,
  )

  // Keeps the requested kind and reason apart from the terminal, because the terminal can become
  // FAILED after cleanup trouble while replay matching still uses what was requested.
  private data class RetiredReceipt(
    val session: Session,
    val terminal: ResponsePlaybackTerminalV2,
    val requestedKind: ResponsePlaybackTerminalKindV2,
    val requestedReason: String?,
  )

  // Manager lock guarding current, generation, lifecycleEpoch, retiringSessions, retiredReceipts
  // and the per-session append state.
  private val lock = Any()
  // Serialises whole start calls, including device creation and the multi-second retirement waits.
  // append, finish and stop do not take it.
  private val startSerialLock = Any()
  // Holds at most 128 pending events, and offers that find it full are dropped.
  private val diagnosticQueue = ArrayBlockingQueue<DiagnosticTask>(MAX_PENDING_DIAGNOSTICS)
  private val diagnosticWorker: Thread
  // Once true, start always throws. Nothing in this class clears it.
  private val quarantined = AtomicBoolean(false)
  private var generation = 0L
  // Bumped by stop, stopAll and focus loss. start compares it with the value reserved before
  // device creation to detect a stop that raced the creation.
  private var lifecycleEpoch = 0L
  private var current: Session? = null
  // Sessions whose retire thread has not finished. start waits on each of them before opening
  // another device.
  private val retiringSessions = linkedSetOf<Session>()
  // Insertion-ordered by owner, so eviction removes the earliest owner first. Re-inserting an
  // existing owner keeps its original position.
  private val retiredReceipts = linkedMapOf<ResponsePlaybackOwnerV2, RetiredReceipt>()

  // The diagnostic worker starts at construction and runs for the life of the process as a daemon.
  init {
    diagnosticWorker = Thread({ runDiagnosticWorker() }, "pririnix-playback-v2-diagnostics").apply {
      isDaemon = true
      start()
    }
  }

  /** Starts or replays one playback owner, superseding any current one. */
  fun start(
    owner: ResponsePlaybackOwnerV2,
    format: ResponsePlaybackFormatV2,
  ): Pair<ResponsePlaybackDecisionV2, ResponsePlaybackHandleV2> {
    synchronized(startSerialLock) {
      // A quarantine set by any earlier retirement blocks all new starts, replays included.
      check(!quarantined.get()) { "native playback is quarantined after unconfirmed cleanup" }
      synchronized(lock) {
        // A live session with the same owner and format is returned as a replay without creating a
        // device.
        current?.let {
          if (!it.revoked.get() && it.handle.owner == owner && it.handle.format == format) {
            return ResponsePlaybackDecisionV2.REPLAY to it.handle
          }
        }
        // A retired receipt for this owner also replays its old handle even though playback has
        // ended, but a different format throws.
        retiredReceipts[owner]?.let {
          require(it.session.handle.format == format) { "conflicting response playback start replay" }
          return ResponsePlaybackDecisionV2.REPLAY to it.session.handle
        }
      }
      // Runs outside the manager lock because retire threads need that lock to remove themselves
      // from retiringSessions.
      awaitPriorPhysicalRetirements()

      // Reserves the generation and the current epoch together, so a stop issued later can be
      // detected at install.
      val (handle, reservedEpoch) = synchronized(lock) {
        check(generation < Long.MAX_VALUE) { "native playback generation overflow" }
        generation += 1L
        ResponsePlaybackHandleV2(
          owner = owner,
          nativePlaybackGeneration = generation,
          playbackLeaseId = RecorderSecureIdV2.generate("playback", random),
          format = format,
        ) to lifecycleEpoch
      }
      // Device creation happens outside the manager lock, which leaves a window in which stop,
      // stopAll or focus loss can bump the epoch.
      val session = Session(handle, deviceFactory.create(format), monotonicClockMs)
      // A reservation revoked during creation retires the never-installed session as FAILED, which
      // still stops and releases its device, and then throws.
      val revokedDuringCreation = synchronized(lock) {
        lifecycleEpoch != reservedEpoch || quarantined.get()
      }
      if (revokedDuringCreation) {
        session.revoked.set(true)
        retire(
          session,
          ResponsePlaybackTerminalKindV2.FAILED,
          "start reservation revoked",
          "PLAYBACK_START_REVOKED",
        )
        error("native playback start was revoked during device creation")
      }

      var superseded: Session? = null
      var revokedBeforeInstall = false
      // Retries until install succeeds or is revoked. current can change between the unlocked read
      // and the locked write, for example when a stop clears it or a failure drops it.
      while (true) {
        val previous = synchronized(lock) { current }
        if (previous == null) {
          val installed = synchronized(lock) {
            if (lifecycleEpoch != reservedEpoch || quarantined.get()) {
              revokedBeforeInstall = true
              false
            } else if (current == null) {
              current = session
              true
            } else {
              false
            }
          }
          if (revokedBeforeInstall || installed) break
        } else {
          // Takes the previous session's lifecycle lock before the manager lock, the same order
          // used by stop, stopAll, focus loss and the physical start.
          synchronized(previous.lifecycleLock) {
            synchronized(lock) {
              if (lifecycleEpoch != reservedEpoch || quarantined.get()) {
                revokedBeforeInstall = true
              } else if (current === previous) {
                // The previous session is revoked and listed as retiring before current is
                // swapped, so appends for its authority stop landing on it right away.
                previous.revoked.set(true)
                retiringSessions += previous
                current = session
                superseded = previous
              }
            }
          }
          if (revokedBeforeInstall || superseded != null) break
        }
      }
      // The reservation was revoked while waiting to install, so the device is torn down and start
      // throws.
      if (revokedBeforeInstall) {
        session.revoked.set(true)
        retire(
          session,
          ResponsePlaybackTerminalKindV2.FAILED,
          "start reservation revoked",
          "PLAYBACK_START_REVOKED",
        )
        error("native playback start was revoked before install")
      }
      // start blocks until the superseded session's retire thread finishes. A timeout or a FAILED
      // terminal quarantines the manager and also fails the new session.
      superseded?.let { previous ->
        retire(previous, ResponsePlaybackTerminalKindV2.SUPERSEDED, "superseded", null)
        val completed = try {
          previous.retirementComplete.await(
            SUPERSEDED_RETIRE_CAP_MS,
            TimeUnit.MILLISECONDS,
          )
        } catch (_: InterruptedException) {
          Thread.currentThread().interrupt()
          false
        }
        if (!completed || previous.terminalReceipt?.kind == ResponsePlaybackTerminalKindV2.FAILED) {
          quarantined.set(true)
          session.revoked.set(true)
          retire(
            session,
            ResponsePlaybackTerminalKindV2.FAILED,
            "superseded playback cleanup was not proven",
            "PLAYBACK_SUPERSEDE_CLEANUP_FAILED",
          )
          error("superseded native playback was not physically retired")
        }
      }

      // The writer thread is created here but only started inside the lifecycle lock after
      // device.start succeeds.
      val thread = Thread({ runWriter(session) }, "pririnix-response-playback-v2-${handle.nativePlaybackGeneration}")
      thread.isDaemon = true
      try {
        // The focus-loss callback can fire on any later call and revokes this session only while
        // it is still current. A denied request makes check throw into the catch below.
        check(focusController.acquire(handle.playbackLeaseId, {
          revokeForFocusLoss(session)
        })) { "native playback audio focus denied" }
        session.focusHeld = true
        // Holding the lifecycle lock across the currency check, device.start and thread.start
        // means a concurrent stop either lands before the check and is seen, or waits until the
        // writer is running.
        synchronized(session.lifecycleLock) {
          val stillCurrent = synchronized(lock) {
            current === session && !session.revoked.get() && !quarantined.get()
          }
          check(stillCurrent) {
            "native playback start was revoked before physical start"
          }
          session.device.start()
          session.thread = thread
          thread.start()
        }
      } catch (failure: Throwable) {
        // Any failure here, including denied focus, retires the session as FAILED. retire abandons
        // focus only if focusHeld was set.
        fail(session, "PLAYBACK_START_FAILED", failure.message ?: failure.javaClass.simpleName)
        throw IllegalStateException("native response playback start failed", failure)
      }
      emitDiagnostic(session, "native_playback_opened", mapOf(
        "nativePlaybackGeneration" to NativeVoiceDiagnosticValueV2.Integer(handle.nativePlaybackGeneration),
        "playbackLeaseId" to NativeVoiceDiagnosticValueV2.Text(handle.playbackLeaseId),
        "audioSessionId" to NativeVoiceDiagnosticValueV2.Integer(session.device.audioSessionId.toLong()),
        "sampleRateHz" to NativeVoiceDiagnosticValueV2.Integer(format.sampleRateHz.toLong()),
        "channelCount" to NativeVoiceDiagnosticValueV2.Integer(format.channelCount.toLong()),
        "frameBytes" to NativeVoiceDiagnosticValueV2.Integer(format.frameBytes.toLong()),
        "encoding" to NativeVoiceDiagnosticValueV2.Text(format.encoding),
        "bufferSizeBytes" to NativeVoiceDiagnosticValueV2.Integer(session.device.bufferSizeBytes.toLong()),
        "state" to NativeVoiceDiagnosticValueV2.Text(session.device.initializationState.toString()),
        "routeDeviceType" to NativeVoiceDiagnosticValueV2.Text(session.device.routeDeviceType),
        "result" to NativeVoiceDiagnosticValueV2.Text("STARTED"),
      ))
      return ResponsePlaybackDecisionV2.NEW to handle
    }
  }

  fun append(
    authority: ResponsePlaybackAuthorityV2,
    responseAudioSeq: Long,
    pcm: ByteArray,
  ): ResponsePlaybackAppendResultV2 {
    data class AppendCommit(
      val session: Session,
      val result: ResponsePlaybackAppendResultV2,
      val chunkBytes: Int,
      val queueDepth: Int,
      val queueHighWater: Int,
    )

    // All validation and state changes happen in one manager-lock section, and the diagnostic is
    // emitted after the lock is released.
    val commit = synchronized(lock) {
      val session = current?.takeIf { !it.revoked.get() && it.handle.authority() == authority }
      if (session != null) {
        // Sequence numbers run from 0 to 4095, and one chunk per number keeps the session within
        // MAX_CHUNKS.
        require(responseAudioSeq in 0 until MAX_CHUNKS.toLong())
        // The chunk must hold whole frames. With frameBytes 4, a 1000-byte chunk passes and a
        // 1002-byte chunk is rejected.
        require(pcm.isNotEmpty() && pcm.size <= MAX_CHUNK_BYTES && pcm.size % session.handle.format.frameBytes == 0)
        require(session.finish == null) { "response playback already finishing" }
        val fingerprint = pcm.sha256()
        // A repeat of a known sequence with the same bytes reports the current totals as REPLAY
        // and enqueues nothing. Different bytes throw.
        session.accepted[responseAudioSeq]?.let { prior ->
          require(prior == fingerprint) { "conflicting response audio replay" }
          ResponsePlaybackAppendCommit(
            session = session,
            result = ResponsePlaybackAppendResultV2(
              decision = ResponsePlaybackDecisionV2.REPLAY,
              acceptedThroughResponseAudioSeq = session.nextSeq - 1L,
              acceptedResponseAudioBytes = session.totalBytes,
            ),
            audioBytes = pcm.size,
            queueDepth = session.queue.size,
            queueHighWater = session.queueHighWater,
          )
        } ?: run {
          // New chunks must be exactly next in line. With 0..2 accepted, nextSeq is 3, so 3 is
          // accepted and 5 throws.
          require(responseAudioSeq == session.nextSeq) { "non-contiguous response audio sequence" }
          // Every bound is checked before any field changes, so a rejected chunk leaves the
          // session untouched.
          require(session.totalBytes + pcm.size <= MAX_AUDIO_BYTES)
          require(session.queue.remainingCapacity() > 0) { "native playback queue chunk bound exceeded" }
          require(session.pendingQueueBytes + pcm.size <= MAX_PENDING_AUDIO_BYTES) {
            "native playback queue byte bound exceeded"
          }
          // Copies the payload so later changes to the caller's array cannot alter what is hashed
          // or played.
          val accepted = pcm.copyOf()
          session.accepted[responseAudioSeq] = fingerprint
          session.digest.update(accepted)
          session.totalBytes += accepted.size
          session.nextSeq += 1L
          // The offer cannot fail here, because capacity was checked under the same lock and the
          // writer and retire only remove chunks.
          val enqueued = session.queue.offer(Chunk(responseAudioSeq, accepted, fingerprint))
          check(enqueued) { "native playback queue admission changed under manager lock" }
          session.pendingQueueBytes += accepted.size
          session.appendCount += 1L
          session.queueHighWater = maxOf(session.queueHighWater, session.queue.size)
          session.queueHighWaterBytes = maxOf(session.queueHighWaterBytes, session.pendingQueueBytes)
          ResponsePlaybackAppendCommit(
            session = session,
            result = ResponsePlaybackAppendResultV2(
              decision = ResponsePlaybackDecisionV2.NEW,
              acceptedThroughResponseAudioSeq = session.nextSeq - 1L,
              acceptedResponseAudioBytes = session.totalBytes,
            ),
            audioBytes = accepted.size,
            queueDepth = session.queue.size,
            queueHighWater = session.queueHighWater,
          )
        }
      } else {
        // For a retired session, only an exact repeat of an accepted chunk from the same authority
        // is answered, with the final totals and a queue depth of 0.
        val retired = requireNotNull(
          retiredReceipts[authority.owner]?.session?.takeIf { it.handle.authority() == authority },
        ) {
          "stale native playback owner"
        }
        require(pcm.isNotEmpty() && pcm.size <= MAX_CHUNK_BYTES && pcm.size % retired.handle.format.frameBytes == 0) {
          "invalid response audio replay payload"
        }
        require(retired.accepted[responseAudioSeq] == pcm.sha256()) {
          "conflicting or unknown response audio replay"
        }
        ResponsePlaybackAppendCommit(
          session = retired,
          result = ResponsePlaybackAppendResultV2(
            decision = ResponsePlaybackDecisionV2.REPLAY,
            acceptedThroughResponseAudioSeq = retired.nextSeq - 1L,
            acceptedResponseAudioBytes = retired.totalBytes,
          ),
          audioBytes = pcm.size,
          queueDepth = 0,
          queueHighWater = retired.queueHighWater,
        )
      }
    }
    emitDiagnostic(commit.session, "native_playback_append", mapOf(
      "nativePlaybackGeneration" to NativeVoiceDiagnosticValueV2.Integer(commit.session.handle.nativePlaybackGeneration),
      "playbackLeaseId" to NativeVoiceDiagnosticValueV2.Text(commit.session.handle.playbackLeaseId),
      "responseAudioSeq" to NativeVoiceDiagnosticValueV2.Integer(responseAudioSeq),
      "audioByteLength" to NativeVoiceDiagnosticValueV2.Integer(commit.audioBytes.toLong()),
      "acceptedThroughResponseAudioSeq" to NativeVoiceDiagnosticValueV2.Integer(commit.result.acceptedThroughResponseAudioSeq),
      "acceptedResponseAudioBytes" to NativeVoiceDiagnosticValueV2.Integer(commit.result.acceptedResponseAudioBytes),
      "queueDepth" to NativeVoiceDiagnosticValueV2.Integer(commit.queueDepth.toLong()),
      "queueHighWater" to NativeVoiceDiagnosticValueV2.Integer(commit.queueHighWater.toLong()),
      "result" to NativeVoiceDiagnosticValueV2.Text(commit.result.decision.name),
    ))
    return commit.result
  }

  fun finish(
    authority: ResponsePlaybackAuthorityV2,
    finish: ResponsePlaybackFinishV2,
    completion: ResponsePlaybackCompletionV2,
  ): ResponsePlaybackDecisionV2 {
    // Produces an optional terminal to deliver at once (retired replays) plus the session and
    // decision to report.
    val (immediateTerminal, committed) = synchronized(lock) {
      // Current is the normal owner; otherwise only a retired FINISHED receipt
      // with the same finish replays.
      val session = current?.takeIf { !it.revoked.get() && it.handle.authority() == authority }
      if (session != null) {
        // A repeated identical finish registers another completion, tagged REPLAY, which retire
        // will deliver. A different finish throws.
        session.finish?.let { prior ->
          require(prior == finish) { "conflicting response playback finish" }
          session.finishCompletions += ResponsePlaybackDecisionV2.REPLAY to completion
          return@synchronized null to (session to ResponsePlaybackDecisionV2.REPLAY)
        }
        // At least one chunk must be accepted before finish.
        require(session.nextSeq > 0L && session.totalBytes > 0L) {
          "audio playback cannot finish without accepted PCM"
        }
        // The finish must describe exactly what was accepted. With chunks 0..9 totalling 40960
        // bytes, it needs lastResponseAudioSeq 9, 40960 bytes and the lowercase hex of the running
        // digest.
        require(finish.lastResponseAudioSeq == session.nextSeq - 1L)
        require(finish.totalResponseAudioBytes == session.totalBytes)
        require(finish.responseAudioSha256 == (session.digest.clone() as MessageDigest).digest().joinToString("") { "%02x".format(it) })
        // Completion is not called here. It waits for retire to produce the terminal after drain,
        // stop or failure.
        session.finishCompletions += ResponsePlaybackDecisionV2.NEW to completion
        // Setting finish is what lets the writer exit its poll loop once the queue empties.
        session.finish = finish
        null to (session to ResponsePlaybackDecisionV2.NEW)
      } else {
        // After retirement, only a receipt that was requested as FINISHED with an identical finish
        // replays. Its stored terminal, which may be FAILED, is delivered immediately.
        val receipt = retiredReceipts[authority.owner]
        require(
          receipt != null &&
            receipt.session.handle.authority() == authority &&
            receipt.requestedKind == ResponsePlaybackTerminalKindV2.FINISHED &&
            receipt.session.finish == finish,
        ) { "conflicting or unknown response playback finish replay" }
        val retired = receipt.session
        return@synchronized (retired to receipt.terminal) to (retired to ResponsePlaybackDecisionV2.REPLAY)
      }
    }
    // Emitted for both accepted and replayed finishes, with the caller's claimed totals.
    emitStreamTerminal(
      committed.first,
      finish,
      if (committed.second == ResponsePlaybackDecisionV2.REPLAY) "REPLAY" else "ACCEPTED",
    )
    immediateTerminal?.let { (session, terminal) ->
      emitCompletionGuarded(session, completion, terminal, ResponsePlaybackDecisionV2.REPLAY)
    }
    return committed.second
  }

  fun stop(
    authority: ResponsePlaybackAuthorityV2,
    reason: String,
    completion: ResponsePlaybackCompletionV2,
  ): ResponsePlaybackDecisionV2 {
    // Reason must be 1 to 128 characters and pass the reducer's id check before any state is read.
    require(reason.length in 1..128 && RecorderCoordinatorV2Reducer.isValidId(reason))
    val (session, replay) = synchronized(lock) {
      val active = current?.takeIf { !it.revoked.get() && it.handle.authority() == authority }
      if (active == null) {
        // A stop for a retired owner replays only when that session was requested as STOPPED with
        // the same reason.
        val retired = requireNotNull(retiredReceipts[authority.owner]?.takeIf {
          it.session.handle.authority() == authority &&
            it.requestedKind == ResponsePlaybackTerminalKindV2.STOPPED &&
            it.requestedReason == reason
        }) { "conflicting or unknown response playback stop replay" }
        null to (retired.session to retired.terminal)
      } else {
        active to null
      }
    }
    if (session == null) {
      val (replayed, terminal) = checkNotNull(replay)
      emitCompletionGuarded(replayed, completion, terminal, ResponsePlaybackDecisionV2.REPLAY)
      return ResponsePlaybackDecisionV2.REPLAY
    }
    // Second phase under both locks in the standard order. requireCurrent re-validates, because
    // the session may have been superseded or failed since the first read.
    val stopSession = synchronized(session.lifecycleLock) {
      synchronized(lock) {
        val active = requireCurrent(authority)
        check(active === session) { "native playback owner changed during stop" }
        check(lifecycleEpoch < Long.MAX_VALUE) { "native playback lifecycle epoch overflow" }
        // Bumping the epoch also revokes any start still between reservation and install.
        lifecycleEpoch += 1L
        // The completion is registered before retire, so the retire thread is sure to deliver it.
        active.stopCompletions += ResponsePlaybackDecisionV2.NEW to completion
        active.revoked.set(true)
        retiringSessions += active
        // current is cleared here, so the next start has nothing to supersede but still waits on
        // this session through retiringSessions.
        current = null
        active
      }
    }
    emitDiagnostic(stopSession, "native_playback_stop", mapOf(
      "nativePlaybackGeneration" to NativeVoiceDiagnosticValueV2.Integer(stopSession.handle.nativePlaybackGeneration),
      "playbackLeaseId" to NativeVoiceDiagnosticValueV2.Text(stopSession.handle.playbackLeaseId),
      "reason" to NativeVoiceDiagnosticValueV2.Text(reason),
      "result" to NativeVoiceDiagnosticValueV2.Text("REQUESTED"),
      "latencyMs" to NativeVoiceDiagnosticValueV2.Missing,
    ))
    // Returns NEW once cleanup is scheduled. The physical stop and the completion happen later on
    // the retire thread.
    retire(session, ResponsePlaybackTerminalKindV2.STOPPED, reason, null)
    return ResponsePlaybackDecisionV2.NEW
  }

  /** Stops whatever playback is current, without an owner check. */
  fun stopAll(reason: String) {
    // The epoch is bumped even when nothing is current, which still revokes a start that is
    // creating its device.
    val current = synchronized(lock) {
      check(lifecycleEpoch < Long.MAX_VALUE) { "native playback lifecycle epoch overflow" }
      lifecycleEpoch += 1L
      this.current
    } ?: return
    val stopSession = synchronized(current.lifecycleLock) {
      synchronized(lock) {
        // If another path already replaced or cleared this session between the two lock sections,
        // stopAll does nothing further.
        if (this.current !== current) {
          return@synchronized null
        }
        current.revoked.set(true)
        retiringSessions += current
        this.current = null
        current
      }
    } ?: return
    emitDiagnostic(stopSession, "native_playback_stop", mapOf(
      "nativePlaybackGeneration" to NativeVoiceDiagnosticValueV2.Integer(stopSession.handle.nativePlaybackGeneration),
      "playbackLeaseId" to NativeVoiceDiagnosticValueV2.Text(stopSession.handle.playbackLeaseId),
      "reason" to NativeVoiceDiagnosticValueV2.Text(reason.replace(Regex("[^A-Za-z0-9._:-]"), "_").take(128)),
      "result" to NativeVoiceDiagnosticValueV2.Text("REQUESTED"),
      "latencyMs" to NativeVoiceDiagnosticValueV2.Missing,
    ))
    retire(stopSession, ResponsePlaybackTerminalKindV2.STOPPED, reason, null)
  }

  // Moves queued chunks to the device, then waits for the playback head to reach the last frame
  // and retires as FINISHED. Exceptions on a session that is not revoked fail it.
  private fun runWriter(session: Session) {
    try {
      var writtenBytes = 0L
      while (!session.revoked.get()) {
        // The 50 ms poll bounds how long the writer takes to notice revocation or a finish with an
        // empty queue.
        val chunk = session.queue.poll(50L, TimeUnit.MILLISECONDS)
        if (chunk == null) {
          // Appends are refused once finish is set, so an empty queue after finish means every
          // accepted chunk has been taken.
          if (session.finish != null && session.queue.isEmpty()) break
          continue
        }
        // Released under the manager lock so append's byte bound sees freed space. The floor at
        // zero covers retire having already reset the count.
        synchronized(lock) {
          session.pendingQueueBytes = (session.pendingQueueBytes - chunk.pcm.size).coerceAtLeast(0L)
        }
        var offset = 0
        // Writes the rest of the chunk in as many calls as needed. Requesting 4096 and getting
        // 1024 is counted as short, and the next call requests 3072 from offset 1024.
        while (offset < chunk.pcm.size && !session.revoked.get()) {
          val requested = chunk.pcm.size - offset
          val callStartedAt = monotonicClockMs()
          val written = session.device.write(chunk.pcm, offset, requested)
          val writeLatencyMs = (monotonicClockMs() - callStartedAt).coerceAtLeast(0L)
          session.writeCount += 1L
          val shortWrite = written in 1 until requested
          if (shortWrite) session.shortWriteCount += 1L
          val zeroWrite = written == 0
          if (zeroWrite) session.zeroWriteCount += 1L
          val negativeWrite = written < 0
          if (negativeWrite) session.negativeWriteCount += 1L
          // Marks the first call that moved any bytes, and its latency is measured from session
          // construction.
          val firstPhysicalWrite = written > 0 && session.firstWriteLatencyMs == null
          if (firstPhysicalWrite) {
            session.firstWriteLatencyMs = (monotonicClockMs() - session.openedAtMs).coerceAtLeast(0L)
          }
          // Only the first physical write and non-full writes are reported,
          // not every PCM payload.
          if (firstPhysicalWrite || written != requested) {
            emitDiagnostic(session, "native_playback_write", mapOf(
              "nativePlaybackGeneration" to NativeVoiceDiagnosticValueV2.Integer(session.handle.nativePlaybackGeneration),
              "playbackLeaseId" to NativeVoiceDiagnosticValueV2.Text(session.handle.playbackLeaseId),
              "responseAudioSeq" to NativeVoiceDiagnosticValueV2.Integer(chunk.seq),
              "requestedBytes" to NativeVoiceDiagnosticValueV2.Integer(requested.toLong()),
              "writtenBytes" to NativeVoiceDiagnosticValueV2.Integer(written.toLong()),
              "writeResult" to NativeVoiceDiagnosticValueV2.Text(
                when {
                  written < 0 -> "NEGATIVE"
                  written == 0 -> "ZERO"
                  written < requested -> "SHORT"
                  else -> "FULL"
                },
              ),
              "shortWrite" to NativeVoiceDiagnosticValueV2.Flag(shortWrite),
              "zeroWrite" to NativeVoiceDiagnosticValueV2.Flag(zeroWrite),
              "negativeWrite" to NativeVoiceDiagnosticValueV2.Flag(negativeWrite),
              "underrunCount" to (session.device.underrunCount?.toLong()
                ?.let(NativeVoiceDiagnosticValueV2::Integer) ?: NativeVoiceDiagnosticValueV2.Missing),
              "queueDepth" to NativeVoiceDiagnosticValueV2.Integer(session.queue.size.toLong()),
              "queueHighWater" to NativeVoiceDiagnosticValueV2.Integer(session.queueHighWater.toLong()),
              "firstPhysicalWrite" to NativeVoiceDiagnosticValueV2.Flag(firstPhysicalWrite),
              "latencyMs" to NativeVoiceDiagnosticValueV2.Integer(writeLatencyMs),
            ))
          }
          // A zero or negative result is reported in the diagnostic above, then aborts the writer
          // through this exception, which fails the session.
          check(written > 0) { "AudioTrack.write returned $written" }
          offset += written
          writtenBytes += written.toLong()
        }
        // STARTED is sent once, after the first chunk is fully written, and only while the session
        // is still current.
        if (offset == chunk.pcm.size && !session.firstWriteEmitted) {
          session.firstWriteEmitted = true
          emitIfCurrent(session, ResponsePlaybackEventKindV2.STARTED)
        }
      }
      // Whoever revoked the session owns its retirement, so the writer just exits.
      if (session.revoked.get()) return
      val finish = checkNotNull(session.finish) { "playback ended without finish" }
      // Bytes actually written must equal the finish total.
      require(writtenBytes == finish.totalResponseAudioBytes)
      // At 48000 Hz with frameBytes 2, 96000 bytes give 48000 frames and 1000 ms, so the drain
      // deadline is 1000 + 1000 = 2000 ms, clamped to 600..20000.
      val frames = writtenBytes / session.handle.format.frameBytes
      val audioMs = frames * 1000L / session.handle.format.sampleRateHz
      val startedAt = monotonicClockMs()
      val deadline = monotonicClockMs() + (audioMs + 1_000L).coerceIn(600L, 20_000L)
      // 350 ms worth of frames, 16800 at 48000 Hz. NEAR_END fires once, when the frames left to
      // play drop to that amount.
      val nearEndThreshold = session.handle.format.sampleRateHz * 350L / 1000L
      var remainingFrames = frames - session.device.playbackHeadFrames()
      if (!session.nearEndEmitted && remainingFrames <= nearEndThreshold) {
        session.nearEndEmitted = true
        emitIfCurrent(session, ResponsePlaybackEventKindV2.NEAR_END)
      }
      // Polls every 20 ms. The loop also ends when the device stops reporting isPlaying, and a
      // head short of the end is then reported as TIMEOUT.
      while (!session.revoked.get() && session.device.isPlaying) {
        val head = session.device.playbackHeadFrames()
        if (head >= frames || monotonicClockMs() >= deadline) break
        remainingFrames = frames - head
        if (!session.nearEndEmitted && remainingFrames <= nearEndThreshold) {
          session.nearEndEmitted = true
          emitIfCurrent(session, ResponsePlaybackEventKindV2.NEAR_END)
        }
        Thread.sleep(20L)
      }
      if (session.revoked.get()) return
      // Only a head at or past the last written frame counts as drained. Otherwise the thrown
      // error fails the session.
      if (session.device.playbackHeadFrames() >= frames) {
        val drainLatency = (monotonicClockMs() - startedAt).coerceAtLeast(0L)
        session.drainLatencyMs = drainLatency
        emitDrain(session, "DRAINED", drainLatency)
        retire(session, ResponsePlaybackTerminalKindV2.FINISHED, null, null)
      } else {
        val drainLatency = (monotonicClockMs() - startedAt).coerceAtLeast(0L)
        session.drainLatencyMs = drainLatency
        emitDrain(session, "TIMEOUT", drainLatency)
        error("physical playback drain deadline exceeded")
      }
    } catch (failure: Throwable) {
      if (!session.revoked.get()) {
        fail(session, "PLAYBACK_THREAD_FAILED", failure.message ?: failure.javaClass.simpleName)
      }
    }
  }

  // Drops the session from current without bumping the epoch, then retires it as FAILED with the
  // message cut to 128 characters.
  private fun fail(session: Session, errorCode: String, message: String) {
    synchronized(lock) {
      if (current === session) current = null
      session.revoked.set(true)
    }
    retire(session, ResponsePlaybackTerminalKindV2.FAILED, message.take(128), errorCode)
  }

  private fun retire(
    session: Session,
    kind: ResponsePlaybackTerminalKindV2,
    reason: String?,
    errorCode: String?,
  ) {
    // Only the first call for a session proceeds. Later stop, fail or supersede calls return
    // without effect.
    if (!session.retireStarted.compareAndSet(false, true)) return
    synchronized(lock) { retiringSessions += session }
    synchronized(lock) {
      if (current === session) current = null
      session.revoked.set(true)
    }
    synchronized(lock) {
      // Clearing the queue leaves the writer nothing more to play and frees the pending byte
      // budget.
      session.queue.clear()
      session.pendingQueueBytes = 0L
    }
    // All physical cleanup runs on this thread, so callers of retire return at once and wait on
    // retirementComplete if they need the outcome.
    Thread({
      try {
        // The device stop runs on its own thread. This waits in 100 ms slices until it completes
        // or the 1500 ms cap passes.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CLEANUP_HARD_CAP_MS)
        session.cleanup.requestStop()
        while (!session.cleanup.awaitStop(CLEANUP_POLL_MS) && System.nanoTime() < deadline) Unit
        val stopTimedOut = !session.cleanup.isStopCompleted()
        if (!stopTimedOut) {
          // The writer join is only attempted once stop has completed, and it gets at most 500 ms
          // in 50 ms slices.
          session.thread?.takeIf { it !== Thread.currentThread() }?.let { writer ->
            val joinDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WRITER_JOIN_CAP_MS)
            while (writer.isAlive && System.nanoTime() < joinDeadline) {
              val remaining = TimeUnit.NANOSECONDS.toMillis(joinDeadline - System.nanoTime())
                .coerceAtLeast(1L)
              try {
                writer.join(minOf(50L, remaining))
              } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                break
              }
            }
          }
        }
        // True when no writer was ever started or it has ended. It stays false if stop timed out
        // and the writer is still running.
        val writerJoined = session.thread?.isAlive != true
        val cleanupTimedOut =
          if (!stopTimedOut && writerJoined) {
            // Release is requested only after a completed stop and a joined writer. Otherwise it
            // is skipped, and isConfirmed then stays false.
            session.cleanup.requestRelease()
            val releaseDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CLEANUP_HARD_CAP_MS)
            // The loop also ends when release completes without success, since awaitRelease
            // reports true only on a confirmed release.
            while (
              !session.cleanup.awaitRelease(CLEANUP_POLL_MS) &&
              !session.cleanup.isReleaseCompleted() &&
              System.nanoTime() < releaseDeadline
            ) Unit
            !session.cleanup.isReleaseCompleted()
          } else {
            false
          }
        // Any unconfirmed step quarantines the whole manager, not just this session.
        if (
          stopTimedOut ||
          !session.cleanup.isStopConfirmed() ||
          !writerJoined ||
          cleanupTimedOut ||
          !session.cleanup.isConfirmed()
        ) {
          quarantined.set(true)
        }
        // An exception from abandon counts as unconfirmed and also quarantines.
        session.focusAbandonConfirmed = if (!session.focusHeld) true else {
          runCatching { focusController.abandon(session.handle.playbackLeaseId) }.getOrDefault(false)
        }
        if (!session.focusAbandonConfirmed) quarantined.set(true)
        if (!session.terminal.compareAndSet(false, true)) return@Thread
        // The requested kind survives only when stop, release, writer join and focus abandon were
        // all confirmed. Otherwise the terminal becomes FAILED.
        val terminalKind =
          if (
            session.cleanup.isStopConfirmed() &&
            session.cleanup.isConfirmed() &&
            writerJoined &&
            session.focusAbandonConfirmed
          ) kind
          else ResponsePlaybackTerminalKindV2.FAILED
        // The first failing step in cleanup order decides the code and reason. If stop succeeds
        // but the writer stays alive, the result is PLAYBACK_WRITER_JOIN_TIMEOUT, and with no
        // failure the caller's values are kept.
        val terminalErrorCode = when {
          stopTimedOut -> "PLAYBACK_STOP_TIMEOUT"
          !session.cleanup.isStopConfirmed() -> "PLAYBACK_STOP_FAILED"
          !writerJoined -> "PLAYBACK_WRITER_JOIN_TIMEOUT"
          cleanupTimedOut -> "PLAYBACK_RELEASE_TIMEOUT"
          !session.cleanup.isConfirmed() -> "PLAYBACK_RELEASE_FAILED"
          !session.focusAbandonConfirmed -> "PLAYBACK_FOCUS_ABANDON_FAILED"
          else -> errorCode
        }
        val terminalReason = when {
          stopTimedOut -> "AudioTrack stop exceeded hard deadline"
          !session.cleanup.isStopConfirmed() -> "AudioTrack stop was not confirmed"
          !writerJoined -> "playback writer did not exit after physical cleanup"
          cleanupTimedOut -> "AudioTrack release exceeded hard deadline"
          !session.cleanup.isConfirmed() -> "AudioTrack release was not confirmed"
          !session.focusAbandonConfirmed -> "audio focus abandon was not confirmed"
          else -> reason
        }
        val eventKind = when (terminalKind) {
          ResponsePlaybackTerminalKindV2.FINISHED -> ResponsePlaybackEventKindV2.FINISHED
          ResponsePlaybackTerminalKindV2.STOPPED -> ResponsePlaybackEventKindV2.STOPPED
          ResponsePlaybackTerminalKindV2.SUPERSEDED -> ResponsePlaybackEventKindV2.SUPERSEDED
          ResponsePlaybackTerminalKindV2.FAILED -> ResponsePlaybackEventKindV2.FAILED
        }
        val terminal = ResponsePlaybackTerminalV2(
          kind = terminalKind,
          handle = session.handle,
          finish = session.finish,
          reason = terminalReason,
          errorCode = terminalErrorCode,
        )
        // Published before the latch is released, so start's waiters can read the terminal kind
        // once their await returns.
        session.terminalReceipt = terminal
        // Keeps a bounded set of replayable receipts, evicting the oldest first.
        synchronized(lock) {
          retiredReceipts[session.handle.owner] = RetiredReceipt(
            session = session,
            terminal = terminal,
            requestedKind = kind,
            requestedReason = reason,
          )
          while (retiredReceipts.size > MAX_RETIRED_RECEIPTS) {
            retiredReceipts.entries.iterator().run {
              next()
              remove()
            }
          }
        }
        // Delivery order is cleanup diagnostics, listener event, finish completions, stop
        // completions, then the rollup diagnostic.
        emitCleanup(session, terminalKind.name)
        emitListenerGuarded(
          session,
          ResponsePlaybackEventV2(eventKind, session.handle, session.finish, terminalReason, terminalErrorCode),
        )
        // Iterates over copies of the completion lists.
        session.finishCompletions.toList().forEach { (decision, waiter) ->
          emitCompletionGuarded(session, waiter, terminal, decision)
        }
        session.stopCompletions.toList().forEach { (decision, waiter) ->
          emitCompletionGuarded(session, waiter, terminal, decision)
        }
        emitRollup(session, terminalKind.name)
      } finally {
        // Runs even if delivery throws, so start never waits out the full cap for a session whose
        // cleanup already ended.
        synchronized(lock) { retiringSessions -= session }
        session.retirementComplete.countDown()
      }
    }, "pririnix-response-playback-v2-retire-${session.handle.nativePlaybackGeneration}").apply {
      isDaemon = true
      start()
    }
  }

  // Progress events go only to the current session that is not revoked, so nothing arrives after a
  // stop or supersede.
  private fun emitIfCurrent(session: Session, kind: ResponsePlaybackEventKindV2) {
    val isCurrent = synchronized(lock) {
      current === session && !session.revoked.get()
    }
    if (isCurrent) {
      emitListenerGuarded(session, ResponsePlaybackEventV2(kind, session.handle))
    }
  }

  // Called from the focus controller's callback. It acts only while the session is current and
  // records a STOPPED request with a focus-loss error code.
  private fun revokeForFocusLoss(session: Session) {
    val revoked = synchronized(session.lifecycleLock) {
      synchronized(lock) {
        if (current === session && !session.revoked.get()) {
          // Bumps the epoch like stop does, so a start racing this revocation is revoked as well.
          check(lifecycleEpoch < Long.MAX_VALUE) { "native playback lifecycle epoch overflow" }
          lifecycleEpoch += 1L
          session.revoked.set(true)
          retiringSessions += session
          current = null
          true
        } else false
      }
    }
    if (revoked) {
      retire(
        session,
        ResponsePlaybackTerminalKindV2.STOPPED,
        "audio_focus_loss",
        "PLAYBACK_AUDIO_FOCUS_LOST",
      )
    }
  }

  private fun emitStreamTerminal(
    session: Session,
    finish: ResponsePlaybackFinishV2,
    result: String,
  ) {
    emitDiagnostic(session, "native_playback_stream_terminal", mapOf(
      "nativePlaybackGeneration" to NativeVoiceDiagnosticValueV2.Integer(session.handle.nativePlaybackGeneration),
      "playbackLeaseId" to NativeVoiceDiagnosticValueV2.Text(session.handle.playbackLeaseId),
      "lastResponseAudioSeq" to NativeVoiceDiagnosticValueV2.Integer(finish.lastResponseAudioSeq),
      "totalResponseAudioBytes" to NativeVoiceDiagnosticValueV2.Integer(finish.totalResponseAudioBytes),
      "responseAudioSha256" to NativeVoiceDiagnosticValueV2.Text(finish.responseAudioSha256),
      "result" to NativeVoiceDiagnosticValueV2.Text(result),
    ))
  }

  private fun emitDrain(session: Session, result: String, latencyMs: Long) {
    emitDiagnostic(session, "native_playback_drain", mapOf(
      "nativePlaybackGeneration" to NativeVoiceDiagnosticValueV2.Integer(session.handle.nativePlaybackGeneration),
      "playbackLeaseId" to NativeVoiceDiagnosticValueV2.Text(session.handle.playbackLeaseId),
      "result" to NativeVoiceDiagnosticValueV2.Text(result),
      "latencyMs" to NativeVoiceDiagnosticValueV2.Integer(latencyMs),
      "playbackHeadPosition" to NativeVoiceDiagnosticValueV2.Integer(session.device.playbackHeadFrames()),
    ))
  }

  // The stop event shares its name with stop requests and is told apart by a STOPPED or
  // UNCONFIRMED result instead of REQUESTED. Its quarantined field reflects only this session's
  // release.
  private fun emitCleanup(session: Session, terminal: String) {
    val physicallyReleased = session.cleanup.isConfirmed()
    emitDiagnostic(session, "native_playback_stop", mapOf(
      "nativePlaybackGeneration" to NativeVoiceDiagnosticValueV2.Integer(session.handle.nativePlaybackGeneration),
      "playbackLeaseId" to NativeVoiceDiagnosticValueV2.Text(session.handle.playbackLeaseId),
      "reason" to NativeVoiceDiagnosticValueV2.Text(terminal),
      "result" to NativeVoiceDiagnosticValueV2.Text(if (session.cleanup.isStopConfirmed()) "STOPPED" else "UNCONFIRMED"),
      "latencyMs" to (session.cleanup.stopLatencyMs()?.let(NativeVoiceDiagnosticValueV2::Integer)
        ?: NativeVoiceDiagnosticValueV2.Missing),
    ))
    emitDiagnostic(session, "native_playback_release", mapOf(
      "nativePlaybackGeneration" to NativeVoiceDiagnosticValueV2.Integer(session.handle.nativePlaybackGeneration),
      "playbackLeaseId" to NativeVoiceDiagnosticValueV2.Text(session.handle.playbackLeaseId),
      "result" to NativeVoiceDiagnosticValueV2.Text(if (physicallyReleased) "RELEASED" else "FAILED"),
      "latencyMs" to (session.cleanup.releaseLatencyMs()?.let(NativeVoiceDiagnosticValueV2::Integer)
        ?: NativeVoiceDiagnosticValueV2.Missing),
      "attempts" to NativeVoiceDiagnosticValueV2.Integer(session.cleanup.attemptCount().toLong()),
      "physicalReleased" to NativeVoiceDiagnosticValueV2.Flag(physicallyReleased),
      "quarantined" to NativeVoiceDiagnosticValueV2.Flag(!physicallyReleased),
    ))
  }

  // Emitted last in retirement, with the per-session counters and the cleanup latencies.
  private fun emitRollup(session: Session, terminal: String) {
    val physicallyReleased = session.cleanup.isConfirmed()
    val finish = session.finish
    emitDiagnostic(session, "native_playback_rollup", mapOf(
      "nativePlaybackGeneration" to NativeVoiceDiagnosticValueV2.Integer(session.handle.nativePlaybackGeneration),
      "playbackLeaseId" to NativeVoiceDiagnosticValueV2.Text(session.handle.playbackLeaseId),
      "lastResponseAudioSeq" to (finish?.let { NativeVoiceDiagnosticValueV2.Integer(it.lastResponseAudioSeq) }
        ?: NativeVoiceDiagnosticValueV2.Missing),
      "totalResponseAudioBytes" to NativeVoiceDiagnosticValueV2.Integer(session.totalBytes),
      "responseAudioSha256" to (finish?.responseAudioSha256?.let(NativeVoiceDiagnosticValueV2::Text)
        ?: NativeVoiceDiagnosticValueV2.Missing),
      "appendCount" to NativeVoiceDiagnosticValueV2.Integer(session.appendCount),
      "writeCount" to NativeVoiceDiagnosticValueV2.Integer(session.writeCount),
      "shortWriteCount" to NativeVoiceDiagnosticValueV2.Integer(session.shortWriteCount),
      "zeroWriteCount" to NativeVoiceDiagnosticValueV2.Integer(session.zeroWriteCount),
      "negativeWriteCount" to NativeVoiceDiagnosticValueV2.Integer(session.negativeWriteCount),
      "queueHighWater" to NativeVoiceDiagnosticValueV2.Integer(session.queueHighWater.toLong()),
      "underrunCount" to (session.device.underrunCount?.toLong()
        ?.let(NativeVoiceDiagnosticValueV2::Integer) ?: NativeVoiceDiagnosticValueV2.Missing),
      "firstWriteLatencyMs" to (session.firstWriteLatencyMs?.let(NativeVoiceDiagnosticValueV2::Integer)
        ?: NativeVoiceDiagnosticValueV2.Missing),
      "drainLatencyMs" to (session.drainLatencyMs?.let(NativeVoiceDiagnosticValueV2::Integer)
        ?: NativeVoiceDiagnosticValueV2.Missing),
      "stopLatencyMs" to (session.cleanup.stopLatencyMs()?.let(NativeVoiceDiagnosticValueV2::Integer)
        ?: NativeVoiceDiagnosticValueV2.Missing),
      "releaseLatencyMs" to (session.cleanup.releaseLatencyMs()?.let(NativeVoiceDiagnosticValueV2::Integer)
        ?: NativeVoiceDiagnosticValueV2.Missing),
      "releaseAttempts" to NativeVoiceDiagnosticValueV2.Integer(session.cleanup.attemptCount().toLong()),
      "physicalReleased" to NativeVoiceDiagnosticValueV2.Flag(physicallyReleased),
      "terminal" to NativeVoiceDiagnosticValueV2.Text(terminal),
    ))
  }

  // Fields are copied into an unmodifiable insertion-ordered map. offer never blocks, and a full
  // queue only counts a rejection.
  private fun emitDiagnostic(
    session: Session,
    eventName: String,
    fields: Map<String, NativeVoiceDiagnosticValueV2>,
  ) {
    session.diagnosticAttempted.incrementAndGet()
    val task = DiagnosticTask(
      session = session,
      event = ResponsePlaybackDiagnosticV2(
        eventName = eventName,
        handle = session.handle,
        fields = Collections.unmodifiableMap(LinkedHashMap(fields)),
      ),
    )
    if (!diagnosticQueue.offer(task)) session.diagnosticRejected.incrementAndGet()
  }

  // The only consumer of the queue. It runs until interrupted and isolates sink exceptions per
  // event.
  private fun runDiagnosticWorker() {
    while (true) {
      val task = try {
        diagnosticQueue.take()
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        return
      }
      try {
        diagnosticListener.onDiagnostic(task.event)
        task.session.diagnosticDelivered.incrementAndGet()
      } catch (_: Throwable) {
        // Diagnostic sinks are best-effort and must never affect the lifecycle.
        task.session.diagnosticRejected.incrementAndGet()
      }
    }
  }

  // Runs synchronously on the caller's thread, which may be the writer or a retire thread.
  private fun emitListenerGuarded(session: Session, event: ResponsePlaybackEventV2) {
    session.listenerAttempted.incrementAndGet()
    try {
      listener.onEvent(event)
      session.listenerDelivered.incrementAndGet()
    } catch (_: Throwable) {
      // Listener delivery is best-effort and must not affect terminal cleanup.
      session.listenerRejected.incrementAndGet()
    }
  }

  private fun emitCompletionGuarded(
    session: Session,
    completion: ResponsePlaybackCompletionV2,
    terminal: ResponsePlaybackTerminalV2,
    decision: ResponsePlaybackDecisionV2,
  ) {
    session.completionAttempted.incrementAndGet()
    try {
      completion.complete(terminal, decision)
      session.completionDelivered.incrementAndGet()
    } catch (_: Throwable) {
      // A failing completion waiter must not affect terminal cleanup.
      session.completionRejected.incrementAndGet()
    }
  }

  // Must be called with the manager lock held, since it reads current.
  private fun requireCurrent(authority: ResponsePlaybackAuthorityV2): Session {
    return requireNotNull(current?.takeIf { !it.revoked.get() && it.handle.authority() == authority }) {
      "stale native playback owner"
    }
  }

  // Waits up to 3750 ms on each retiring session, then re-reads the set, because new retirements
  // may have started meanwhile. A timeout, a FAILED terminal or quarantine makes start throw.
  private fun awaitPriorPhysicalRetirements() {
    while (true) {
      val prior = synchronized(lock) { retiringSessions.toList() }
      if (prior.isEmpty()) return
      prior.forEach { session ->
        val completed = try {
          session.retirementComplete.await(
            SUPERSEDED_RETIRE_CAP_MS,
            TimeUnit.MILLISECONDS,
          )
        } catch (_: InterruptedException) {
          Thread.currentThread().interrupt()
          false
        }
        check(
          completed &&
            session.terminalReceipt?.kind != ResponsePlaybackTerminalKindV2.FAILED &&
            !quarantined.get(),
        ) { "prior native playback was not physically retired" }
      }
    }
  }

  // Returns 64 lowercase hex characters, the same format finish expects for responseAudioSha256.
  private fun ByteArray.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

  // Carries the sequence number, the manager's private copy of the bytes and their fingerprint.
  internal data class Chunk(val seq: Long, val pcm: ByteArray, val fingerprint: String)

  // Runs stop and release as two one-shot phases, each on its own daemon thread. Latches mark that
  // a phase completed, and separate flags record whether it succeeded.
  internal class Cleanup(
    private val device: ResponsePlaybackDeviceV2,
    private val monotonicClockMs: () -> Long,
  ) {
    private val stopRequested = AtomicBoolean(false)
    private val stopCompleted = CountDownLatch(1)
    private val releaseRequested = AtomicBoolean(false)
    private val releaseCompleted = CountDownLatch(1)
    private val releaseAttempts = AtomicInteger(0)
    @Volatile private var confirmed = false
    @Volatile private var stopConfirmed = false
    @Volatile var lastErrorClass: String? = null
      private set
    @Volatile var stopStartedAtMs: Long? = null
      private set
    @Volatile var stopCompletedAtMs: Long? = null
      private set
    @Volatile var releaseStartedAtMs: Long? = null
      private set
    @Volatile var releaseCompletedAtMs: Long? = null
      private set

    fun requestStop() {
      // Only the first call starts a stop thread, so repeated requests are ignored.
      if (!stopRequested.compareAndSet(false, true)) return
      Thread({
        try {
          stopStartedAtMs = monotonicClockMs()
          try {
            device.stop()
            // Set only when device.stop returns normally. A throw keeps it false and records a
            // class name of at most 80 characters.
            stopConfirmed = true
          } catch (failure: Throwable) {
            stopConfirmed = false
            lastErrorClass = failure.javaClass.name.take(80)
          } finally {
            stopCompletedAtMs = monotonicClockMs()
          }
        } finally {
          stopCompleted.countDown()
        }
      }, "pririnix-playback-v2-stop").apply {
        isDaemon = true
        start()
      }
    }

    fun requestRelease() {
      // Release requires a completed stop, whether or not it was confirmed, and throws if called
      // earlier.
      check(stopCompleted.count == 0L) { "AudioTrack release requires completed stop" }
      if (!releaseRequested.compareAndSet(false, true)) return
      Thread({
        try {
          releaseStartedAtMs = monotonicClockMs()
          // Up to three attempts 25 ms apart. If two fail and the third succeeds, attemptCount is
          // 3, confirmed is true and lastErrorClass is cleared.
          for (attempt in 1..MAX_RELEASE_ATTEMPTS) {
            releaseAttempts.set(attempt)
            try {
              device.release()
              confirmed = true
              lastErrorClass = null
              break
            } catch (failure: Throwable) {
              confirmed = false
              lastErrorClass = failure.javaClass.name.take(80)
              if (attempt == MAX_RELEASE_ATTEMPTS) break
              try {
                Thread.sleep(RELEASE_RETRY_DELAY_MS)
              } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                // An interrupt during the retry pause stops further attempts and leaves confirmed
                // false.
                break
              }
            }
          }
          releaseCompletedAtMs = monotonicClockMs()
        } finally {
          releaseCompleted.countDown()
        }
      }, "pririnix-playback-v2-release").apply {
        isDaemon = true
        start()
      }
    }

    /**
     * Returns true once stop has completed, whether it succeeded or not.
     */
    fun awaitStop(timeoutMs: Long): Boolean =
      try {
        stopCompleted.count == 0L || stopCompleted.await(timeoutMs, TimeUnit.MILLISECONDS)
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        false
      }

    /**
     * Reports true only for a completed and confirmed release, so a failed release looks like a
     * timeout to the caller.
     */
    fun awaitRelease(timeoutMs: Long): Boolean =
      try {
        (releaseCompleted.count == 0L || releaseCompleted.await(timeoutMs, TimeUnit.MILLISECONDS)) && confirmed
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        false
      }

    /**
     * Completed means the phase ended, while confirmed means it also succeeded.
     */
    fun isStopCompleted(): Boolean = stopCompleted.count == 0L
    fun isStopConfirmed(): Boolean = isStopCompleted() && stopConfirmed
    fun isReleaseCompleted(): Boolean = releaseCompleted.count == 0L
    fun isConfirmed(): Boolean = isReleaseCompleted() && confirmed
    fun attemptCount(): Int = releaseAttempts.get()
    /**
     * Stays null until both timestamps are set, and differences are floored at zero.
     */
    fun stopLatencyMs(): Long? = stopStartedAtMs?.let { started ->
      stopCompletedAtMs?.let { completed -> (completed - started).coerceAtLeast(0L) }
    }
    fun releaseLatencyMs(): Long? = releaseStartedAtMs?.let { started ->
      releaseCompletedAtMs?.let { completed -> (completed - started).coerceAtLeast(0L) }
    }
  }
}
