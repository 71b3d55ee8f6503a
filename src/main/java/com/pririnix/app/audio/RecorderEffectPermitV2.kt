package com.pririnix.app.audio

import java.util.concurrent.atomic.AtomicBoolean

/** At-most-once authorization for one exact effect instance. */
class RecorderEffectPermitV2 internal constructor(private val commitAction: () -> Boolean) {
  private val consumed = AtomicBoolean(false)

  /**
   * The flag flips before commitAction runs, so a false commit still uses up the permit and
   * commitAction runs at most once.
   */
  fun tryCommit(): Boolean = consumed.compareAndSet(false, true) && commitAction()
}
