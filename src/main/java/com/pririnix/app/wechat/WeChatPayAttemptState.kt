package com.pririnix.app.wechat

/**
 * Bounds every native WeChat payment completion to the exact in-flight order attempt.
 *
 * Each attempt carries a random 256-bit correlation nonce; a completion only matches when
 * both the prepay id and the nonce agree with the active attempt.
 */
class WeChatPayAttemptState(
  private val nowElapsedMs: () -> Long,
  private val randomBytes: (Int) -> ByteArray,
  private val ttlMs: Long = 10 * 60 * 1_000L,
) {
  data class Attempt(
    val prepayId: String,
    val correlation: String,
    val generation: Long,
    val expiresAtElapsedMs: Long,
  )

  enum class Completion { MATCHED, NO_ACTIVE, CORRELATION_MISMATCH, EXPIRED }

  private var active: Attempt? = null
  private var generation = 0L

  init {
    // The TTL must lie between ten seconds and fifteen minutes; the default of 600,000 ms is
    // within that range.
    require(ttlMs in 10_000L..900_000L)
  }

  @Synchronized
  fun tryBegin(prepayId: String): Attempt? {
    // Only one attempt may be in flight at a time.
    if (active != null) return null
    require(prepayId.isNotBlank() && prepayId.length <= 256)
    require(prepayId.none(Char::isISOControl))
    val entropy = randomBytes(32)
    require(entropy.size == 32) { "Payment correlation requires exactly 256 bits of entropy" }
    // Each byte is masked to 0..255 before formatting, so 32 bytes always yield 64 lowercase hex
    // chars; for example, byte -1 becomes "ff".
    val correlation = entropy.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    require(correlation.matches(CORRELATION_PATTERN))

    // The generation counter lets a timer tied to an older attempt with a reused correlation leave
    // a newer attempt untouched.
    generation += 1L
    val now = nowElapsedMs()
    require(now >= 0L)
    return Attempt(
      prepayId = prepayId,
      correlation = correlation,
      generation = generation,
      expiresAtElapsedMs = now + ttlMs,
    ).also { active = it }
  }

  @Synchronized
  fun complete(candidatePrepayId: String?, candidateCorrelation: String?): Completion {
    val current = active ?: return Completion.NO_ACTIVE
    // Expiry is checked before matching, so even a correct callback after the deadline clears the
    // attempt and reports EXPIRED.
    if (nowElapsedMs() >= current.expiresAtElapsedMs) {
      active = null
      return Completion.EXPIRED
    }
    if (candidatePrepayId != current.prepayId || candidateCorrelation != current.correlation) {
      // Preserve the correct pending callback if a stale/forged callback arrives first.
      return Completion.CORRELATION_MISMATCH
    }
    active = null
    return Completion.MATCHED
  }

  @Synchronized
  fun expireIfCurrent(correlation: String, generation: Long): Boolean {
    val current = active ?: return false
    if (current.correlation != correlation || current.generation != generation) return false
    // This only clears an attempt whose deadline has actually passed; an early timer call returns
    // false.
    if (nowElapsedMs() < current.expiresAtElapsedMs) return false
    active = null
    return true
  }

  @Synchronized
  fun cancelIfCurrent(correlation: String, generation: Long): Boolean {
    val current = active ?: return false
    // Unlike expireIfCurrent, this clears the attempt regardless of the deadline.
    if (current.correlation != correlation || current.generation != generation) return false
    active = null
    return true
  }

  /** Drops any active attempt and reports whether one existed. */
  @Synchronized
  fun cancel(): Boolean = (active != null).also { active = null }

  @Synchronized
  fun snapshotForTest(): Attempt? = active

  companion object {
    private val CORRELATION_PATTERN = Regex("^[a-f0-9]{64}$")
  }
}
