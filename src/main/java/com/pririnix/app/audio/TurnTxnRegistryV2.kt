/*
 * Keeps one record per registry key in memory and rewrites the whole map to storage as a binary
 * image on every change, swapping the in-memory map only after the write succeeds. A record is
 * created by start at revision 1 and advanced by mutate, which records each mutation's fingerprint
 * so retries replay instead of applying twice. Outbox acknowledgements and a terminal result
 * attach to a record, and purgeTerminalAudio needs the terminal result first; it then drops the
 * checkpoint, and the record can then be evicted. A failed load or a failed write clears the
 * shared health flag, after which every public method except loadCoordinator throws.
 */
package com.pririnix.app.audio

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * Durable rendezvous shared by every TurnTxn coordinator and the upload outbox.
 * [storage] must provide crash-safe atomic writes.
 */
class TurnTxnRegistryV2(
    private val storage: TurnTxnRegistryStorageV2
) {
    /**
     * Fingerprint of one applied mutation and the record revision that applying it produced; a
     * replay returns this revision, not the record's current one.
     */
    private data class Mutation(
        val fingerprint: String,
        val revision: Long
    )

    /**
     * Decode rejects any image where checkpointJson being null disagrees with audioPurged, and
     * purgeTerminalAudio sets both together.
     */
    private data class Record(
        val registryKey: String,
        val coordinatorId: String,
        val sessionId: String,
        val pageLeaseId: String,
        val revision: Long,
        val startFingerprint: String,
        val checkpointJson: String?,
        val mutations: Map<String, Mutation>,
        val acknowledged: Set<String>,
        val terminalJson: String?,
        val audioPurged: Boolean,
        val updatedAtMs: Long
    )

    /**
     * Set false when the initial load throws or a commit fails, and never set back to true in this
     * class; ensureReady turns it into an IllegalStateException.
     */
    private var healthy = true
    /**
     * Storage returning null yields an empty registry, while a decode failure also yields an empty
     * map but leaves the registry unhealthy.
     */
    private var records: Map<String, Record> = runCatching {
        storage.readPlaintext()?.let(::decode).orEmpty()
    }.getOrElse {
        healthy = false
        emptyMap()
    }

    /**
     * True only when this instance is healthy and the storage also reports durable resume.
     */
    val durableResume: Boolean get() = healthy && storage.durableResume

    val isReady: Boolean get() = healthy

    /**
     * Idempotent creation: an existing key with the same coordinator and start fingerprint
     * replays, and anything else under that key conflicts. A non-null expected revision means the
     * caller believed a record existed, so finding none is a conflict with revision 0. Otherwise a
     * NEW record starts at revision 1.
     */
    @Synchronized
    fun start(
        checkpoint: TurnTxnPreparedCheckpointV2,
        expectedRegistryRevision: Long?,
        nowMs: Long = System.currentTimeMillis()
    ): TurnTxnRegistryResultV2 {
        ensureReady()
        require(expectedRegistryRevision == null || expectedRegistryRevision >= 0L)
        // A replay reports the record's current revision, which can exceed 1 after mutations, e.g.
        // 4 after three mutate calls.
        records[checkpoint.registryKey]?.let {
            return if (
                it.coordinatorId == checkpoint.coordinatorId &&
                it.startFingerprint == checkpoint.fingerprint
            ) {
                TurnTxnRegistryResultV2(TurnTxnRegistryDecisionV2.REPLAY, it.revision)
            } else {
                TurnTxnRegistryResultV2(TurnTxnRegistryDecisionV2.CONFLICT, it.revision)
            }
        }
        if (expectedRegistryRevision != null) {
            return TurnTxnRegistryResultV2(TurnTxnRegistryDecisionV2.CONFLICT, 0L)
        }
        // Runs before the write, so when all 16 slots hold unpurged records, makeRoom throws and
        // nothing is stored.
        val next = makeRoom(records).toMutableMap()
        val record = Record(
            registryKey = checkpoint.registryKey,
            coordinatorId = checkpoint.coordinatorId,
            sessionId = checkpoint.sessionId,
            pageLeaseId = checkpoint.pageLeaseId,
            revision = 1L,
            startFingerprint = checkpoint.fingerprint,
            checkpointJson = checkpoint.checkpointJson,
            mutations = emptyMap(),
            acknowledged = emptySet(),
            terminalJson = null,
            audioPurged = false,
            updatedAtMs = nowMs
        )
        next[record.registryKey] = record
        commit(next)
        return TurnTxnRegistryResultV2(TurnTxnRegistryDecisionV2.NEW, record.revision)
    }

    /**
     * Optimistic concurrency keyed by the string "kind|key". For example, a record at revision 3
     * accepts a new mutation only with expectedRevision 3 and moves to 4. Sending the same
     * mutation again with the same fingerprint later, when the record is at 6, returns REPLAY with
     * 4.
     */
    @Synchronized
    fun mutate(
        checkpoint: TurnTxnPreparedCheckpointV2,
        expectedRevision: Long,
        mutationKind: String,
        mutationKey: String,
        fingerprint: String,
        nowMs: Long = System.currentTimeMillis()
    ): TurnTxnRegistryResultV2 {
        ensureReady()
        require(expectedRevision >= 0L)
        // mutationKind must pass validId, whose pattern excludes '|', so decode can split the
        // identity at its first '|' even when the key itself contains '|'.
        require(validId(mutationKind) && validDurableKey(mutationKey) && isSha256(fingerprint))
        val current = records[checkpoint.registryKey]
            ?: return TurnTxnRegistryResultV2(TurnTxnRegistryDecisionV2.CONFLICT, 0L)
        if (current.coordinatorId != checkpoint.coordinatorId) {
            return TurnTxnRegistryResultV2(TurnTxnRegistryDecisionV2.CONFLICT, current.revision)
        }
        val identity = "$mutationKind|$mutationKey"
        // The replay lookup comes before the revision check, so a retry succeeds even when its
        // expectedRevision is stale.
        current.mutations[identity]?.let {
            return if (it.fingerprint == fingerprint) {
                TurnTxnRegistryResultV2(TurnTxnRegistryDecisionV2.REPLAY, it.revision)
            } else {
                TurnTxnRegistryResultV2(TurnTxnRegistryDecisionV2.CONFLICT, current.revision)
            }
        }
        // New mutations conflict on a stale revision, after the audio purge, or once the record
        // holds 20,000 mutations.
        if (
            current.revision != expectedRevision ||
            current.audioPurged ||
            current.mutations.size >= MAX_MUTATIONS_PER_RECORD
        ) {
            return TurnTxnRegistryResultV2(TurnTxnRegistryDecisionV2.CONFLICT, current.revision)
        }
        val nextRevision = current.revision + 1L
        // Fails only if the revision was Long.MAX_VALUE and the addition overflowed.
        check(nextRevision > current.revision)
        // Each mutation also replaces the stored checkpoint with the one supplied in this call.
        val updated = current.copy(
            revision = nextRevision,
            checkpointJson = checkpoint.checkpointJson,
            mutations = current.mutations + (identity to Mutation(fingerprint, nextRevision)),
            updatedAtMs = nowMs
        )
        commit(records + (current.registryKey to updated))
        return TurnTxnRegistryResultV2(TurnTxnRegistryDecisionV2.NEW, nextRevision)
    }

    /**
     * Unlike the other public methods, reports FAILED instead of throwing when unhealthy. Purged
     * records and records without a checkpoint are NOT_FOUND. The owning coordinator gets ADOPTED
     * with the checkpoint, and any other caller gets OWNER_ACTIVE with the owner's id but no
     * checkpoint.
     */
    @Synchronized
    fun loadCoordinator(
        registryKey: String,
        requestingCoordinatorId: String
    ): TurnTxnRegistryLoadResultV2 {
        if (!healthy) return TurnTxnRegistryLoadResultV2(TurnTxnRegistryLoadOutcomeV2.FAILED, null, null)
        require(validRegistryKey(registryKey) && validId(requestingCoordinatorId))
        val record = records[registryKey]
            ?: return TurnTxnRegistryLoadResultV2(TurnTxnRegistryLoadOutcomeV2.NOT_FOUND, null, null)
        if (record.audioPurged || record.checkpointJson == null) {
            return TurnTxnRegistryLoadResultV2(TurnTxnRegistryLoadOutcomeV2.NOT_FOUND, null, null)
        }
        return if (record.coordinatorId == requestingCoordinatorId) {
            TurnTxnRegistryLoadResultV2(
                TurnTxnRegistryLoadOutcomeV2.ADOPTED,
                record.coordinatorId,
                record.checkpointJson
            )
        } else {
            TurnTxnRegistryLoadResultV2(
                TurnTxnRegistryLoadOutcomeV2.OWNER_ACTIVE,
                record.coordinatorId,
                null
            )
        }
    }

    @Synchronized
    fun loadActiveCheckpoint(sessionId: String, pageLeaseId: String): String? {
        ensureReady()
        require(validId(sessionId) && validId(pageLeaseId))
        // Without durable resume in storage, no checkpoint is offered even when a matching record
        // exists.
        if (!storage.durableResume) return null
        val active = records.values.filter {
            it.sessionId == sessionId &&
                it.pageLeaseId == pageLeaseId &&
                !it.audioPurged &&
                it.checkpointJson != null
        }
        // Throws IllegalStateException when two unpurged records share this session and page
        // lease.
        check(active.size <= 1) { "multiple active TurnTxn registry owners" }
        return active.singleOrNull()?.checkpointJson
    }

    /**
     * Accepts an acknowledgement only for the owning coordinator at the record's current revision
     * and before the purge. It adds to the acknowledged set without bumping the revision, so later
     * acknowledgements at the same revision still match.
     */
    @Synchronized
    fun markOutboxAcknowledged(
        registryKey: String,
        coordinatorId: String,
        durableRevision: Long,
        operationKey: String,
        evidenceOperationKey: String,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        ensureReady()
        require(validRegistryKey(registryKey) && validId(coordinatorId) && durableRevision > 0L)
        require(validDurableKey(operationKey) && validDurableKey(evidenceOperationKey))
        val current = records[registryKey] ?: return false
        if (
            current.coordinatorId != coordinatorId ||
            current.revision != durableRevision ||
            current.audioPurged
        ) {
            return false
        }
        // Two durable keys of up to 2048 characters plus the separator give at most 4097
        // characters, within the 4100 that decode accepts.
        val identity = "$operationKey|$evidenceOperationKey"
        // A repeated acknowledgement returns true without writing.
        if (current.acknowledged.contains(identity)) return true
        val updated = current.copy(
            acknowledged = current.acknowledged + identity,
            updatedAtMs = nowMs
        )
        commit(records + (registryKey to updated))
        return true
    }

    /**
     * Write-once terminal result: the first accepted call stores it, and later calls return true
     * only when the JSON is identical, with no write. The UTF-8 size must be 2 to 16384 bytes;
     * "{}" is the smallest accepted.
     */
    @Synchronized
    fun recordTerminal(
        registryKey: String,
        coordinatorId: String,
        terminalJson: String,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        ensureReady()
        require(validRegistryKey(registryKey) && validId(coordinatorId))
        require(terminalJson.toByteArray(StandardCharsets.UTF_8).size in 2..MAX_TERMINAL_BYTES)
        val current = records[registryKey] ?: return false
        if (current.coordinatorId != coordinatorId || current.audioPurged) return false
        if (current.terminalJson != null) return current.terminalJson == terminalJson
        val updated = current.copy(terminalJson = terminalJson, updatedAtMs = nowMs)
        commit(records + (registryKey to updated))
        return true
    }

    /**
     * Has no coordinator check. A record is purged only after it has a terminal result, and a
     * purged record is hidden from both load methods, blocks further mutate, acknowledge and
     * terminal calls, and becomes eligible for eviction. Repeat calls return true.
     */
    @Synchronized
    fun purgeTerminalAudio(
        registryKey: String,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        ensureReady()
        require(validRegistryKey(registryKey))
        val current = records[registryKey] ?: return false
        if (current.audioPurged) return true
        if (current.terminalJson == null) return false
        val updated = current.copy(checkpointJson = null, audioPurged = true, updatedAtMs = nowMs)
        commit(records + (registryKey to updated))
        return true
    }

    // Evicts the least recently updated purged record once the registry is full.
    private fun makeRoom(current: Map<String, Record>): Map<String, Record> {
        // Below 16 records the map is returned unchanged; at 16, the purged record with the
        // smallest updatedAtMs is dropped.
        if (current.size < MAX_RECORDS) return current
        val evictable = current.values.filter { it.audioPurged }.minByOrNull { it.updatedAtMs }
        checkNotNull(evictable) { "TurnTxn registry active-owner limit reached" }
        return current - evictable.registryKey
    }

    /**
     * Writes first and assigns records only on success, so a failure leaves the previous map in
     * place. Any Throwable, including encode's size check, marks the registry unhealthy and is
     * rethrown as IllegalStateException.
     */
    private fun commit(next: Map<String, Record>) {
        try {
            storage.writePlaintext(encode(next))
            records = next
        } catch (error: Throwable) {
            healthy = false
            throw IllegalStateException("TurnTxn registry atomic persistence failed", error)
        }
    }

    private fun ensureReady() {
        check(healthy) { "TurnTxn registry unavailable" }
    }

    /**
     * Layout is magic, version and record count, then each record's fields in the order decode
     * reads them. Records, mutation identities and acknowledgements are sorted, so equal contents
     * always give identical bytes whatever the map's iteration order.
     */
    private fun encode(source: Map<String, Record>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeInt(DISK_MAGIC)
            output.writeInt(DISK_FORMAT_VERSION)
            output.writeInt(source.size)
            source.values.sortedBy { it.registryKey }.forEach { record ->
                output.writeBoundedString(record.registryKey)
                output.writeBoundedString(record.coordinatorId)
                output.writeBoundedString(record.sessionId)
                output.writeBoundedString(record.pageLeaseId)
                output.writeLong(record.revision)
                output.writeBoundedString(record.startFingerprint)
                output.writeNullableBoundedString(record.checkpointJson)
                output.writeInt(record.mutations.size)
                record.mutations.toSortedMap().forEach { (identity, mutation) ->
                    output.writeBoundedString(identity)
                    output.writeBoundedString(mutation.fingerprint)
                    output.writeLong(mutation.revision)
                }
                output.writeInt(record.acknowledged.size)
                record.acknowledged.sorted().forEach { output.writeBoundedString(it) }
                output.writeNullableBoundedString(record.terminalJson)
                output.writeBoolean(record.audioPurged)
                output.writeLong(record.updatedAtMs)
            }
        }
        // Checked after the whole image is buffered; an image over 48 MiB throws, and commit then
        // marks the registry unhealthy.
        require(bytes.size() <= MAX_DISK_IMAGE_BYTES) { "TurnTxn registry image exceeds bound" }
        return bytes.toByteArray()
    }

    /**
     * Reads fields in encode's order, validates each against the same rules the public methods
     * apply, and throws on the first violation.
     */
    private fun decode(bytes: ByteArray): Map<String, Record> {
        require(bytes.isNotEmpty() && bytes.size <= MAX_DISK_IMAGE_BYTES)
        val input = DataInputStream(ByteArrayInputStream(bytes))
        require(input.readInt() == DISK_MAGIC) { "unknown TurnTxn registry image" }
        require(input.readInt() == DISK_FORMAT_VERSION) { "unknown TurnTxn registry version" }
        val count = input.readBoundedCount(MAX_RECORDS, "records")
        val result = LinkedHashMap<String, Record>()
        repeat(count) {
            val registryKey = input.readBoundedString(MAX_REGISTRY_KEY_BYTES)
            val coordinatorId = input.readBoundedString(MAX_ID_BYTES)
            val sessionId = input.readBoundedString(MAX_ID_BYTES)
            val pageLeaseId = input.readBoundedString(MAX_ID_BYTES)
            val revision = input.readLong()
            // A SHA-256 hex digest is 64 ASCII characters, so 64 bytes bounds it exactly.
            val fingerprint = input.readBoundedString(SHA256_BYTES)
            val checkpoint = input.readNullableBoundedString(MAX_FIELD_BYTES)
            require(
                validRegistryKey(registryKey) &&
                    validId(coordinatorId) &&
                    validId(sessionId) &&
                    validId(pageLeaseId) &&
                    revision > 0L &&
                    isSha256(fingerprint)
            )
            require(
                checkpoint == null ||
                    checkpoint.toByteArray(StandardCharsets.UTF_8).size <= MAX_FIELD_BYTES
            )
            val mutationCount = input.readBoundedCount(MAX_MUTATIONS_PER_RECORD, "mutations")
            val mutations = LinkedHashMap<String, Mutation>()
            repeat(mutationCount) {
                val identity = input.readBoundedString(MAX_MUTATION_ID_BYTES)
                val mutationFingerprint = input.readBoundedString(SHA256_BYTES)
                val mutationRevision = input.readLong()
                val separator = identity.indexOf('|')
                // A separator at index 0 would leave an empty kind, so it must be at index 1 or
                // later.
                require(separator > 0)
                require(
                    validId(identity.substring(0, separator)) &&
                        validDurableKey(identity.substring(separator + 1)) &&
                        isSha256(mutationFingerprint) &&
                        mutationRevision in 1..revision
                )
                require(mutations.put(identity, Mutation(mutationFingerprint, mutationRevision)) == null) {
                    "duplicate TurnTxn mutation key"
                }
            }
            val acknowledgementCount = input.readBoundedCount(
                MAX_MUTATIONS_PER_RECORD,
                "acknowledged"
            )
            val acknowledged = LinkedHashSet<String>()
            repeat(acknowledgementCount) {
                val value = input.readBoundedString(MAX_ACKNOWLEDGEMENT_BYTES)
                // The pattern is ASCII-only, so the character cap and byte cap agree.
                require(value.length <= MAX_ACKNOWLEDGEMENT_CHARS && REGISTRY_KEY.matches(value))
                require(acknowledged.add(value)) { "duplicate TurnTxn acknowledgement" }
            }
            val terminal = input.readNullableBoundedString(MAX_TERMINAL_BYTES)
            val audioPurged = input.readBoolean()
            val updatedAtMs = input.readLong()
            require(updatedAtMs >= 0L)
            require((checkpoint == null) == audioPurged)
            require(
                result.put(
                    registryKey,
                    Record(
                        registryKey = registryKey,
                        coordinatorId = coordinatorId,
                        sessionId = sessionId,
                        pageLeaseId = pageLeaseId,
                        revision = revision,
                        startFingerprint = fingerprint,
                        checkpointJson = checkpoint,
                        mutations = mutations,
                        acknowledged = acknowledged,
                        terminalJson = terminal,
                        audioPurged = audioPurged,
                        updatedAtMs = updatedAtMs
                    )
                ) == null
            ) { "duplicate TurnTxn registry key" }
        }
        // ByteArrayInputStream reports the exact unread count, so any bytes after the last record
        // reject the image.
        require(input.available() == 0) { "trailing TurnTxn registry bytes" }
        return result
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters, and a single field is capped at 40
     * MiB.
     */
    private fun DataOutputStream.writeBoundedString(value: String) {
        val payload = value.toByteArray(StandardCharsets.UTF_8)
        require(payload.size <= MAX_FIELD_BYTES) { "TurnTxn registry field exceeds bound" }
        writeInt(payload.size)
        write(payload)
    }

    private fun DataOutputStream.writeNullableBoundedString(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeBoundedString(value)
    }

    private fun DataInputStream.readBoundedCount(maximum: Int, label: String): Int {
        val value = readInt()
        require(value in 0..maximum) { "invalid TurnTxn $label count" }
        return value
    }

    /**
     * Checks the declared length against the remaining input before allocating, so a corrupt
     * length cannot request a buffer larger than the image. The strict decoder throws on malformed
     * UTF-8 instead of substituting replacement characters.
     */
    private fun DataInputStream.readBoundedString(maxBytes: Int): String {
        val length = readInt()
        require(length in 0..maxBytes) { "invalid TurnTxn registry field length" }
        require(length <= available()) { "truncated TurnTxn registry field" }
        val payload = ByteArray(length)
        readFully(payload)
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(payload))
            .toString()
    }

    private fun DataInputStream.readNullableBoundedString(maxBytes: Int): String? =
        if (readBoolean()) readBoundedString(maxBytes) else null

    companion object {
        /**
         * Decode accepts only an exact match of this value and the format version, so changing
         * either makes stored images unreadable.
         */
        private const val DISK_MAGIC = 0x46515452
        private const val DISK_FORMAT_VERSION = 1
        /**
         * Also bounds the record count decode will accept.
         */
        private const val MAX_RECORDS = 16
        /**
         * Also caps the acknowledgement count decode will accept per record.
         */
        private const val MAX_MUTATIONS_PER_RECORD = 20_000
        private const val MAX_FIELD_BYTES = 40 * 1024 * 1024
        private const val MAX_TERMINAL_BYTES = 16 * 1024
        private const val MAX_ACKNOWLEDGEMENT_CHARS = 4100
        private const val MAX_ACKNOWLEDGEMENT_BYTES = 4100
        private const val MAX_ID_BYTES = 128
        private const val MAX_MUTATION_ID_BYTES = 2200
        private const val MAX_REGISTRY_KEY_BYTES = 512
        private const val SHA256_BYTES = 64
        private const val MAX_DISK_IMAGE_BYTES = 48 * 1024 * 1024
        private val ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:\\-]*$")
        private val REGISTRY_KEY = Regex("^[A-Za-z0-9][A-Za-z0-9._:|%\\-]*$")
        private val SHA256 = Regex("^[0-9a-f]{64}$")

        /**
         * The length check counts characters, 1 to maxChars (default 128); the first character
         * must be alphanumeric, and '|' and '%' are excluded.
         */
        fun validId(value: String?, maxChars: Int = 128): Boolean =
            value != null && value.length in 1..maxChars && ID.matches(value)

        /**
         * Same shape as an id but allows '|' and '%', up to 512 characters.
         */
        fun validRegistryKey(value: String?): Boolean =
            value != null && value.length in 1..MAX_REGISTRY_KEY_BYTES &&
                REGISTRY_KEY.matches(value)

        /**
         * Uses the registry-key pattern with a length limit of 2048 characters.
         */
        fun validDurableKey(value: String?): Boolean =
            value != null && value.length in 1..2048 && REGISTRY_KEY.matches(value)

        /**
         * Accepts only exactly 64 lowercase hexadecimal characters.
         */
        fun isSha256(value: String?): Boolean =
            value != null && SHA256.matches(value)
    }
}
