/*
 * Tests the turn-transaction registry behind the module's bridge: a checkpoint the module
 * authenticated is started, mutated, acknowledged, closed with a terminal and purged. Start and
 * mutate answer NEW, REPLAY or CONFLICT with a durable revision. Checkpoints come from
 * stopAndDrainCheckpoint and pass through RecorderBridgeJsonV2 to plain maps and back, so a
 * changed copy can be caught. Restart tests invalidate the module, end the process state and build
 * a new module to show what the registry still holds. Promises are never awaited, so each result
 * is read right after the call and resolved() checks that it settled.
 */
package com.pririnix.app.audio

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.pririnix.app.TestPromise
import com.pririnix.stubs.keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class TurnTxnRegistryV2Test {
    private lateinit var module: AudioStreamModule

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        module = newModule()
    }

    @After
    fun tearDown() {
        module.invalidate()
        // Ends the process-wide state after each test, so the next test's module does not share
        // it.
        NativeVoiceProcessStateV2.endProcess(2_000L)
    }

    @Test
    fun startIsNewThenReplaysAndAChangedCheckpointConflicts() {
        // The first start writes revision 1 and the same checkpoint replays it; one differing only
        // in totalAudioBytes (6,400 against 3,200) conflicts.
        assertEquals(mapOf("decision" to "NEW", "durableRevision" to 1L), start(checkpoint()))
        assertEquals(mapOf("decision" to "REPLAY", "durableRevision" to 1L), start(checkpoint()))
        assertEquals("CONFLICT", start(checkpoint(totalAudioBytes = 6_400L))["decision"])
    }

    @Test
    fun aCheckpointChangedAfterTheModuleAuthenticatedItIsRejected() {
        val tampered = plain(checkpoint()).toMutableMap()
        // Adds an empty manifest to the state after the module had authenticated it.
        tampered["state"] = (tampered.getValue("state") as Map<String, Any?>) + ("manifest" to emptyMap<String, Any?>())
        val promise = call { module.startTurnTxnCoordinatorV2(writable(mapOf("checkpoint" to tampered)), it) }
        assertEquals("TURN_TXN_REGISTRY_INVALID", promise.code)
        assertEquals("checkpoint authentication mismatch", promise.message)
    }

    @Test
    fun mutateIsNewThenReplaysAndAChangedReplayConflicts() {
        start(checkpoint())
        // Expecting revision 1 moves the registry to 2; the same key and fingerprint replays,
        // while a new fingerprint conflicts and the revision stays at 2.
        assertEquals(mapOf("decision" to "NEW", "durableRevision" to 2L), mutate(1L, "a".repeat(64)))
        assertEquals(mapOf("decision" to "REPLAY", "durableRevision" to 2L), mutate(1L, "a".repeat(64)))
        assertEquals(mapOf("decision" to "CONFLICT", "durableRevision" to 2L), mutate(1L, "b".repeat(64)))
    }

    @Test
    fun loadCoordinatorAdoptsForItsOwnerOnly() {
        start(checkpoint())
        val adopted = load("coordinator-1")
        assertEquals("ADOPTED", adopted["outcome"])
        assertEquals(plain(checkpoint()), adopted["checkpoint"])
        // Another coordinator learns who owns the turn but gets no checkpoint.
        assertEquals(mapOf("outcome" to "OWNER_ACTIVE", "durableOwnerCoordinatorId" to "coordinator-1", "checkpoint" to null), load("coordinator-2"))
        // A key naming an unknown turn resolves as NOT_FOUND rather than failing.
        assertEquals("NOT_FOUND", resolved(call { module.loadTurnTxnCoordinatorV2(writable(mapOf("registryKey" to "voice-session-1|turn-9|1", "requestingCoordinatorId" to "coordinator-1")), it) })["outcome"])
    }

    @Test
    fun markOutboxAcknowledgedHoldsOnlyForTheCurrentRevision() {
        start(checkpoint())
        // Accepted while revision 1 is current; after the mutation moves it to 2, the same ack
        // returns false.
        assertEquals(true, call { module.markTurnTxnOutboxAcknowledgedV2(ack(1L), it) }.value)
        mutate(1L, "a".repeat(64))
        assertEquals(false, call { module.markTurnTxnOutboxAcknowledgedV2(ack(1L), it) }.value)
    }

    @Test
    fun terminalIsWriteOnceAndAudioIsPurgedOnlyAfterIt() {
        start(checkpoint())
        // Purge returns false while the turn has no terminal.
        assertEquals(false, call { module.purgeTurnTxnAudioV2(writable(mapOf("registryKey" to REGISTRY_KEY)), it) }.value)
        assertEquals(true, terminal(mapOf("kind" to "COMPLETED", "code" to 0L)))
        // The same terminal with its keys reordered still matches, while a different terminal is
        // refused, so a terminal is written once.
        assertEquals(true, terminal(mapOf("code" to 0L, "kind" to "COMPLETED")))
        assertEquals(false, terminal(mapOf("kind" to "FAILED")))
        assertEquals(true, call { module.purgeTurnTxnAudioV2(writable(mapOf("registryKey" to REGISTRY_KEY)), it) }.value)
        // After the purge there is no active checkpoint, and the key loads as NOT_FOUND.
        assertNull(activeCheckpoint().value)
        assertEquals("NOT_FOUND", load("coordinator-1")["outcome"])
    }

    // 8,200 two-byte characters fit the character count but not the 16 KiB the stored image holds.
    @Test
    fun aTerminalOverTheByteBoundIsRefusedAndTheRegistryStillLoadsAfterARestart() {
        start(checkpoint())
        // 8,200 two-byte characters come to 16,400 bytes, above the 16,384 in 16 KiB.
        val refused = call {
            module.recordTurnTxnTerminalV2(
                writable(mapOf("registryKey" to REGISTRY_KEY, "coordinatorId" to "coordinator-1", "terminal" to mapOf("reason" to "é".repeat(8_200)))),
                it,
            )
        }
        assertEquals("TURN_TXN_REGISTRY_INVALID", refused.code)
        // Simulates a restart; the following load shows that the refused write left stored state
        // readable.
        module.invalidate()
        NativeVoiceProcessStateV2.endProcess(2_000L)
        module = newModule()
        assertEquals("ADOPTED", load("coordinator-1")["outcome"])
    }

    @Test
    fun afterAProcessRestartTheActiveCheckpointIsFoundAgain() {
        start(checkpoint())
        // The active checkpoint is looked up by voice session and page lease, the ids in
        // checkpoint()'s diagnostic scope.
        assertEquals(plain(checkpoint()), plain(activeCheckpoint().value as ReadableMap))
        module.invalidate()
        NativeVoiceProcessStateV2.endProcess(2_000L)
        module = newModule()
        assertEquals(plain(checkpoint()), plain(activeCheckpoint().value as ReadableMap))
        // After the restart the first start replays revision 1 rather than writing anew.
        assertEquals(mapOf("decision" to "REPLAY", "durableRevision" to 1L), start(checkpoint()))
    }

    /**
     * Both setUp and the restarts need a module that has already been initialized before any
     * registry call.
     */
    private fun newModule(): AudioStreamModule =
        AudioStreamModule(ReactApplicationContext(RuntimeEnvironment.getApplication())).also { it.initialize() }

    // The checkpoint the module authenticates for a turn it stopped and drained.
    private fun checkpoint(totalAudioBytes: Long = 3_200L): ReadableMap = checkNotNull(
        module.stopAndDrainCheckpoint(
            AudioStreamModule.RecorderV2Begin(
                coordinatorId = "coordinator-1",
                leaseId = "lease-1",
                pageEpoch = 1L,
                context = RecorderDrainContextV2(
                    "turn-1", 1L, 1L, RecorderAudioFormatV2(16_000, 1, 2), RecorderAudioCursorV2(null, 0L, null),
                ),
                sourcePlan = listOf(RecorderSourcePlanEntryV2(6, 1_000)),
                calibrationSourceKey = null,
                calibratedPeakFloorRawInt16 = 12,
                calibratedNoisePeakP75RawInt16 = 3,
                recoveryPolicy = RecorderRecoveryPolicyV2.DISABLED,
                sourceHealthPolicy = RecorderSourceHealthPolicyV2.DISABLED,
                sessionKey = "session-1",
                policyAssignmentId = "assignment-1",
                diagnosticScope = NativeVoiceDiagnosticScopeV2(
                    scopeKind = NativeVoiceDiagnosticScopeKindV2.TURN, voiceSessionId = "voice-session-1",
                    pageLeaseId = "page-lease-1",
                ),
                prewarm = false,
            ),
            writable(mapOf("clientTurnId" to "turn-1", "totalAudioBytes" to totalAudioBytes, "classification" to "SPEECH")),
        ),
    )

    /**
     * Sends the checkpoint as a plain map under "checkpoint" and returns the resolved body.
     */
    private fun start(checkpoint: ReadableMap): Map<String, Any?> =
        resolved(call { module.startTurnTxnCoordinatorV2(writable(mapOf("checkpoint" to plain(checkpoint))), it) })

    /**
     * Always resends the default checkpoint; only the expected revision and the fingerprint vary.
     */
    private fun mutate(expectedRevision: Long, fingerprint: String): Map<String, Any?> = resolved(
        call {
            module.mutateTurnTxnRegistryV2(
                writable(
                    mapOf(
                        "checkpoint" to plain(checkpoint()),
                        "expectedRevision" to expectedRevision,
                        "mutationKind" to "UPLOAD",
                        "mutationKey" to "upload|chunk-0",
                        "fingerprint" to fingerprint,
                    ),
                ),
                it,
            )
        },
    )

    private fun load(coordinatorId: String): Map<String, Any?> = resolved(
        call {
            module.loadTurnTxnCoordinatorV2(
                writable(mapOf("registryKey" to REGISTRY_KEY, "requestingCoordinatorId" to coordinatorId)),
                it,
            )
        },
    )

    /**
     * Acknowledges upload|chunk-0 with its receipt evidence; the module compares the revision with
     * the current one.
     */
    private fun ack(revision: Long): ReadableMap = writable(
        mapOf(
            "registryKey" to REGISTRY_KEY,
            "coordinatorId" to "coordinator-1",
            "revision" to revision,
            "operationKey" to "upload|chunk-0",
            "evidenceOperationKey" to "receipt|chunk-0",
        ),
    )

    private fun terminal(terminal: Map<String, Any?>): Any? = call {
        module.recordTurnTxnTerminalV2(
            writable(mapOf("registryKey" to REGISTRY_KEY, "coordinatorId" to "coordinator-1", "terminal" to terminal)),
            it,
        )
    }.value

    /**
     * Resolves with null when no checkpoint is active; any error code fails the test here.
     */
    private fun activeCheckpoint(): TestPromise = call {
        module.loadActiveTurnTxnCheckpointV2(writable(mapOf("sessionId" to "voice-session-1", "pageLeaseId" to "page-lease-1")), it)
    }.also { assertNull(it.code) }

    private fun writable(map: Map<String, Any?>): ReadableMap = RecorderBridgeJsonV2.writableMap(map)

    private fun plain(map: ReadableMap): Map<String, Any?> = RecorderBridgeJsonV2.plain(map)

    private fun call(block: (Promise) -> Unit): TestPromise = TestPromise().also(block)

    /**
     * Fails unless the promise settled without an error code, then turns the value into a plain
     * map.
     */
    private fun resolved(promise: TestPromise): Map<String, Any?> {
        assertTrue("settled", promise.settled)
        assertNull("${promise.code} ${promise.message}", promise.code)
        return plain(promise.value as ReadableMap)
    }

    private companion object {
        /**
         * Shares the voice session id and turn id of checkpoint(); the NOT_FOUND case swaps the
         * turn for turn-9.
         */
        const val REGISTRY_KEY = "voice-session-1|turn-1|1"
    }
}
