/*
 * A bounded queue of voice diagnostics events that persists its whole state as one binary snapshot
 * through storage on every change, and is drained by a read-then-acknowledge handshake. Events
 * come in through enqueue or enqueueFromJs. Each is checked against the active partition binding
 * and the schema, given the next sequence number, and appended; bounded-detail events are evicted
 * when the count or byte caps would be exceeded. A reader passes the durable ACK cursor to read
 * and gets a batch with a receipt, held in memory as the outstanding batch. It must acknowledge
 * that exact receipt and end sequence before a new batch is cut, and rotatePartition switches the
 * active partition and quarantines a departing principal's events. A failed storage write or load
 * makes the outbox unhealthy and tries to write a rollout-blocked sentinel; every public method of
 * the instance is @Synchronized.
 */
package com.pririnix.app.audio

import android.os.Build
import android.os.SystemClock
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Clocks, random source, platform description and monotonic domain are constructor parameters with
 * Android defaults. The default monotonic domain samples wallClockMs and monotonicClockMs once, at
 * construction, so every event from one instance carries the same anchor pair and the same process
 * and domain ids.
 */
class NativeVoiceDiagnosticsOutboxV2(
  private val storage: NativeVoiceDiagnosticsStorageV2,
  private val build: NativeVoiceDiagnosticBuildV2,
  private val random: SecureRandom = SecureRandom(),
  private val wallClockMs: () -> Long = { System.currentTimeMillis() },
  private val monotonicClockMs: () -> Long = { SystemClock.elapsedRealtime() },
  private val platform: Platform = Platform.android(),
  private val monotonicDomain: NativeVoiceDiagnosticMonotonicDomainV2 =
    NativeVoiceDiagnosticMonotonicDomainV2(
      processInstanceId = RecorderSecureIdV2.generate("process", random),
      monotonicClockDomainId = RecorderSecureIdV2.generate("monodomain", random),
      monotonicClock = "ELAPSED_REALTIME",
      monotonicAnchorWallTimeMs = wallClockMs(),
      monotonicAnchorValueMs = monotonicClockMs(),
      bootCountSupported = false,
      bootCount = null
    )
) {
  data class Platform(
    val osApi: Int,
    val osRelease: String,
    val manufacturer: String,
    val model: String
  ) {
    companion object {
      /**
       * Reads the device description from Build. It cuts the release string to 40 characters and
       * manufacturer and model to 80, and substitutes "UNKNOWN" where Build gives null.
       */
      fun android(): Platform =
        Platform(
          osApi = Build.VERSION.SDK_INT,
          osRelease =
            Build.VERSION.RELEASE?.take(40) ?: "UNKNOWN",
          manufacturer =
            Build.MANUFACTURER?.take(80) ?: "UNKNOWN",
          model = Build.MODEL?.take(80) ?: "UNKNOWN"
        )
    }
  }

  // The one batch handed out by read and not yet acknowledged. It holds copies of the selected
  // events, so a repeated read returns the same receipt, range and events. It lives only in memory
  // and is not part of the encoded State, so after a restart there is no outstanding batch and the
  // next read cuts a new one with a fresh receipt.
  private data class OutstandingBatch(
    val receipt: String,
    val startSequence: Long,
    val endSequence: Long,
    val partitionBinding: NativeVoiceDiagnosticPartitionBindingV2,
    val events: List<NativeVoiceDiagnosticEventV2>
  )

  // Starts as build.ready. Code in this class only ever sets it to false, so once a load, commit
  // or sentinel write fails, the instance stays closed until it is recreated.
  private var healthy: Boolean = build.ready
  // The durable snapshot. It is replaced only by the decoded store in init or by commit after
  // storage.write succeeds.
  private var state: State = State()
  // Cleared by acknowledge and by a rotation that actually commits, but not by a replayed
  // rotation.
  private var outstandingBatch: OutstandingBatch? = null

  // monotonicDomain.validate() runs outside the try, so a failure there propagates out of the
  // constructor instead of closing the outbox.
  init {
    monotonicDomain.validate()
    if (healthy) {
      try {
        // A sentinel left by an earlier failure is handled like a corrupt store: error() throws
        // into the catch below, which closes the outbox and keeps the sentinel set.
        if (storage.rolloutBlockedSentinel()) {
          error("durable diagnostics loss sentinel")
        }
        // A null read means no snapshot exists yet, so the default State starts at nextSequence 1
        // with ACK cursor 0. decode throws on any malformed snapshot, which also lands in the
        // catch.
        state = storage.read()?.let(::decode) ?: State()
      } catch (error: Throwable) {
        healthy = false
        // The core drop count starts at 1 so that isReady and status both report the loss. The
        // state from the store is discarded.
        state = State(coreDropCount = 1L)
        try {
          storage.markRolloutBlockedSentinel()
        } catch (_: Throwable) {
          // Outbox remains closed even if the sentinel cannot be written.
        }
      }
    }
  }

  // Same expression as status().ready. No code here lowers coreDropCount or schemaRejectCount, so
  // one core drop or one schema reject keeps this false for as long as that state is stored.
  @Synchronized
  fun isReady(): Boolean =
    healthy &&
      build.ready &&
      storage.durable &&
      state.coreDropCount == 0L &&
      state.schemaRejectCount == 0L &&
      currentActivePartitionReady()

  // Commits the incremented drop count, then writes the sentinel whether or not the commit
  // succeeded. Returns true only when both succeed; a failed commit already sets healthy to false.
  @Synchronized
  fun recordWriterCoreDrop(): Boolean {
    // Unhealthy or unready outboxes record nothing and report false.
    if (!healthy || !build.ready) return false
    val nextState =
      state.copy(coreDropCount = state.coreDropCount.increment())
    val committed = commit(nextState)
    try {
      storage.markRolloutBlockedSentinel()
    } catch (_: Throwable) {
      healthy = false
    }
    return committed && healthy
  }

  // Returns false when the outbox is closed or when the commit fails; a failed commit also closes
  // the outbox.
  @Synchronized
  fun recordWriterDetailEviction(): Boolean {
    if (!healthy || !build.ready) return false
    return commit(state.copy(detailEvictionCount = state.detailEvictionCount.increment()))
  }

  // Moves the outbox from one partition binding to another. It checks the per-reason shape, then
  // either replays a previous rotation with the same id or commits a new state. When the principal
  // changes, that state drops the old principal's queued events and counts them as quarantined.
  // Throws IllegalArgumentException on invalid input and IllegalStateException when closed or when
  // the commit fails.
  @Synchronized
  fun rotatePartition(
    rotationId: String,
    previousPartitionBinding: NativeVoiceDiagnosticPartitionBindingV2?,
    nextPartitionBinding: NativeVoiceDiagnosticPartitionBindingV2?,
    reason: String
  ): NativeVoiceDiagnosticsRotationV2 {
    ensureReady()
    require(NativeVoiceDiagnosticScopeV2.validId(rotationId))
    require(reason in setOf("LOGIN", "LOGOUT", "ACCOUNT_SWITCH", "RESET"))
    // The outgoing binding may carry an older schema digest, but the incoming one must match the
    // current schema.
    previousPartitionBinding?.validateAgainst(build, requireCurrentSchema = false)
    nextPartitionBinding?.validateAgainst(build, requireCurrentSchema = true)
    // LOGOUT needs a previous binding and no next one, LOGIN needs a next one, RESET needs a
    // previous one, and ACCOUNT_SWITCH needs both with different principals.
    when (reason) {
      "LOGOUT" -> require(
        previousPartitionBinding != null && nextPartitionBinding == null
      )
      "LOGIN" -> require(nextPartitionBinding != null)
      "RESET" -> require(previousPartitionBinding != null)
      "ACCOUNT_SWITCH" -> require(
        previousPartitionBinding != null &&
          nextPartitionBinding != null &&
          previousPartitionBinding.principalBinding != nextPartitionBinding.principalBinding
      )
    }
    // Hashes the reason and both bindings, so a retry with the same id can be told apart from a
    // conflicting reuse of that id.
    val fingerprint =
      rotationFingerprint(
        previousPartitionBinding,
        nextPartitionBinding,
        reason
      )
    // Only the most recent rotation id is remembered. Repeating it with the same fingerprint
    // returns the stored quarantine count and current binding without committing anything; an
    // older id is not treated as a replay and goes through the checks below.
    if (rotationId == state.lastRotationId) {
      require(fingerprint == state.lastRotationFingerprint) {
        "conflicting diagnostics rotation replay"
      }
      return NativeVoiceDiagnosticsRotationV2(
        decision = "REPLAY",
        quarantinedEventCount = state.lastRotationQuarantinedEventCount,
        activePartitionBinding = state.activePartitionBinding,
        status = status(wallClockMs())
      )
    }
    // The caller must name the binding that is active now. For a first LOGIN that means passing
    // null for previous while nothing is active.
    require(previousPartitionBinding == state.activePartitionBinding) {
      "previous diagnostics partition is stale"
    }
    val previousPrincipal = previousPartitionBinding?.principalBinding
    val nextPrincipal = nextPartitionBinding?.principalBinding
    // Quarantine applies only when a previous principal exists and differs from the next one,
    // including LOGOUT where next is null. Example: events A1, A2 (core) and A3 for principal A;
    // LOGOUT gives quarantined 3, droppedCore 1 and remaining empty.
    val quarantined =
      if (
        previousPrincipal != null &&
          previousPrincipal != nextPrincipal
      ) {
        state.events.count {
          it.partitionBinding.principalBinding == previousPrincipal
        }.toLong()
      } else {
        0L
      }
    // Core events belonging to the departing principal also count as core drops, so rotating one
    // out makes the outbox report not ready.
    val droppedCore =
      if (
        previousPrincipal != null &&
          previousPrincipal != nextPrincipal
      ) {
        state.events.count {
          it.partitionBinding.principalBinding == previousPrincipal &&
            it.deliveryClass ==
              NativeVoiceDiagnosticDeliveryV2.UNSAMPLED_CORE
        }.toLong()
      } else {
        0L
      }
    // A same-principal rotation, such as a RESET to a new artifact binding, keeps every queued
    // event, including those bound to the old partition.
    val remaining =
      if (
        previousPrincipal != null &&
          previousPrincipal != nextPrincipal
      ) {
        state.events.filterNot {
          it.partitionBinding.principalBinding == previousPrincipal
        }
      } else {
        state.events
      }
    // Events of other principals that survive the removal still need somewhere to go, so a
    // rotation that leaves events behind must name a next partition; otherwise it throws.
    require(remaining.isEmpty() || nextPrincipal != null)
    // When removal empties the queue, the ACK cursor jumps to the last removed sequence. Example:
    // cursor 10, events 11..14 all of the old principal, nextSequence 15; after LOGOUT the cursor
    // is 14 and the queue is empty, which keeps the decode rules ack < nextSequence and first
    // event > ack. When events remain, the cursor stays, so readers resume from the same place.
    val newAckThrough =
      if (
        previousPrincipal != null &&
          previousPrincipal != nextPrincipal &&
          remaining.isEmpty()
      ) {
        state.events.lastOrNull()?.sequence ?: state.ackThroughSequence
      } else {
        state.ackThroughSequence
      }
    val nextState =
      state.copy(
        ackThroughSequence = newAckThrough,
        events = remaining,
        coreDropCount = state.coreDropCount.incrementBy(droppedCore),
        quarantinedEventCount =
          state.quarantinedEventCount.incrementBy(quarantined),
        activePartitionBinding = nextPartitionBinding,
        lastRotationId = rotationId,
        lastRotationFingerprint = fingerprint,
        lastRotationQuarantinedEventCount = quarantined
      )
    // If the commit fails, state is unchanged, the outbox is already unhealthy, and this throws.
    check(commit(nextState)) { "diagnostics rotation was not durably committed" }
    // The outstanding batch may reference quarantined events. After this line, acknowledge with
    // its receipt throws and the reader must read again.
    outstandingBatch = null
    return NativeVoiceDiagnosticsRotationV2(
      decision = "ROTATED",
      quarantinedEventCount = quarantined,
      activePartitionBinding = nextPartitionBinding,
      status = status(wallClockMs())
    )
  }

  // Native events are stamped with the current clocks and have no caller sequence, so the stored
  // originEventSequence becomes the assigned queue sequence.
  @Synchronized
  fun enqueue(
    eventName: String,
    deliveryClass: NativeVoiceDiagnosticDeliveryV2,
    scope: NativeVoiceDiagnosticScopeV2,
    fields: Map<String, NativeVoiceDiagnosticValueV2> = emptyMap()
  ): Boolean =
    enqueueWithOrigin(
      eventName = eventName,
      deliveryClass = deliveryClass,
      origin = NativeVoiceDiagnosticOriginV2.ANDROID_NATIVE,
      scope = scope,
      originWallTimeMs = wallClockMs(),
      originMonotonicTimeMs = monotonicClockMs(),
      originMonotonicSupported = true,
      originEventSequence = null,
      fields = fields
    )

  // The caller supplies its own times and sequence. A null monotonic time becomes 0, which passes
  // validation only when originMonotonicSupported is false.
  @Synchronized
  fun enqueueFromJs(
    eventName: String,
    deliveryClass: NativeVoiceDiagnosticDeliveryV2,
    scope: NativeVoiceDiagnosticScopeV2,
    originWallTimeMs: Long,
    originMonotonicTimeMs: Long?,
    originMonotonicSupported: Boolean,
    originEventSequence: Long,
    fields: Map<String, NativeVoiceDiagnosticValueV2>
  ): Boolean =
    enqueueWithOrigin(
      eventName = eventName,
      deliveryClass = deliveryClass,
      origin = NativeVoiceDiagnosticOriginV2.ANDROID_JS,
      scope = scope,
      originWallTimeMs = originWallTimeMs,
      originMonotonicTimeMs = originMonotonicTimeMs ?: 0L,
      originMonotonicSupported = originMonotonicSupported,
      originEventSequence = originEventSequence,
      fields = fields
    )

  // Returns true only when the event is validated, fits the caps and is durably committed.
  // Validation and size failures are counted as schema rejects; a full queue with nothing
  // evictable is counted as a core drop.
  @Synchronized
  private fun enqueueWithOrigin(
    eventName: String,
    deliveryClass: NativeVoiceDiagnosticDeliveryV2,
    origin: NativeVoiceDiagnosticOriginV2,
    scope: NativeVoiceDiagnosticScopeV2,
    originWallTimeMs: Long,
    originMonotonicTimeMs: Long,
    originMonotonicSupported: Boolean,
    originEventSequence: Long?,
    fields: Map<String, NativeVoiceDiagnosticValueV2>
  ): Boolean {
    if (!healthy || !build.ready) return false
    // With no active partition, before LOGIN or after LOGOUT, the event is refused without
    // touching any counter.
    val activePartition = state.activePartitionBinding ?: return false
    val accepted =
      runCatching {
        activePartition.validateAgainst(build, requireCurrentSchema = true)
        require(validEventName(eventName))
        // JS origin and membership in the JS event name list must agree: JS cannot send
        // native-only names, and native code cannot send JS names.
        require(
          (origin == NativeVoiceDiagnosticOriginV2.ANDROID_JS) ==
            (eventName in NativeVoiceDiagnosticSchemaV2.JS_EVENT_NAMES)
        )
        require(originWallTimeMs >= 0L && originMonotonicTimeMs >= 0L)
        require(originMonotonicSupported || originMonotonicTimeMs == 0L)
        require(originEventSequence == null || originEventSequence > 0L)
        scope.validate()
        // The scope's principal id and epoch must equal the active partition's principal, so an
        // event cannot be filed under another account.
        require(
          scope.telemetryPrincipalId ==
            activePartition.principalBinding.telemetryPrincipalId &&
            scope.telemetryPrincipalEpoch ==
            activePartition.principalBinding.telemetryPrincipalEpoch
        )
        validateFields(fields)
        require(NativeVoiceDiagnosticSchemaV2.accepts(eventName, fields))
        // runCatching turns any exception from the checks above into a rejection.
        true
      }.getOrDefault(false)
    if (!accepted) {
      // The commit result is ignored; if the write fails, the outbox is closed anyway.
      commitCounters(state.copy(schemaRejectCount = state.schemaRejectCount.increment()))
      return false
    }
    // nextSequence advances only in the successful commit below, so rejected or dropped events do
    // not use up sequence numbers.
    val sequence = state.nextSequence
    val event =
      NativeVoiceDiagnosticEventV2(
        sequence = sequence,
        eventId = RecorderSecureIdV2.generate("diag", random),
        eventName = eventName,
        deliveryClass = deliveryClass,
        origin = origin,
        scope = scope,
        originWallTimeMs = originWallTimeMs,
        originMonotonicTimeMs = originMonotonicTimeMs,
        originMonotonicSupported = originMonotonicSupported,
        originEventSequence = originEventSequence ?: sequence,
        schemaRevision = SCHEMA_REVISION,
        partitionBinding = activePartition,
        monotonicDomain = monotonicDomain,
        build = build,
        osApi = platform.osApi,
        osRelease = platform.osRelease,
        manufacturer = platform.manufacturer,
        model = platform.model,
        fields = fields.toSortedMap()
      )
    // The size check uses the full encoding, including build, partition, scope and platform data,
    // not just the fields.
    if (encodeEvent(event).size > MAX_EVENT_BYTES) {
      commitCounters(state.copy(schemaRejectCount = state.schemaRejectCount.increment()))
      return false
    }
    val events = state.events.toMutableList()
    var evictions = state.detailEvictionCount
    // Each pass removes the oldest BOUNDED_DETAIL event and re-checks. Example: with 512 events
    // queued, 512 + 1 > MAX_EVENTS, one detail event goes, and 511 + 1 fits. A large event can
    // force several removals under the byte cap. Each check re-encodes the whole list to sum its
    // bytes.
    while (events.exceedsWith(event)) {
      val index = events.indexOfFirst { item ->
        item.deliveryClass == NativeVoiceDiagnosticDeliveryV2.BOUNDED_DETAIL
      }
      // Only core events are left and the queue is still full, so the new event is dropped as a
      // core drop. The stored queue keeps the detail events removed in this call, so they are not
      // counted as evicted.
      if (index < 0) {
        commitCounters(
          state.copy(
            coreDropCount = state.coreDropCount.increment()
          )
        )
        return false
      }
      events.removeAt(index)
      evictions = evictions.increment()
    }
    // queueHighWater is taken after the add, so it counts the new event.
    events.add(event)
    return commit(
      state.copy(
        nextSequence = sequence.increment(),
        events = events.toList(),
        queueHighWater = maxOf(state.queueHighWater, events.size),
        enqueueCount = state.enqueueCount.increment(),
        detailEvictionCount = evictions
      )
    )
  }

  // True when adding the event would exceed MAX_EVENTS in count or MAX_EVENTS_BYTES in summed
  // event encodings; the snapshot header is not included in that sum.
  private fun List<NativeVoiceDiagnosticEventV2>.exceedsWith(
    event: NativeVoiceDiagnosticEventV2
  ): Boolean {
    if (size + 1 > MAX_EVENTS) return true
    return encodedEventsBytes() + encodeEvent(event).size >
      MAX_EVENTS_BYTES
  }

  // Hands out at most one batch at a time, from the oldest unacknowledged partition. The caller
  // must then acknowledge that batch's receipt and end sequence. A retry before the
  // acknowledgement gets the same batch back.
  @Synchronized
  fun read(
    partitionBinding: NativeVoiceDiagnosticPartitionBindingV2,
    afterSequence: Long,
    limit: Int,
    maxBytes: Int,
    nowMs: Long = wallClockMs()
  ): NativeVoiceDiagnosticsReadV2 {
    // Parameter ranges are checked before readiness, so a bad argument throws
    // IllegalArgumentException even when the outbox is closed.
    require(
      afterSequence >= 0L &&
        limit in 1..MAX_READ_EVENTS &&
        maxBytes in 1..MAX_READ_BYTES
    )
    ensureReady()
    partitionBinding.validateAgainst(build, requireCurrentSchema = false)
    // The caller's cursor must equal the durable ACK cursor exactly, so a reader can neither skip
    // ahead nor re-read below what was acknowledged.
    require(afterSequence == state.ackThroughSequence) {
      "diagnostics read cursor must equal the durable contiguous ACK cursor"
    }
    // A pending batch is returned unchanged, with the same receipt and range. limit and maxBytes
    // of this call are not applied to it.
    outstandingBatch?.let { outstanding ->
      require(outstanding.partitionBinding == partitionBinding) {
        "diagnostics read partition does not match the outstanding batch"
      }
      val events = outstanding.events.map { it.copy() }
      val hasMore = state.events.any { it.sequence > outstanding.endSequence }
      return NativeVoiceDiagnosticsReadV2(
        events = events,
        batchReceipt = outstanding.receipt,
        batchStartSequence = outstanding.startSequence,
        batchEndSequence = outstanding.endSequence,
        partitionBinding = outstanding.partitionBinding,
        nextSequence = outstanding.endSequence,
        hasMore = hasMore,
        status = status(nowMs)
      )
    }
    // Batches drain in queue order, so the request must name the partition of the oldest queued
    // event. An empty queue accepts any binding.
    val pendingPartition = state.events.firstOrNull()?.partitionBinding
    require(pendingPartition == null || pendingPartition == partitionBinding) {
      "diagnostics read must start with the oldest unacknowledged partition"
    }
    val selected = mutableListOf<NativeVoiceDiagnosticEventV2>()
    var bytes = 0
    // Stops at the first event from another partition, so a batch never spans partitions. The
    // first event is taken unless its own encoding exceeds maxBytes. Example: maxBytes 10000 with
    // events of 4000 bytes each gives two events (8000), because a third would reach 12000. A
    // single 12000-byte first event gives an empty batch.
    for (event in state.events) {
      if (event.partitionBinding != partitionBinding) break
      val encoded = encodeEvent(event)
      if (
        (selected.isNotEmpty() &&
          (selected.size >= limit || bytes + encoded.size > maxBytes)) ||
        encoded.size > maxBytes
      ) {
        break
      }
      selected.add(event)
      bytes += encoded.size
    }
    // With nothing selected there is no batch and no receipt, nextSequence equals the ACK cursor,
    // and the reported binding falls back to the head event's partition, which is null when the
    // queue is empty.
    val endSequence = selected.lastOrNull()?.sequence ?: state.ackThroughSequence
    val batch =
      if (selected.isEmpty()) {
        null
      } else {
        // A fresh random receipt ties the later acknowledge to this exact selection.
        OutstandingBatch(
          receipt =
            RecorderSecureIdV2.generate(
              "diagbatch",
              random
            ),
          startSequence = selected.first().sequence,
          endSequence = selected.last().sequence,
          partitionBinding = partitionBinding,
          events = selected.map { it.copy() }
        ).also { outstandingBatch = it }
      }
    return NativeVoiceDiagnosticsReadV2(
      events = selected,
      batchReceipt = batch?.receipt,
      batchStartSequence = batch?.startSequence,
      batchEndSequence = batch?.endSequence,
      partitionBinding = batch?.partitionBinding ?: pendingPartition,
      nextSequence = endSequence,
      hasMore = state.events.any { it.sequence > endSequence },
      status = status(nowMs)
    )
  }

  // Accepts only the exact outstanding batch: same partition, same receipt, and an ACK sequence
  // equal to its end sequence. A partial acknowledgement is not possible.
  @Synchronized
  fun acknowledge(
    partitionBinding: NativeVoiceDiagnosticPartitionBindingV2,
    batchReceipt: String,
    ackThroughSequence: Long
  ): NativeVoiceDiagnosticsStatusV2 {
    require(ackThroughSequence >= 0L)
    ensureReady()
    partitionBinding.validateAgainst(build, requireCurrentSchema = false)
    val batch = outstandingBatch
      ?: throw IllegalArgumentException("no diagnostics batch is awaiting ACK")
    require(
      partitionBinding == batch.partitionBinding &&
        batchReceipt == batch.receipt &&
        ackThroughSequence == batch.endSequence
    ) {
      "diagnostics ACK does not match the exact outstanding read receipt"
    }
    // When no stored event is at or below the sequence, nothing is committed, but the batch is
    // still cleared below.
    val ackedCount = state.events.count { it.sequence <= ackThroughSequence }
    if (ackedCount > 0) {
      val remaining = state.events.filterNot { it.sequence <= ackThroughSequence }
      // If the commit fails, check throws before the batch is cleared, and the outbox is already
      // unhealthy.
      check(
        commit(
          state.copy(
            ackThroughSequence = ackThroughSequence,
            events = remaining,
            ackCount = state.ackCount + ackedCount
          )
        )
      )
    }
    outstandingBatch = null
    return status(wallClockMs())
  }

  // oldestAgeMs measures from the head event's origin wall time, is clamped at zero, and is null
  // for an empty queue. Unlike ready, rolloutBlocked ignores partition readiness, so with no
  // active partition the status can show not ready while not blocked.
  @Synchronized
  fun status(nowMs: Long = wallClockMs()): NativeVoiceDiagnosticsStatusV2 {
    val head = state.events.firstOrNull()
    val ageMs = head?.let { maxOf(0L, nowMs - it.originWallTimeMs) }
    return NativeVoiceDiagnosticsStatusV2(
      ready =
        healthy &&
          build.ready &&
          storage.durable &&
          state.coreDropCount == 0L &&
          state.schemaRejectCount == 0L &&
          currentActivePartitionReady(),
      durable = storage.durable,
      queueDepth = state.events.size,
      queueHighWater = state.queueHighWater,
      ackThroughSequence = state.ackThroughSequence,
      oldestAgeMs = ageMs,
      enqueueCount = state.enqueueCount,
      ackCount = state.ackCount,
      detailEvictionCount = state.detailEvictionCount,
      coreDropCount = state.coreDropCount,
      schemaRejectCount = state.schemaRejectCount,
      quarantinedEventCount = state.quarantinedEventCount,
      activePartitionBinding = state.activePartitionBinding,
      headPartitionBinding = head?.partitionBinding,
      rolloutBlocked =
        !healthy ||
          !build.ready ||
          !storage.durable ||
          state.coreDropCount > 0L ||
          state.schemaRejectCount > 0L
    )
  }

  // The result is dropped on purpose; a failed write has already closed the outbox inside commit.
  private fun commitCounters(next: State) {
    commit(next)
  }

  // Writes first and swaps the in-memory state only on success, so memory never gets ahead of
  // storage. encode runs inside the try, so an oversized snapshot closes the outbox the same way a
  // failed write does.
  private fun commit(next: State): Boolean {
    return try {
      storage.write(encode(next))
      state = next
      true
    } catch (error: Throwable) {
      healthy = false
      try {
        storage.markRolloutBlockedSentinel()
      } catch (_: Throwable) {
        // Outbox stays unhealthy even if the sentinel cannot be written.
      }
      false
    }
  }

  // Checks only health and build readiness, not durability or counters, so read and acknowledge
  // keep working after a core drop or schema reject.
  private fun ensureReady() {
    check(healthy && build.ready) { "native diagnostics outbox unavailable" }
  }

  // False when nothing is active or when the active binding no longer validates against the
  // current build and schema.
  private fun currentActivePartitionReady(): Boolean =
    try {
      val active = state.activePartitionBinding
      active?.validateAgainst(build, requireCurrentSchema = true)
      state.activePartitionBinding != null
    } catch (_: Throwable) {
      false
    }

  // Layout: magic prefix, format version, counters, nullable active binding, rotation memory, then
  // the event count and each event as a length-prefixed encodeEvent block. decode reads the same
  // order, so any change here must be mirrored there.
  private fun encode(state: State): ByteArray {
    val bytes =
      ByteArrayOutputStream().use { buffer ->
        DataOutputStream(buffer).use { output ->
          output.write(MAGIC)
          // The stored format version; decode checks the same value.
          output.writeInt(FORMAT_VERSION)
          output.writeLong(state.nextSequence)
          output.writeLong(state.ackThroughSequence)
          output.writeInt(state.queueHighWater)
          output.writeLong(state.enqueueCount)
          output.writeLong(state.ackCount)
          output.writeLong(state.detailEvictionCount)
          output.writeLong(state.coreDropCount)
          output.writeLong(state.schemaRejectCount)
          output.writeLong(state.quarantinedEventCount)
          output.writeNullablePartition(state.activePartitionBinding)
          output.writeNullableText(state.lastRotationId)
          output.writeNullableText(state.lastRotationFingerprint)
          output.writeLong(state.lastRotationQuarantinedEventCount)
          output.writeInt(state.events.size)
          for (event in state.events) {
            val encoded = encodeEvent(event)
            output.writeInt(encoded.size)
            output.write(encoded)
          }
        }
        buffer.toByteArray()
      }
    // The whole snapshot is capped at MAX_STORE_BYTES; a larger one throws
    // IllegalArgumentException.
    require(
      bytes.size <=
        MAX_STORE_BYTES
    )
    return bytes
  }

  // Rebuilds State from a snapshot and rejects anything that breaks the invariants the rest of the
  // class relies on. Any failure throws and, from init, closes the outbox.
  private fun decode(bytes: ByteArray): State {
    require(bytes.size <= MAX_STORE_BYTES)
    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
      val magic = ByteArray(MAGIC.size)
      input.readFully(magic)
      require(MAGIC.contentEquals(magic) && input.readInt() == FORMAT_VERSION)
      val nextSequence = input.readLong()
      val ackThroughSequence = input.readLong()
      val queueHighWater = input.readInt()
      val enqueueCount = input.readLong()
      val ackCount = input.readLong()
      val detailEvictionCount = input.readLong()
      val coreDropCount = input.readLong()
      val schemaRejectCount = input.readLong()
      val quarantinedEventCount = input.readLong()
      val activePartitionBinding = input.readNullablePartition()
      val lastRotationId = input.readNullableText()
      val lastRotationFingerprint = input.readNullableText()
      val lastRotationQuarantinedEventCount = input.readLong()
      val eventCount = input.readInt()
      // ackThroughSequence must lie in 0 until nextSequence, the queue and high water must stay
      // within MAX_EVENTS, all counters must be non-negative, and rotation id and fingerprint must
      // both be present or both be absent.
      require(
        nextSequence > 0L &&
          ackThroughSequence >= 0L &&
          ackThroughSequence < nextSequence &&
          queueHighWater in
          0..MAX_EVENTS &&
          eventCount in
          0..MAX_EVENTS &&
          listOf(
            enqueueCount,
            ackCount,
            detailEvictionCount,
            coreDropCount,
            schemaRejectCount,
            quarantinedEventCount,
            lastRotationQuarantinedEventCount
          ).all { it >= 0L } &&
          (lastRotationId == null) == (lastRotationFingerprint == null)
      )
      val events =
        ArrayList<NativeVoiceDiagnosticEventV2>(eventCount).apply {
          repeat(eventCount) {
            val length = input.readInt()
            require(
              length in 1..MAX_EVENT_BYTES
            )
            val encoded = ByteArray(length)
            input.readFully(encoded)
            add(decodeEvent(encoded))
          }
        }
      // Trailing bytes after the last event make the snapshot invalid.
      require(input.available() == 0)
      // Sequences must be strictly increasing, below nextSequence and above the ACK cursor. The
      // `!= false` form lets an empty list pass.
      require(events.zipWithNext().all { (left, right) -> left.sequence < right.sequence })
      require(events.lastOrNull()?.sequence?.let { it < nextSequence } != false)
      require(events.firstOrNull()?.sequence?.let { it > ackThroughSequence } != false)
      return State(
        nextSequence,
        ackThroughSequence,
        events,
        queueHighWater,
        enqueueCount,
        ackCount,
        detailEvictionCount,
        coreDropCount,
        schemaRejectCount,
        quarantinedEventCount,
        activePartitionBinding,
        lastRotationId,
        lastRotationFingerprint,
        lastRotationQuarantinedEventCount
      )
    }
  }

  // Enum values are stored by ordinal, so reordering the enum entries would change the meaning of
  // stored events. Fields are written in sorted key order, so equal events encode to equal bytes.
  private fun encodeEvent(event: NativeVoiceDiagnosticEventV2): ByteArray =
    ByteArrayOutputStream().use { buffer ->
      DataOutputStream(buffer).use { output ->
        output.writeLong(event.sequence)
        output.writeText(event.eventId)
        output.writeText(event.eventName)
        output.writeInt(event.deliveryClass.ordinal)
        output.writeInt(event.origin.ordinal)
        output.writeInt(event.scope.scopeKind.ordinal)
        output.writeLong(event.originWallTimeMs)
        output.writeLong(event.originMonotonicTimeMs)
        output.writeBoolean(event.originMonotonicSupported)
        output.writeLong(event.originEventSequence)
        output.writeInt(event.schemaRevision)
        output.writePartition(event.partitionBinding)
        output.writeMonotonicDomain(event.monotonicDomain)
        output.writeText(event.build.appVersion)
        output.writeLong(event.build.appBuild)
        output.writeText(event.build.releaseChannel)
        // checkNotNull throws IllegalStateException when the build identity lacks these values.
        output.writeText(checkNotNull(event.build.identity.nativeInputSha256))
        output.writeText(checkNotNull(event.build.identity.artifactId))
        output.writeInt(event.osApi)
        output.writeText(event.osRelease)
        output.writeText(event.manufacturer)
        output.writeText(event.model)
        output.writeScope(event.scope)
        output.writeInt(event.fields.size)
        for ((name, value) in event.fields.toSortedMap()) {
          output.writeText(name)
          when (value) {
            is NativeVoiceDiagnosticValueV2.Text -> {
              // Type tags 1 to 4 must match the branches in decodeEvent.
              output.writeByte(1)
              output.writeText(value.value)
            }
            is NativeVoiceDiagnosticValueV2.Integer -> {
              output.writeByte(2)
              output.writeLong(value.value)
            }
            is NativeVoiceDiagnosticValueV2.Flag -> {
              output.writeByte(3)
              output.writeBoolean(value.value)
            }
            NativeVoiceDiagnosticValueV2.Missing -> output.writeByte(4)
          }
        }
      }
      buffer.toByteArray()
    }

  // Reads in encodeEvent's order. An out-of-range ordinal makes entries[...] throw, which rejects
  // the event.
  private fun decodeEvent(bytes: ByteArray): NativeVoiceDiagnosticEventV2 =
    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
      val sequence = input.readLong()
      val eventId = input.readText()
      val eventName = input.readText()
      val deliveryClass = NativeVoiceDiagnosticDeliveryV2.entries[input.readInt()]
      val origin = NativeVoiceDiagnosticOriginV2.entries[input.readInt()]
      val scopeKind = NativeVoiceDiagnosticScopeKindV2.entries[input.readInt()]
      val originWallTimeMs = input.readLong()
      val originMonotonicTimeMs = input.readLong()
      val originMonotonicSupported = input.readBoolean()
      val originEventSequence = input.readLong()
      val schemaRevision = input.readInt()
      val partitionBinding = input.readPartition()
      val monotonicDomain = input.readMonotonicDomain()
      val build =
        NativeVoiceDiagnosticBuildV2(
          appVersion = input.readText(),
          appBuild = input.readLong(),
          releaseChannel = input.readText(),
          identity =
            NativeVoiceBuildIdentityV2(
              nativeInputSha256 = input.readText(),
              artifactId = input.readText()
            )
        )
      // Kotlin evaluates named arguments in the order written, so osApi through scope are read
      // here after the build block, matching the write order. Reordering these arguments would
      // break decoding.
      val event =
        NativeVoiceDiagnosticEventV2(
        sequence = sequence,
        eventId = eventId,
        eventName = eventName,
        deliveryClass = deliveryClass,
        origin = origin,
        osApi = input.readInt(),
        osRelease = input.readText(),
        manufacturer = input.readText(),
        model = input.readText(),
        scope = input.readScope(scopeKind),
        originWallTimeMs = originWallTimeMs,
        originMonotonicTimeMs = originMonotonicTimeMs,
        originMonotonicSupported = originMonotonicSupported,
        originEventSequence = originEventSequence,
        schemaRevision = schemaRevision,
        partitionBinding = partitionBinding,
        monotonicDomain = monotonicDomain,
        build = build,
        fields =
          run {
            // fieldCount is capped at MAX_FIELDS before anything is allocated.
            val fieldCount = input.readInt()
            require(
              fieldCount in
                0..MAX_FIELDS
            )
            LinkedHashMap<String, NativeVoiceDiagnosticValueV2>().apply {
              repeat(fieldCount) {
                val key = input.readText()
                val value =
                  when (input.readByte().toInt()) {
                    1 ->
                      NativeVoiceDiagnosticValueV2.Text(
                        input.readText()
                      )
                    2 ->
                      NativeVoiceDiagnosticValueV2.Integer(
                        input.readLong()
                      )
                    3 ->
                      NativeVoiceDiagnosticValueV2.Flag(
                        input.readBoolean()
                      )
                    4 ->
                      NativeVoiceDiagnosticValueV2.Missing
                    else ->
                      throw IllegalArgumentException(
                        "unknown diagnostics field type"
                      )
                  }
                // A repeated field name makes the event invalid.
                val previous =
                  put(key, value)
                require(previous == null)
              }
            }
          }
      )
      require(input.available() == 0)
      validateDecodedEvent(event)
      event
    }

  // Writes the principal, the artifact binding and the schema digest in the order readPartition
  // reads them back.
  private fun DataOutputStream.writePartition(
    value: NativeVoiceDiagnosticPartitionBindingV2
  ) {
    writeText(value.principalBinding.telemetryPrincipalId)
    writeLong(value.principalBinding.telemetryPrincipalEpoch)
    writeText(value.artifactBinding.artifactId)
    writeLong(value.artifactBinding.appBuild)
    writeText(value.artifactBinding.releaseChannel)
    writeText(value.artifactBinding.bundleInputSha256)
    writeText(value.artifactBinding.nativeInputSha256)
    writeText(value.artifactBinding.artifactManifestSha256)
    writeText(value.nativeSchemaDigestSha256)
  }

  private fun DataOutputStream.writeMonotonicDomain(
    value: NativeVoiceDiagnosticMonotonicDomainV2
  ) {
    writeText(value.processInstanceId)
    writeText(value.monotonicClockDomainId)
    writeText(value.monotonicClock)
    writeLong(value.monotonicAnchorWallTimeMs)
    writeLong(value.monotonicAnchorValueMs)
    writeBoolean(value.bootCountSupported)
    writeNullableLong(value.bootCount)
  }

  // The decoded domain is validated immediately, so a bad stored domain fails decoding.
  private fun DataInputStream.readMonotonicDomain():
    NativeVoiceDiagnosticMonotonicDomainV2 =
    NativeVoiceDiagnosticMonotonicDomainV2(
      processInstanceId = readText(),
      monotonicClockDomainId = readText(),
      monotonicClock = readText(),
      monotonicAnchorWallTimeMs = readLong(),
      monotonicAnchorValueMs = readLong(),
      bootCountSupported = readBoolean(),
      bootCount = readNullableLong()
    ).also { it.validate() }

  // Validated against this outbox's build, with requireCurrentSchema false, so bindings stored
  // under an older schema digest still decode.
  private fun DataInputStream.readPartition():
    NativeVoiceDiagnosticPartitionBindingV2 {
    val partitionBinding = NativeVoiceDiagnosticPartitionBindingV2(
      principalBinding = NativeVoiceDiagnosticPrincipalBindingV2(
        telemetryPrincipalId = readText(),
        telemetryPrincipalEpoch = readLong()
      ),
      artifactBinding = NativeVoiceDiagnosticArtifactBindingV2(
        artifactId = readText(),
        appBuild = readLong(),
        releaseChannel = readText(),
        bundleInputSha256 = readText(),
        nativeInputSha256 = readText(),
        artifactManifestSha256 = readText()
      ),
      nativeSchemaDigestSha256 = readText()
    )
    partitionBinding.validateAgainst(
      build,
      requireCurrentSchema = false
    )
    return partitionBinding
  }

  // A boolean presence flag comes before the value; readNullablePartition reads the same flag.
  private fun DataOutputStream.writeNullablePartition(
    value: NativeVoiceDiagnosticPartitionBindingV2?
  ) {
    writeBoolean(value != null)
    if (value != null) writePartition(value)
  }

  private fun DataInputStream.readNullablePartition():
    NativeVoiceDiagnosticPartitionBindingV2? =
    if (readBoolean()) readPartition() else null

  // SHA-256 over the reason and both nullable bindings, rendered as 64 lowercase hex characters.
  private fun rotationFingerprint(
    previous: NativeVoiceDiagnosticPartitionBindingV2?,
    next: NativeVoiceDiagnosticPartitionBindingV2?,
    reason: String
  ): String {
    val bytes = ByteArrayOutputStream().use { buffer ->
      DataOutputStream(buffer).use { output ->
        output.writeText(reason)
        output.writeNullablePartition(previous)
        output.writeNullablePartition(next)
      }
      buffer.toByteArray()
    }
    return MessageDigest.getInstance("SHA-256")
      .digest(bytes)
      .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
  }

  // scopeKind is not written here; encodeEvent writes it earlier and decodeEvent passes it to
  // readScope. The order of the writes must match readScope.
  private fun DataOutputStream.writeScope(
    scope: NativeVoiceDiagnosticScopeV2
  ) {
    writeNullableText(scope.sessionKey)
    writeNullableText(scope.voiceSessionId)
    writeNullableText(scope.pageLeaseId)
    writeNullableLong(scope.pageEpoch)
    writeNullableText(scope.clientTurnId)
    writeNullableLong(scope.turnGeneration)
    writeNullableText(scope.coordinatorId)
    writeNullableText(scope.captureLeaseId)
    writeNullableLong(scope.nativeCaptureGeneration)
    writeNullableLong(scope.socketEpoch)
    writeNullableText(scope.surface)
    writeNullableText(scope.transport)
    writeNullableLong(scope.policyEpoch)
    writeNullableLong(scope.policyRevision)
    writeNullableText(scope.policyDigestPrefix)
    writeNullableText(scope.policyAssignmentId)
    writeNullableText(scope.policyCohortId)
    writeInt(scope.matchedRuleIds.size)
    for (ruleId in scope.matchedRuleIds) writeText(ruleId)
    writeNullableLong(scope.captureAttemptOrdinal)
    writeNullableText(scope.telemetryPrincipalId)
    writeNullableLong(scope.telemetryPrincipalEpoch)
    writeNullableLong(scope.finalizeAttemptOrdinal)
    writeNullableText(scope.responseRequestId)
    writeNullableText(scope.providerItemId)
    writeNullableLong(scope.responseAttemptOrdinal)
    writeNullableText(scope.providerResponseId)
    writeNullableLong(scope.nativePlaybackGeneration)
    writeNullableText(scope.playbackLeaseId)
  }

  private fun DataInputStream.readScope(
    scopeKind: NativeVoiceDiagnosticScopeKindV2
  ): NativeVoiceDiagnosticScopeV2 {
    val sessionKey = readNullableText()
    val voiceSessionId = readNullableText()
    val pageLeaseId = readNullableText()
    val pageEpoch = readNullableLong()
    val clientTurnId = readNullableText()
    val turnGeneration = readNullableLong()
    val coordinatorId = readNullableText()
    val captureLeaseId = readNullableText()
    val nativeCaptureGeneration = readNullableLong()
    val socketEpoch = readNullableLong()
    val surface = readNullableText()
    val transport = readNullableText()
    val policyEpoch = readNullableLong()
    val policyRevision = readNullableLong()
    val policyDigestPrefix = readNullableText()
    val policyAssignmentId = readNullableText()
    val policyCohortId = readNullableText()
    val matchedRuleCount = readInt()
    // A stored scope may list 0 to 32 matched rule ids.
    require(matchedRuleCount in 0..32)
    val matchedRuleIds =
      ArrayList<String>(matchedRuleCount).apply {
        repeat(matchedRuleCount) { add(readText()) }
      }
    val captureAttemptOrdinal = readNullableLong()
    val telemetryPrincipalId = readNullableText()
    val telemetryPrincipalEpoch = readNullableLong()
    val finalizeAttemptOrdinal = readNullableLong()
    val responseRequestId = readNullableText()
    val providerItemId = readNullableText()
    val responseAttemptOrdinal = readNullableLong()
    val providerResponseId = readNullableText()
    val nativePlaybackGeneration = readNullableLong()
    val playbackLeaseId = readNullableText()
    return NativeVoiceDiagnosticScopeV2(
      scopeKind = scopeKind,
      sessionKey = sessionKey,
      voiceSessionId = voiceSessionId,
      pageLeaseId = pageLeaseId,
      pageEpoch = pageEpoch,
      clientTurnId = clientTurnId,
      turnGeneration = turnGeneration,
      coordinatorId = coordinatorId,
      captureLeaseId = captureLeaseId,
      nativeCaptureGeneration = nativeCaptureGeneration,
      socketEpoch = socketEpoch,
      surface = surface,
      transport = transport,
      policyEpoch = policyEpoch,
      policyRevision = policyRevision,
      policyDigestPrefix = policyDigestPrefix,
      policyAssignmentId = policyAssignmentId,
      policyCohortId = policyCohortId,
      matchedRuleIds = matchedRuleIds,
      captureAttemptOrdinal = captureAttemptOrdinal,
      telemetryPrincipalId = telemetryPrincipalId,
      telemetryPrincipalEpoch = telemetryPrincipalEpoch,
      finalizeAttemptOrdinal =
        finalizeAttemptOrdinal,
      responseRequestId = responseRequestId,
      providerItemId = providerItemId,
      responseAttemptOrdinal =
        responseAttemptOrdinal,
      providerResponseId = providerResponseId,
      nativePlaybackGeneration =
        nativePlaybackGeneration,
      playbackLeaseId = playbackLeaseId
    )
  }

  // Structural checks apply to every stored event. The schema-specific name and field checks run
  // only when the event's partition carries the current canonical schema digest, so events from an
  // older schema pass on structure alone.
  private fun validateDecodedEvent(event: NativeVoiceDiagnosticEventV2) {
    require(
      event.sequence > 0L &&
        event.originEventSequence > 0L &&
        validEventName(event.eventName) &&
        event.schemaRevision > 0 &&
        (event.originMonotonicSupported ||
          event.originMonotonicTimeMs == 0L) &&
        event.eventId.startsWith("diag-")
    )
    require(event.build.ready)
    event.scope.validate()
    event.partitionBinding.validateAgainst(
      event.build,
      requireCurrentSchema = false
    )
    event.monotonicDomain.validate()
    require(
      event.scope.telemetryPrincipalId ==
        event.partitionBinding.principalBinding.telemetryPrincipalId &&
        event.scope.telemetryPrincipalEpoch ==
        event.partitionBinding.principalBinding.telemetryPrincipalEpoch
    )
    validateFields(event.fields)
    if (
      event.partitionBinding.nativeSchemaDigestSha256 ==
        NativeVoiceDiagnosticSchemaV2.canonicalDigestSha256()
    ) {
      require(
        (event.origin == NativeVoiceDiagnosticOriginV2.ANDROID_JS) ==
          (event.eventName in NativeVoiceDiagnosticSchemaV2.JS_EVENT_NAMES)
      )
      require(
        NativeVoiceDiagnosticSchemaV2.accepts(
          event.eventName,
          event.fields
        )
      )
    }
  }

  // Checks name patterns and field count. Only Text values get content checks: 1 to MAX_TEXT_CHARS
  // characters drawn from SAFE_TEXT.
  private fun validateFields(
    fields: Map<String, NativeVoiceDiagnosticValueV2>
  ) {
    require(fields.size <= MAX_FIELDS)
    for ((name, value) in fields) {
      require(FIELD_NAME.matches(name))
      if (value is NativeVoiceDiagnosticValueV2.Text) {
        require(
          value.value.length in 1..MAX_TEXT_CHARS &&
            SAFE_TEXT.matches(value.value)
        )
      }
    }
  }

  private fun List<NativeVoiceDiagnosticEventV2>.encodedEventsBytes(): Int =
    sumOf { encodeEvent(it).size }

  // A 4-byte length followed by UTF-8 bytes, at most 4096 bytes. An empty string is allowed, and
  // readText enforces the same bound.
  private fun DataOutputStream.writeText(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    require(bytes.size <= 4096)
    writeInt(bytes.size)
    write(bytes)
  }

  private fun DataInputStream.readText(): String {
    val length = readInt()
    require(length in 0..4096)
    val bytes = ByteArray(length)
    readFully(bytes)
    return String(bytes, Charsets.UTF_8)
  }

  private fun DataOutputStream.writeNullableText(value: String?) {
    writeBoolean(value != null)
    if (value != null) writeText(value)
  }

  private fun DataInputStream.readNullableText(): String? =
    if (readBoolean()) readText() else null

  private fun DataOutputStream.writeNullableLong(value: Long?) {
    writeBoolean(value != null)
    if (value != null) writeLong(value)
  }

  private fun DataInputStream.readNullableLong(): Long? =
    if (readBoolean()) readLong() else null

  // Saturates at Long.MAX_VALUE instead of wrapping.
  private fun Long.increment(): Long =
    if (this == Long.MAX_VALUE) this else this + 1L

  // Saturating add. Example: this = Long.MAX_VALUE - 3 with delta 3 gives Long.MAX_VALUE, and this
  // = 10 with delta 5 gives 15.
  private fun Long.incrementBy(delta: Long): Long =
    if (delta >= Long.MAX_VALUE - this) Long.MAX_VALUE else this + delta

  // Everything persisted across restarts. The defaults describe an empty outbox with no active
  // partition, whose first event gets sequence 1.
  private data class State(
    val nextSequence: Long = 1L,
    val ackThroughSequence: Long = 0L,
    val events: List<NativeVoiceDiagnosticEventV2> = emptyList(),
    val queueHighWater: Int = 0,
    val enqueueCount: Long = 0L,
    val ackCount: Long = 0L,
    val detailEvictionCount: Long = 0L,
    val coreDropCount: Long = 0L,
    val schemaRejectCount: Long = 0L,
    val quarantinedEventCount: Long = 0L,
    val activePartitionBinding:
      NativeVoiceDiagnosticPartitionBindingV2? = null,
    val lastRotationId: String? = null,
    val lastRotationFingerprint: String? = null,
    val lastRotationQuarantinedEventCount: Long = 0L
  )

  companion object {
    const val SCHEMA = "pririnix.voice-diagnostics.v2"
    const val SCHEMA_REVISION = 2
    const val MAX_EVENTS = 512
    /**
     * MAX_EVENTS_BYTES caps the summed event encodings at 768 KiB, MAX_EVENT_BYTES caps one event
     * at 16 KiB, and MAX_STORE_BYTES caps the whole snapshot at 1 MiB.
     */
    const val MAX_EVENTS_BYTES = 768 * 1024
    const val MAX_EVENT_BYTES = 16 * 1024
    const val MAX_READ_BYTES = 256 * 1024
    const val MAX_READ_EVENTS = 128
    const val MAX_STORE_BYTES = 1024 * 1024

    private const val FORMAT_VERSION = 3
    private const val MAX_FIELDS = 96
    private const val MAX_TEXT_CHARS = 160
    /**
     * Fixed prefix that encode writes first and decode compares byte for byte.
     */
    private val MAGIC =
      byteArrayOf(70, 81, 86, 68, 73, 65, 71, 50)
    /**
     * Event names are 3 to 80 characters: a lowercase letter, then lowercase letters, digits or
     * underscores. Field names are 1 to 64 characters and start with a letter.
     */
    private val EVENT_NAME = Regex("^[a-z][a-z0-9_]{2,79}$")
    private val FIELD_NAME = Regex("^[A-Za-z][A-Za-z0-9_]{0,63}$")
    private val SAFE_TEXT =
      Regex("^[A-Za-z0-9._:/,+|=-]{1,$MAX_TEXT_CHARS}$")

    fun validEventName(value: String): Boolean =
      EVENT_NAME.matches(value)
  }
}
