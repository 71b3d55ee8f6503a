/*
 * Defines a closed set of commands for a recorder. Each command is either a singleton with no
 * payload or a data class holding the lease, request, operation or generation number it refers to.
 * Because the class is sealed, a Kotlin `when` over it can be exhaustive, so adding a subtype
 * makes every such exhaustive `when` fail to compile until it handles the new case. Data-class
 * subtypes compare by their fields, so two commands built from equal values are equal.
 */
package com.pririnix.app.audio

sealed class RecorderCommandV2 {
    data class Prewarm(val lease: RecorderOwnerLeaseV2, val expectedGeneration: Long) : RecorderCommandV2()
    data class Start(val lease: RecorderOwnerLeaseV2, val expectedGeneration: Long) : RecorderCommandV2()
    data class Pause(val lease: RecorderOwnerLeaseV2, val expectedGeneration: Long) : RecorderCommandV2()
    data class Resume(val lease: RecorderOwnerLeaseV2, val expectedGeneration: Long) : RecorderCommandV2()
    /**
     * Unlike Prewarm, Start, Pause and Resume, Stop carries only the owner lease and no expected
     * generation.
     */
    data class Stop(val lease: RecorderOwnerLeaseV2) : RecorderCommandV2()
    data class BeginPlayback(
        val lease: PlaybackCaptureLeaseV2,
        val expectedGeneration: Long,
    ) : RecorderCommandV2()
    data class EndPlayback(val lease: PlaybackCaptureLeaseV2) : RecorderCommandV2()
    /**
     * The lease is nullable, so a source change can be built without any owner lease; this type
     * puts no range on the source Int.
     */
    data class ChangeSource(
        val source: Int,
        val lease: RecorderOwnerLeaseV2?,
        val expectedGeneration: Long,
    ) : RecorderCommandV2()
    /**
     * Carries a generation but no lease of any kind.
     */
    data class RetryCleanup(val expectedGeneration: Long) : RecorderCommandV2()
    /**
     * Payload-free events are singleton objects with one instance each; EndSession is one of them,
     * while BeginSession carries a generation.
     */
    object HostForegrounded : RecorderCommandV2()
    object EndSession : RecorderCommandV2()
    data class BeginSession(val expectedGeneration: Long) : RecorderCommandV2()
    object HostBackgrounded : RecorderCommandV2()
    object ScreenTurnedOff : RecorderCommandV2()
    object ScreenTurnedOn : RecorderCommandV2()
    object PermissionRevoked : RecorderCommandV2()
    object PermissionGranted : RecorderCommandV2()
    object HostDestroyed : RecorderCommandV2()
    object SafetyRevoke : RecorderCommandV2()
    /**
     * Open, close and stop-and-snapshot outcomes carry the request or operation they answer rather
     * than an owner lease.
     */
    data class OpenTimedOut(val request: RecorderOpenRequestV2) : RecorderCommandV2()
    data class RecorderOpened(
        val request: RecorderOpenRequestV2,
        val recorderId: Long,
        val telemetry: RecorderOpenTelemetryV2,
    ) : RecorderCommandV2()
    data class RecorderOpenFailed(
        val request: RecorderOpenRequestV2,
        val message: String,
    ) : RecorderCommandV2()
    data class AcknowledgeAudio(
        val lease: RecorderOwnerLeaseV2,
        val cursor: RecorderAudioCursorV2,
    ) : RecorderCommandV2()
    data class ReaderStartTimedOut(val lease: RecorderReaderLeaseV2) : RecorderCommandV2()
    data class ReaderStopTimedOut(val lease: RecorderReaderLeaseV2) : RecorderCommandV2()
    data class StopAndSnapshotTimedOut(val operation: RecorderStopOperationV2) : RecorderCommandV2()
    data class StopAndSnapshotCompleted(
        val operation: RecorderStopOperationV2,
        val manifest: RecorderStopManifestV2,
    ) : RecorderCommandV2()
    data class CloseTimedOut(val request: RecorderCloseRequestV2) : RecorderCommandV2()
    data class RecorderClosed(val request: RecorderCloseRequestV2) : RecorderCommandV2()
    data class ReaderFailed(
        val lease: RecorderReaderLeaseV2,
        val message: String,
    ) : RecorderCommandV2()
    data class CancelledOpenReleased(
        val request: CancelledOpenReleaseRequestV2,
        val releaseConfirmed: Boolean,
    ) : RecorderCommandV2()
    /**
     * Reader lifecycle events carry only the reader lease they concern.
     */
    data class ReaderStarted(val lease: RecorderReaderLeaseV2) : RecorderCommandV2()
    data class ReaderFrameAvailable(val lease: RecorderReaderLeaseV2) : RecorderCommandV2()
    data class ReaderTerminated(val lease: RecorderReaderLeaseV2) : RecorderCommandV2()
}
