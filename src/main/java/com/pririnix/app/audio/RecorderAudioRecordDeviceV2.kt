package com.pririnix.app.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Build

/**
 * Recorder V2 device over one [AudioRecord]. The buffer sizes are the ones the record was created
 * with; every other value is read from the record when asked.
 */
internal class RecorderAudioRecordDeviceV2(
    private val record: AudioRecord,
    override val minBufferSizeBytes: Int,
    override val bufferSizeBytes: Int,
) : RecorderDeviceV2 {
    /**
     * AudioRecord construction can leave the record uninitialized instead of throwing, so callers
     * check this state.
     */
    override val initializationState: Int get() = record.state
    override val recordingState: Int get() = record.recordingState
    override val sampleRateHz: Int get() = record.sampleRate
    override val audioSessionId: Int get() = record.audioSessionId
    override val actualSource: Int get() = record.audioSource

    // The logical route uses the capture route profile names; null while nothing is routed.
    override val route: String?
        get() = record.routedDevice?.let { device ->
            when (VoiceAudioEnvironmentV2.deviceTypeName(device.type)) {
                "BUILTIN_MIC" -> LegacyCaptureRouteProfileV1.BUILTIN_MIC
                "WIRED_HEADSET", "USB_DEVICE", "USB_HEADSET" -> LegacyCaptureRouteProfileV1.WIRED_OR_USB
                "BLUETOOTH_SCO" -> LegacyCaptureRouteProfileV1.BLUETOOTH_SCO
                else -> LegacyCaptureRouteProfileV1.SYSTEM_DEFAULT
            }.name
        }
    override val routeDeviceType: String?
        get() = record.routedDevice?.let { VoiceAudioEnvironmentV2.deviceTypeName(it.type) }

    /**
     * AudioRecord.startRecording throws IllegalStateException when the record is not initialized.
     */
    override fun start() = record.startRecording()

    /**
     * Returns the number of bytes read, or a negative AudioRecord error code.
     */
    override fun read(target: ByteArray, offset: Int, length: Int): Int = record.read(target, offset, length)

    override fun stop() = record.stop()

    override fun release() = record.release()

    // The public API reports silencing only from Android 10 and only while a configuration is active.
    override fun clientSilenced(): Boolean? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) record.activeRecordingConfiguration?.isClientSilenced else null
}

/** Opens a 16-bit mono [AudioRecord] with at least the platform minimum buffer. */
internal class RecorderAudioRecordDeviceFactoryV2 : RecorderDeviceFactoryV2 {
    /**
     * The caller must already hold RECORD_AUDIO; the lint check is silenced here.
     */
    @SuppressLint("MissingPermission")
    override fun open(source: Int, format: RecorderAudioFormatV2, bufferSizeBytes: Int): RecorderDeviceV2 {
        // Negative when the platform rejects the sample rate or format.
        val minBuffer = AudioRecord.getMinBufferSize(
            format.sampleRateHz,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // For example, a 1024-byte request with a 3840-byte minimum opens with 3840. With a
        // negative minimum, the requested size is used as given.
        val size = maxOf(bufferSizeBytes, minBuffer)
        val record = AudioRecord(
            source,
            format.sampleRateHz,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            size,
        )
        // minBuffer is passed on as returned, including a negative error value.
        return RecorderAudioRecordDeviceV2(record, minBuffer, size)
    }
}
