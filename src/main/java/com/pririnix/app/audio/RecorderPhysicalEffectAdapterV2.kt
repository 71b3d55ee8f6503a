package com.pririnix.app.audio

import java.util.concurrent.ExecutionException

interface RecorderPhysicalEffectAdapterV2 {
    fun execute(
        effect: RecorderEffectV2,
        permit: RecorderEffectPermitV2,
        deadlineAtMs: Long
    ): RecorderEffectRunResultV2

    fun hasPhysicalResource(): Boolean

    /**
     * Defaults to true, and the turn-mark defaults below always refuse, so an adapter without turn
     * support still reports turns as marked.
     */
    fun isTurnMarked(): Boolean = true

    /**
     * The default answers NOT_READY with no cursor and never throws.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun markTurnStart(
        request: RecorderTurnMarkRequestV2
    ): RecorderTurnMarkResponseV2 = RecorderTurnMarkResponseV2(
        decision = RecorderTurnMarkDecisionV2.NOT_READY,
        cursor = null
    )

    fun activateMarkedTurn(
        request: RecorderTurnActivationRequestV2
    ): RecorderTurnActivationResponseV2 = RecorderTurnActivationResponseV2(
        decision = RecorderTurnActivationDecisionV2.NOT_READY,
        failureCode = "TURN_NOT_READY"
    )

    /**
     * The default reports CONFLICT and requires no physical drain.
     */
    fun cancelTurnMark(
        request: RecorderTurnMarkCancelRequestV2
    ): RecorderTurnMarkCancelResponseV2 = RecorderTurnMarkCancelResponseV2(
        decision = RecorderTurnMarkCancelDecisionV2.CONFLICT,
        physicalDrainRequired = false
    )

    fun acknowledgeAudio(cursor: RecorderAudioCursorV2): Boolean

    /**
     * By default the manifest is returned unchanged.
     */
    fun manifestAfterAcknowledgedCursor(
        manifest: RecorderStopManifestV2
    ): RecorderStopManifestV2 = manifest
}
