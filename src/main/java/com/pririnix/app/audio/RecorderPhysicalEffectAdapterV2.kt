/*
 * Declares the adapter that carries out recorder effects on physical hardware under a permit and a
 * deadline. It also reports whether a physical resource is held, manages turn marks and
 * acknowledges audio up to a cursor. The turn-mark methods have refusing defaults: marking and
 * activation answer NOT_READY, and cancelling answers CONFLICT. An adapter that does not override
 * them therefore never produces a turn-mark result.
 */
package com.pririnix.app.audio

import java.util.concurrent.ExecutionException

interface RecorderPhysicalEffectAdapterV2 {
    fun execute(
        effect: RecorderEffectV2,
        permit: RecorderEffectPermitV2,
        deadlineAtMs: Long
    ): RecorderEffectRunResultV2

    fun hasPhysicalResource(): Boolean

    fun isTurnMarked(): Boolean = true

    /**
     * The default answers NOT_READY with no result and never throws.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun markTurnStart(
        request: RecorderTurnMarkRequestV2
    ): RecorderTurnMarkResponseV2 = RecorderTurnMarkResponseV2(
        decision = RecorderTurnMarkDecisionV2.NOT_READY,
        result = null
    )

    /**
     * The default activation answers NOT_READY with the state string TURN_NOT_READY.
     */
    fun activateMarkedTurn(
        request: RecorderTurnActivationRequestV2
    ): RecorderTurnActivationResponseV2 = RecorderTurnActivationResponseV2(
        decision = RecorderTurnActivationDecisionV2.NOT_READY,
        state = "TURN_NOT_READY"
    )

    /**
     * The default reports CONFLICT with no physical turn mark.
     */
    fun cancelTurnMark(
        request: RecorderTurnMarkCancelRequestV2
    ): RecorderTurnMarkCancelResponseV2 = RecorderTurnMarkCancelResponseV2(
        decision = RecorderTurnMarkCancelDecisionV2.CONFLICT,
        physicalTurnMarked = false
    )

    fun acknowledgeAudio(cursor: RecorderAudioCursorV2): Boolean

    /**
     * An adapter that does not override this passes the manifest through unchanged.
     */
    fun manifestAfterAcknowledgedCursor(
        manifest: RecorderStopManifestV2
    ): RecorderStopManifestV2 = manifest
}
