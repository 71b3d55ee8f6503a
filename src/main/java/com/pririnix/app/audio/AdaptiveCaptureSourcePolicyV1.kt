/*
 * A lock-guarded state machine that picks which audio capture source a recorder should use, judged
 * from per-frame level statistics. The caller drives it in order: beginSession, then
 * recorderOpened once a recorder is open, observeFrame for each frame, playbackStarted and
 * playbackEnded around playback, and stop at the end. Each call returns a Decision copy of the
 * state, whose shouldReopen asks the caller to reopen with the new source and whose shouldPersist
 * asks it to save the source. A run of dead frames moves the selection to the next untried source
 * in the plan; once every source is tried, it waits and retries the plan, then fails. Every
 * transition bumps generation, and captureGeneration ties frames to one physical recorder, so
 * stale callbacks can be rejected.
 */
package com.pririnix.app.audio

/**
 * Frame counts are consecutive frames, and deadLikePeakThreshold is the highest peak that still
 * counts as silence; monotonicMs is the only clock, used for retry deadlines.
 */
class AdaptiveCaptureSourcePolicyV1(
  private val supportsUnprocessed: Boolean,
  initialSource: Int = SOURCE_MIC,
  private var readySignalFrames: Int = 2,
  private var initialDeadFrames: Int = 8,
  private var steadyDeadFrames: Int = 12,
  private var postPlaybackDeadFrames: Int = 3,
  private var deadLikePeakThreshold: Int = 1,
  private var maxRecoveryRounds: Int = 2,
  private var recoveryDelaysMs: List<Long> = listOf(500L, 1_500L),
  private var recoveryResetSignalFrames: Int = 100,
  private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {

  init {
    // These ranges are checked only when the object is built, not when requested controls are
    // applied later.
    require(readySignalFrames in 1..10)
    require(initialDeadFrames in 2..100)
    require(steadyDeadFrames in 2..100)
    require(postPlaybackDeadFrames in 2..100)
    require(deadLikePeakThreshold in 0..8)
    require(maxRecoveryRounds in 0..2)
    // When recoveryDelaysMs is indexed, recoveryRound is always below maxRecoveryRounds, so this
    // size check keeps that index in bounds.
    require(recoveryDelaysMs.size >= maxRecoveryRounds)
    require(recoveryDelaysMs.all { it in 100L..5_000L })
    // signalRun is capped at recoveryResetSignalFrames, so a smaller cap would stop signalRun from
    // ever reaching readySignalFrames.
    require(recoveryResetSignalFrames >= readySignalFrames)
  }

  // observeFrame only evaluates frames in PROBING, READY and RETRY_WAIT; in every other phase
  // frames are dropped.
  enum class Phase { IDLE, PROBING, READY, PLAYBACK, SWITCHING, RETRY_WAIT, FAILED }

  data class Decision(
    val phase: Phase,
    val reason: String,
    val source: Int,
    val previousSource: Int,
    val generation: Int,
    val zeroRun: Int,
    val signalRun: Int,
    val shouldReopen: Boolean,
    val shouldPersist: Boolean,
    val recoveryRound: Int,
    val captureGeneration: Int,
  )

  data class Snapshot(
    val phase: Phase,
    val source: Int,
    val previousSource: Int,
    val generation: Int,
    val zeroRun: Int,
    val signalRun: Int,
    val postPlayback: Boolean,
    val attemptedSources: List<Int>,
    val recoveryRound: Int,
    val captureGeneration: Int,
  )

  data class ControlsReceipt(
    val requestedKey: String,
    val activeKey: String,
  ) {
    /**
     * False when the request was stored but deferred because the policy was not idle, unless it
     * matches the active controls anyway.
     */
    val applied: Boolean get() = requestedKey == activeKey
  }

  // The delay fallbacks of 500 and 1500 only apply if the list has fewer than two entries.
  fun activeControls(): AdaptiveCaptureControlsV1 = synchronized(lock) {
    AdaptiveCaptureControlsV1(
      readySignalFrames = readySignalFrames,
      initialDeadFrames = initialDeadFrames,
      steadyDeadFrames = steadyDeadFrames,
      postPlaybackDeadFrames = postPlaybackDeadFrames,
      deadLikePeakThreshold = deadLikePeakThreshold,
      maxRecoveryRounds = maxRecoveryRounds,
      recoveryFirstDelayMs = recoveryDelaysMs.getOrElse(0) { 500L },
      recoverySecondDelayMs = recoveryDelaysMs.getOrElse(1) { 1_500L },
      recoveryResetSignalFrames = recoveryResetSignalFrames,
      detailedTelemetryEnabled = detailedTelemetryEnabled,
      telemetryIntervalMs = telemetryIntervalMs,
    )
  }

  fun requestControls(controls: AdaptiveCaptureControlsV1): Boolean {
    return requestControlsReceipt(controls).applied
  }

  // Requested controls only take effect while idle; otherwise they wait for the next session.
  fun requestControlsReceipt(controls: AdaptiveCaptureControlsV1): ControlsReceipt = synchronized(lock) {
    // The request is kept even when not idle, so beginSession can apply it at the start of the
    // next session.
    requestedControls = controls
    if (phase == Phase.IDLE) {
      applyRequestedControlsLocked()
    }
    ControlsReceipt(
      requestedKey = controls.signature(),
      activeKey = activeControls().signature(),
    )
  }

  private fun applyRequestedControlsLocked() {
    // requestedControls is never cleared, so the same request is applied again at every
    // beginSession.
    val controls = requestedControls ?: return
    readySignalFrames = controls.readySignalFrames
    initialDeadFrames = controls.initialDeadFrames
    steadyDeadFrames = controls.steadyDeadFrames
    postPlaybackDeadFrames = controls.postPlaybackDeadFrames
    deadLikePeakThreshold = controls.deadLikePeakThreshold
    maxRecoveryRounds = controls.maxRecoveryRounds
    recoveryDelaysMs = listOf(controls.recoveryFirstDelayMs, controls.recoverySecondDelayMs)
    recoveryResetSignalFrames = controls.recoveryResetSignalFrames
    detailedTelemetryEnabled = controls.detailedTelemetryEnabled
    telemetryIntervalMs = controls.telemetryIntervalMs
  }

  private val lock = Any()
  // selectedSource is the source the policy wants, while physicalSource is the one last reported
  // open by recorderOpened.
  private var selectedSource = sanitizeSource(initialSource)
  private var phase = Phase.IDLE
  private var generation = 0
  // Zero means no switch is pending.
  private var previousSource = 0
  private var zeroRun = 0
  private var signalRun = 0
  private var postPlayback = false
  // Sources tried in the current round. Insertion order is kept so snapshots list them in the
  // order they were tried.
  private val attemptedSources = LinkedHashSet<Int>()
  private var recoveryRound = 0
  private var recoveryDueAtMs = 0L
  // Must equal the physicalGeneration passed to observeFrame; stop sets it to -1 so no frame
  // matches until beginSession resets it to 0 or recorderOpened sets it.
  private var captureGeneration = 0
  private var physicalSource = selectedSource
  private var detailedTelemetryEnabled = 1
  private var telemetryIntervalMs = 5_000L
  private var requestedControls: AdaptiveCaptureControlsV1? = null

  fun sourcePlan(): IntArray = synchronized(lock) { planLocked().toIntArray() }

  fun selectedPreference(): String = synchronized(lock) { preferenceName(selectedSource) }

  fun beginSession(persistedSource: Int?): Decision = synchronized(lock) {
    applyRequestedControlsLocked()
    // The persisted source wins over the current selection. For example, a persisted 9 with
    // supportsUnprocessed false becomes 1.
    selectedSource = sanitizeSource(
      persistedSource ?: selectedSource,
    )
    previousSource = 0
    phase = Phase.PROBING
    generation += 1
    zeroRun = 0
    signalRun = 0
    postPlayback = false
    attemptedSources.clear()
    attemptedSources.add(selectedSource)
    recoveryRound = 0
    recoveryDueAtMs = 0L
    captureGeneration = 0
    decisionLocked("SESSION_START", shouldReopen = false, shouldPersist = false)
  }

  fun recorderOpened(actualSource: Int, physicalGeneration: Int = 0): Decision = synchronized(lock) {
    val actual = sanitizeSource(actualSource)
    // If the recorder opened a different source than requested, previousSource keeps the requested
    // one. For example, selected 6 and actual 1 gives previous 6 and selected 1.
    previousSource = if (actual == selectedSource) 0 else selectedSource
    selectedSource = actual
    physicalSource = actual
    captureGeneration = physicalGeneration
    attemptedSources.add(actual)
    phase = Phase.PROBING
    generation += 1
    zeroRun = 0
    signalRun = 0
    decisionLocked("RECORDER_OPENED", shouldReopen = false, shouldPersist = false)
  }

  fun playbackStarted(): Decision = synchronized(lock) {
    // Leaving FAILED or IDLE takes beginSession or recorderOpened; playback calls only report that
    // they were ignored.
    if (phase == Phase.IDLE || phase == Phase.FAILED) {
      return@synchronized decisionLocked("PLAYBACK_IGNORED", shouldReopen = false, shouldPersist = false)
    }
    // A pending switch that never reopened falls back to the source that is physically open.
    if (phase == Phase.SWITCHING && selectedSource != physicalSource) {
      // Removing the unopened source from the attempted set lets the plan offer it again later.
      attemptedSources.remove(selectedSource)
      selectedSource = physicalSource
      previousSource = 0
    }
    phase = Phase.PLAYBACK
    generation += 1
    zeroRun = 0
    signalRun = 0
    postPlayback = false
    decisionLocked("PLAYBACK_STARTED", shouldReopen = false, shouldPersist = false)
  }

  // This call does not check for PLAYBACK first; any phase that is neither idle nor failed goes
  // back to probing with the short post-playback threshold.
  fun playbackEnded(): Decision = synchronized(lock) {
    if (phase == Phase.IDLE || phase == Phase.FAILED) {
      return@synchronized decisionLocked("PLAYBACK_IGNORED", shouldReopen = false, shouldPersist = false)
    }
    phase = Phase.PROBING
    generation += 1
    zeroRun = 0
    signalRun = 0
    postPlayback = true
    decisionLocked("POST_PLAYBACK_PROBE", shouldReopen = false, shouldPersist = false)
  }

  fun stop(): Decision = synchronized(lock) {
    // selectedSource is kept, so the next beginSession without a persisted value starts from it.
    phase = Phase.IDLE
    generation += 1
    zeroRun = 0
    signalRun = 0
    postPlayback = false
    attemptedSources.clear()
    captureGeneration = -1
    recoveryRound = 0
    recoveryDueAtMs = 0L
    decisionLocked("CAPTURE_STOPPED", shouldReopen = false, shouldPersist = false)
  }

  fun deferReopen(expectedGeneration: Int, actualSource: Int, physicalGeneration: Int): Decision? = synchronized(lock) {
    // Returns null for a stale call: the state moved on, a different physical recorder is open, or
    // no switch is pending.
    if (generation != expectedGeneration || captureGeneration != physicalGeneration || phase != Phase.SWITCHING) {
      return@synchronized null
    }
    if (selectedSource != actualSource) {
      attemptedSources.remove(selectedSource)
    }
    // The caller keeps the source it already has open and probing restarts on it, without asking
    // for a reopen.
    selectedSource = sanitizeSource(actualSource)
    attemptedSources.add(selectedSource)
    previousSource = 0
    zeroRun = 0
    signalRun = 0
    phase = Phase.PROBING
    generation += 1
    decisionLocked("SOURCE_SWITCH_DEFERRED", shouldReopen = false, shouldPersist = false)
  }

  // zeroRatio1000 is the share of zero samples in the frame, in thousandths.
  fun observeFrame(peakInt16: Int, rmsInt16: Int, zeroRatio1000: Int, physicalGeneration: Int = 0): Decision? = synchronized(lock) {
    if (physicalGeneration != captureGeneration) {
      return@synchronized null
    }
    if (phase != Phase.PROBING && phase != Phase.READY && phase != Phase.RETRY_WAIT) {
      return@synchronized null
    }
    // A frame counts as dead when it is near-silent, has no energy, or is almost all zero samples.
    val dead = peakInt16 <= deadLikePeakThreshold || rmsInt16 <= 0 || zeroRatio1000 >= 999
    if (!dead) {
      zeroRun = 0
      // With the default cap of 100, the run stops at 100. Reaching the cap clears recoveryRound,
      // so the retry budget is restored only after a long live stretch.
      signalRun = minOf(signalRun + 1, recoveryResetSignalFrames)
      if (signalRun >= recoveryResetSignalFrames) {
        recoveryRound = 0
      }
      // With readySignalFrames at 2, the second live frame in a row moves PROBING or RETRY_WAIT to
      // READY and asks the caller to persist the source.
      if (phase != Phase.READY && signalRun >= readySignalFrames) {
        val afterPlayback = postPlayback
        phase = Phase.READY
        generation += 1
        postPlayback = false
        // The attempted set is reset to just this source, so a later dead run walks the whole plan
        // again.
        attemptedSources.clear()
        attemptedSources.add(selectedSource)
        return@synchronized decisionLocked(
          if (afterPlayback) "POST_PLAYBACK_SIGNAL_READY" else "INITIAL_SIGNAL_READY",
          shouldReopen = false,
          shouldPersist = true,
        )
      }
      return@synchronized null
    }
    signalRun = 0
    if (phase == Phase.RETRY_WAIT) {
      // There is no timer: the wait ends only when a dead frame arrives after the deadline.
      if (monotonicMs() < recoveryDueAtMs) {
        return@synchronized null
      }
      // The retry reopens the current source and starts a fresh round in which only that source
      // counts as attempted.
      val retrySource = selectedSource
      attemptedSources.clear()
      attemptedSources.add(retrySource)
      zeroRun = 0
      previousSource = selectedSource
      phase = Phase.SWITCHING
      generation += 1
      return@synchronized decisionLocked("SOURCE_PLAN_RETRY", shouldReopen = true, shouldPersist = false)
    }
    zeroRun += 1
    val steady = phase == Phase.READY
    // postPlayback takes priority over steady. With the defaults, a probing source fails after 8
    // dead frames, a ready one after 12, and one probed after playback after 3.
    val threshold = when {
      postPlayback -> postPlaybackDeadFrames
      steady -> steadyDeadFrames
      else -> initialDeadFrames
    }
    if (zeroRun < threshold) {
      return@synchronized null
    }
    val afterPlayback = postPlayback
    // The plan starts with selectedSource, which is always in the attempted set, so this picks the
    // first fallback not yet tried.
    val next = planLocked().firstOrNull { it !in attemptedSources }
    if (next == null) {
      // Every planned source was tried: wait and retry the plan, or give up after the last round.
      if (recoveryRound < maxRecoveryRounds) {
        // With the defaults, the first exhausted plan waits 500 ms, the second 1500 ms, and the
        // third goes to FAILED.
        recoveryDueAtMs = monotonicMs() + recoveryDelaysMs[recoveryRound]
        recoveryRound += 1
        phase = Phase.RETRY_WAIT
        generation += 1
        return@synchronized decisionLocked("SOURCE_PLAN_RETRY_WAIT", shouldReopen = false, shouldPersist = false)
      }
      phase = Phase.FAILED
      generation += 1
      return@synchronized decisionLocked("SOURCE_PLAN_EXHAUSTED", shouldReopen = false, shouldPersist = false)
    }
    // zeroRun is not cleared here; recorderOpened or deferReopen clears it once the caller acts on
    // the switch.
    previousSource = selectedSource
    selectedSource = next
    attemptedSources.add(next)
    phase = Phase.SWITCHING
    generation += 1
    decisionLocked(
      when {
        afterPlayback -> "POST_PLAYBACK_DEAD_CAPTURE"
        steady -> "STEADY_DEAD_CAPTURE"
        else -> "INITIAL_DEAD_CAPTURE"
      },
      shouldReopen = true,
      shouldPersist = false,
    )
  }

  // Builds the level statistics from the peak alone: a peak of 0 becomes a frame with no energy
  // and all zero samples. It uses physicalGeneration 0, so it only counts while captureGeneration
  // is 0.
  fun observePeak(peakInt16: Int): Decision? = observeFrame(
    peakInt16 = peakInt16,
    rmsInt16 = if (peakInt16 > 0) 1 else 0,
    zeroRatio1000 = if (peakInt16 > 0) 0 else 1_000,
  )

  // attemptedSources is copied, so later changes do not show up in a returned snapshot.
  fun snapshot(): Snapshot = synchronized(lock) {
    Snapshot(
      phase = phase,
      source = selectedSource,
      previousSource = previousSource,
      generation = generation,
      zeroRun = zeroRun,
      signalRun = signalRun,
      postPlayback = postPlayback,
      attemptedSources = attemptedSources.toList(),
      recoveryRound = recoveryRound,
      captureGeneration = captureGeneration,
    )
  }

  // Callers must already hold lock, since this reads several fields without taking it.
  private fun decisionLocked(
    reason: String,
    shouldReopen: Boolean,
    shouldPersist: Boolean,
  ): Decision = Decision(
    phase = phase,
    reason = reason,
    source = selectedSource,
    previousSource = previousSource,
    generation = generation,
    zeroRun = zeroRun,
    signalRun = signalRun,
    shouldReopen = shouldReopen,
    shouldPersist = shouldPersist,
    recoveryRound = recoveryRound,
    captureGeneration = captureGeneration,
  )

  // Current source first, then the fixed fallback order without duplicates.
  private fun planLocked(): List<Int> {
    // For example, selected 7 without unprocessed support gives [7, 1, 6], and selected 1 with
    // support gives [1, 6, 9, 7].
    val result = mutableListOf<Int>()
    fun add(source: Int) {
      if (source !in result) result.add(source)
    }
    add(selectedSource)
    add(SOURCE_MIC)
    add(SOURCE_VOICE_RECOGNITION)
    if (supportsUnprocessed) add(SOURCE_UNPROCESSED)
    add(SOURCE_VOICE_COMMUNICATION)
    return result
  }

  // Unknown sources, and UNPROCESSED when it is not supported, both fall back to MIC.
  private fun sanitizeSource(source: Int): Int = when {
    !isCompiledSource(source) -> SOURCE_MIC
    source == SOURCE_UNPROCESSED && !supportsUnprocessed -> SOURCE_MIC
    else -> source
  }

  companion object {
    const val SOURCE_MIC = 1
    const val SOURCE_VOICE_RECOGNITION = 6
    const val SOURCE_VOICE_COMMUNICATION = 7
    const val SOURCE_UNPROCESSED = 9

    /**
     * Only these four constants are accepted; any other value is rejected here and replaced with
     * MIC by sanitizeSource.
     */
    fun isCompiledSource(source: Int): Boolean = source == SOURCE_MIC ||
      source == SOURCE_VOICE_RECOGNITION ||
      source == SOURCE_VOICE_COMMUNICATION ||
      source == SOURCE_UNPROCESSED

    /**
     * Any value not listed, including unknown ones, maps to voice_comm.
     */
    fun preferenceName(source: Int): String = when (source) {
      SOURCE_MIC -> "mic"
      SOURCE_VOICE_RECOGNITION -> "voice_recognition"
      SOURCE_UNPROCESSED -> "unprocessed"
      else -> "voice_comm"
    }
  }
}
