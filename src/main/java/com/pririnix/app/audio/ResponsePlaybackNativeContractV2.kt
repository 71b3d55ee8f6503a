/*
 * Holds the names shared with the native side for version 2 of playback: the event name, the five
 * method names, and the key set of each request, result and event map. The key sets for start,
 * append, finish, stop and the event all build on OWNER_KEYS, so each of them carries the full
 * owner. Append, finish, stop and the event also carry nativePlaybackGeneration and
 * playbackLeaseId, the two values that START_RESULT_KEYS returns.
 */
package com.pririnix.app.audio

object ResponsePlaybackNativeContractV2 {
    const val CONTRACT_VERSION = 2
    const val EVENT = "onResponsePlaybackV2"
    const val METHOD_CAPABILITIES = "getResponsePlaybackV2CapabilitiesSync"
    const val METHOD_START = "startResponsePlaybackV2"
    const val METHOD_APPEND = "appendResponsePlaybackV2"
    const val METHOD_FINISH = "finishResponsePlaybackV2"
    const val METHOD_STOP = "stopResponsePlaybackV2"
    val CAPABILITY_KEYS = setOf(
        "contractVersion", "immutableOwner", "nativeGenerationFence", "physicalFinishPromise", "eventName",
    )
    val OWNER_KEYS = setOf(
        "sessionId", "pageLeaseId", "clientTurnId", "turnGeneration", "responseRequestId",
        "providerItemId", "responseAttemptOrdinal", "providerResponseId",
    )
    /**
     * Start adds the four field names of ResponsePlaybackFormatV2 to the owner keys.
     */
    val START_KEYS = OWNER_KEYS + setOf("sampleRateHz", "channelCount", "frameBytes", "encoding")
    val START_RESULT_KEYS = setOf("nativePlaybackGeneration", "playbackLeaseId", "decision")
    val APPEND_KEYS = OWNER_KEYS + setOf(
        "nativePlaybackGeneration", "playbackLeaseId", "responseAudioSeq", "audioBase64", "audioByteLength",
    )
    val FINISH_KEYS = OWNER_KEYS + setOf(
        "nativePlaybackGeneration", "playbackLeaseId", "lastResponseAudioSeq",
        "totalResponseAudioBytes", "responseAudioSha256",
    )
    val STOP_KEYS = OWNER_KEYS + setOf("nativePlaybackGeneration", "playbackLeaseId", "reason")
    val APPEND_RESULT_KEYS = setOf(
        "nativePlaybackGeneration", "playbackLeaseId", "decision",
        "acceptedThroughResponseAudioSeq", "acceptedResponseAudioBytes",
    )
    /**
     * The finish result repeats the last sequence, the total byte count and the SHA-256 that were
     * sent with finish.
     */
    val FINISH_RESULT_KEYS = setOf(
        "nativePlaybackGeneration", "playbackLeaseId", "decision", "physicalReleased",
        "lastResponseAudioSeq", "totalResponseAudioBytes", "responseAudioSha256",
    )
    /**
     * The stop result has the first four keys of the finish result but none of its totals.
     */
    val STOP_RESULT_KEYS = setOf(
        "nativePlaybackGeneration", "playbackLeaseId", "decision", "physicalReleased",
    )
    val EVENT_KEYS = OWNER_KEYS + setOf(
        "event", "nativePlaybackGeneration", "playbackLeaseId", "lastResponseAudioSeq",
        "totalResponseAudioBytes", "responseAudioSha256", "reason", "errorCode",
    )
}
