package com.pririnix.app.audio

/**
 * Thread-safe holder of the override mic source and its owner.
 *
 * Owners:
 *   - `OWNER_NONE`        : no override installed.
 *   - `OWNER_ZERO_LATCH`  : installed through `set()`.
 *   - `OWNER_PROACTIVE`   : installed through `trySetProactive()` when proactive
 *                           mode is enabled and no source is installed.
 *
 * Cycle counter:
 *   - `incrementCycle()` advances the cycle count. It is reset by `set()` with
 *     source 0, by `clearIfOwner()`, `trySetProactive()` and `resetCycle()`.
 *
 * Generation token:
 *   - every state change through `set()`, `clearIfOwner()` or `trySetProactive()`
 *     increments `generation`. Callers keep the returned generation and check it
 *     with `stillCurrent()` to detect stale work.
 */
class LatchOverrideState {
    companion object {
        const val OWNER_NONE = 0
        const val OWNER_ZERO_LATCH = 1
        const val OWNER_PROACTIVE = 2
    }

    private val lock = Any()

    /**
     * The getters read these fields without the lock, so use snapshot() when several fields must
     * agree.
     */
    @Volatile private var sourceValue: Int = 0
    @Volatile private var ownerValue: Int = OWNER_NONE
    @Volatile private var generationValue: Int = 0
    @Volatile private var cycleValue: Int = 0
    @Volatile private var proactiveEnabledValue: Boolean = true
    @Volatile private var desiredRecordingValue: Boolean = false
    private val lifecycleLock = Any()

    val source: Int get() = sourceValue
    val owner: Int get() = ownerValue
    val generation: Int get() = generationValue
    val cycleCount: Int get() = cycleValue
    val proactiveEnabled: Boolean get() = proactiveEnabledValue
    val desiredRecording: Boolean get() = desiredRecordingValue

    /**
     * Install [source] as the active override owned by [owner] (owner becomes
     * `OWNER_NONE` when [source] is 0, which also resets the cycle counter).
     * Advances the generation token and returns the new generation so the caller
     * can stash it for staleness checks.
     */
    fun set(source: Int, owner: Int): Int = synchronized(lock) {
        sourceValue = source
        // A source of 0 means nothing is installed, so owner is forced to OWNER_NONE.
        ownerValue = if (source == 0) OWNER_NONE else owner
        if (source == 0) cycleValue = 0
        // Generations are compared only by equality, so wrapping past Int.MAX_VALUE still
        // registers as a change.
        generationValue++
        return generationValue
    }

    /**
     * Clear iff the current owner matches [expectedOwner]. Returns the new
     * generation on a real clear, or `null` when the owner does not match.
     */
    fun clearIfOwner(expectedOwner: Int): Int? = synchronized(lock) {
        // Passing OWNER_NONE while nothing is installed still succeeds and advances the
        // generation.
        if (ownerValue != expectedOwner) return null
        sourceValue = 0
        ownerValue = OWNER_NONE
        cycleValue = 0
        generationValue++
        return generationValue
    }

    /**
     * Atomically install a proactive source only when proactive mode is enabled
     * and no source is installed. Returns the committed generation, or null otherwise.
     */
    fun trySetProactive(micSource: Int): Int? = synchronized(lock) {
        // This never replaces an installed source, whichever owner holds it.
        if (!proactiveEnabledValue || sourceValue != 0) return null
        sourceValue = micSource
        ownerValue = OWNER_PROACTIVE
        cycleValue = 0
        generationValue++
        generationValue
    }

    /** Enable/disable the proactive path. Returns true only when the state changed. */
    fun setProactiveEnabled(enabled: Boolean): Boolean = synchronized(lock) {
        // The generation is left unchanged, so pending work stays current.
        val changed = proactiveEnabledValue != enabled
        proactiveEnabledValue = enabled
        changed
    }

    fun setDesiredRecording(desired: Boolean) = synchronized(lock) {
        desiredRecordingValue = desired
    }

    /**
     * Work is stale when any state change has advanced the generation or recording is no longer
     * desired.
     */
    fun stillCurrent(generation: Int): Boolean = synchronized(lock) {
        generation == generationValue && desiredRecordingValue
    }

    /**
     * Runs [block] under the lifecycle lock only while [generation] is still
     * current and recording is desired; returns null otherwise.
     */
    fun <T> runExclusiveIfCurrent(generation: Int, block: () -> T): T? = synchronized(lifecycleLock) {
        // Locks are taken in the order lifecycleLock then lock, and block runs holding
        // lifecycleLock, so it never overlaps a stop or prewarm block.
        if (!stillCurrent(generation)) null else block()
    }

    fun <T> runExclusiveStop(block: () -> T): T = synchronized(lifecycleLock) {
        // Cleared before block runs, so every later runExclusiveIfCurrent returns null until
        // recording is desired again.
        setDesiredRecording(false)
        block()
    }

    fun <T> runExclusivePrewarm(block: () -> T): T = synchronized(lifecycleLock) { block() }

    /** Increment + return current cycle count (post-increment semantics: 1, 2, ...). */
    fun incrementCycle(): Int = synchronized(lock) {
        // Source, owner and generation are untouched.
        cycleValue++
        return cycleValue
    }

    /** Reset cycle counter without changing source/owner/generation. */
    fun resetCycle() = synchronized(lock) {
        cycleValue = 0
    }

    /** Consistent snapshot of all fields. */
    fun snapshot(): Snapshot = synchronized(lock) {
        Snapshot(
            source = sourceValue,
            owner = ownerValue,
            generation = generationValue,
            cycleCount = cycleValue,
            proactiveEnabled = proactiveEnabledValue,
            desiredRecording = desiredRecordingValue,
        )
    }

    data class Snapshot(
        val source: Int,
        val owner: Int,
        val generation: Int,
        val cycleCount: Int,
        val proactiveEnabled: Boolean,
        val desiredRecording: Boolean,
    )
}
