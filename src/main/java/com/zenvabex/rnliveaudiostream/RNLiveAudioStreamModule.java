/*
 * Streams raw microphone PCM to JavaScript as a React Native module. init() reads the options and
 * builds an AudioRecord. start() begins recording and spawns a reader thread that emits each
 * filled buffer as a Base64 "data" event. stop() only clears the flag that ends that loop.
 * Failures go out as string codes on the "error" event. When a reader finishes as the current
 * generation it releases the recorder, so starting again after a finished session needs a new
 * init().
 */
package com.zenvabex.rnliveaudiostream;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNLiveAudioStreamModule extends ReactContextBaseJavaModule {
  private AudioRecord recorder;
  /**
   * Null until the first init(), and emitError() drops codes while it is null.
   */
  private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
  /**
   * Volatile because reader threads poll it while bridge calls clear it.
   */
  private volatile boolean isRecording;
  /** Counts start() calls; a reader whose count is no longer current leaves the recorder alone. */
  private volatile int readerGeneration;
  private int sampleRateInHz;
  private int channelConfig;
  private int audioFormat;
  private int audioSource;
  private int bufferSize;

  private final ReactApplicationContext reactContext;

  public RNLiveAudioStreamModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "RNLiveAudioStream";
  }

  @ReactMethod
  public void init(ReadableMap options) {
    // Clearing the flag makes any running reader leave its loop. Because the recorder is released
    // here, that reader's finally sees a different field and does not release again.
    isRecording = false;
    releaseRecorder();

    // Defaults are 44100 Hz, mono unless channels is exactly 2, 16-bit unless bitsPerSample is
    // exactly 8, and the voice-recognition source.
    sampleRateInHz = options.hasKey("sampleRate") ? options.getInt("sampleRate") : 44100;
    channelConfig =
        options.hasKey("channels") && options.getInt("channels") == 2
            ? AudioFormat.CHANNEL_IN_STEREO
            : AudioFormat.CHANNEL_IN_MONO;
    audioFormat =
        options.hasKey("bitsPerSample") && options.getInt("bitsPerSample") == 8
            ? AudioFormat.ENCODING_PCM_8BIT
            : AudioFormat.ENCODING_PCM_16BIT;
    audioSource =
        options.hasKey("audioSource")
            ? options.getInt("audioSource")
            : MediaRecorder.AudioSource.VOICE_RECOGNITION;
    eventEmitter =
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    // A caller's bufferSize can only enlarge the minimum: a minimum of 4096 with option 8192 gives
    // 8192, and option 1024 stays at 4096.
    bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    if (options.hasKey("bufferSize")) {
      bufferSize = Math.max(bufferSize, options.getInt("bufferSize"));
    }
    // The recorder's own buffer holds three read buffers, so 8192 becomes 24576.
    int internalBufferSize = bufferSize * 3;

    if (!hasRecordPermission()) {
      emitError("MIC_PERMISSION_MISSING");
      return;
    }

    try {
      recorder =
          new AudioRecord(
              audioSource,
              sampleRateInHz,
              channelConfig,
              audioFormat,
              internalBufferSize);
      // The constructor can return an instance that failed to initialize without throwing, so the
      // state is checked here.
      if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
        releaseRecorder();
        emitError("RECORDER_INIT_FAILED");
      }
    } catch (SecurityException e) {
      releaseRecorder();
      emitError("MIC_PERMISSION_REVOKED");
    } catch (RuntimeException e) {
      releaseRecorder();
      emitError("RECORDER_INIT_FAILED");
    }
  }

  @ReactMethod
  public void start() {
    if (isRecording) return;
    // A null recorder covers both a missing init() and a recorder released after a previous
    // session ended.
    if (!hasRecordPermission() || recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
      emitError(hasRecordPermission() ? "RECORDER_NOT_READY" : "MIC_PERMISSION_MISSING");
      return;
    }
    try {
      recorder.startRecording();
      isRecording = true;
    } catch (SecurityException e) {
      isRecording = false;
      emitError("MIC_PERMISSION_REVOKED");
      return;
    } catch (IllegalStateException e) {
      isRecording = false;
      emitError("RECORDER_START_FAILED");
      return;
    }
    // The reader keeps the recorder it started. A later init() replaces the field, and a later
    // start() may reuse the recorder: the old reader must then neither read from, stop nor release
    // the recorder in use.
    final AudioRecord threadRecorder = recorder;
    final int generation = ++readerGeneration;
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // The size is copied once, so a later init() that changes bufferSize cannot make
                  // a read overrun this buffer.
                  int currentBufferSize = bufferSize;
                  byte[] buffer = new byte[currentBufferSize];
                  int readySignals = 0;

                  while (isRecording && readerGeneration == generation) {
                    int numBytes = threadRecorder.read(buffer, 0, currentBufferSize);
                    // A zero or negative result from read() is retried at once and is not counted.
                    if (numBytes <= 0) {
                      continue;
                    }
                    readySignals += 1;
                    // The first two filled buffers are skipped before data is emitted.
                    if (readySignals > 2) {
                      // Only the first numBytes bytes are encoded, so a short read sends no stale
                      // tail.
                      String data = Base64.encodeToString(buffer, 0, numBytes, Base64.NO_WRAP);
                      eventEmitter.emit("data", data);
                    }
                  }

                  // Only the current reader stops the recorder; if a newer start() reused it,
                  // stopping here would halt that session.
                  if (readerGeneration == generation
                      && threadRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    threadRecorder.stop();
                  }
                } catch (Exception e) {
                  emitError("RECORDER_READ_FAILED");
                } finally {
                  // The check and the release run under the same monitor that releaseRecorder()
                  // takes, so no other release can slip in between them.
                  synchronized (RNLiveAudioStreamModule.this) {
                    if (recorder == threadRecorder && readerGeneration == generation) {
                      isRecording = false;
                      releaseRecorder();
                    }
                  }
                }
              }
            })
        .start();
  }

  @ReactMethod
  public void stop(Promise promise) {
    // Resolves at once, before the reader has seen the flag. The reader then stops and releases
    // the recorder itself.
    isRecording = false;
    promise.resolve(null);
  }

  private boolean hasRecordPermission() {
    return ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  private void emitError(String errCode) {
    // The field is read once into a local, so the null check and the emit use the same reference.
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = eventEmitter;
    if (emitter != null) {
      emitter.emit("error", errCode);
    }
  }

  private synchronized void releaseRecorder() {
    AudioRecord current = recorder;
    // The field is cleared first, so a finishing reader's recorder == threadRecorder test fails
    // for this instance.
    recorder = null;
    if (current == null) {
      return;
    }
    try {
      if (current.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        current.stop();
      }
    } catch (Exception ignored) {
      // Ignore stop failures during teardown.
    }
    try {
      current.release();
    } catch (Exception ignored) {
      // Ignore release failures during teardown.
    }
  }
}
