/*
 * Drives the app's native modules under Robolectric from a script, acting as the React Native host
 * and the device. run() grants the microphone, hooks a WAV-backed microphone into
 * ShadowAudioRecord and sends emitted events to stdout. It then builds and initializes the
 * modules, prints their constants and dispatches each script line to invoke, runLooper, host,
 * device or a seeding helper. invoke reaches @ReactMethod methods by reflection and converts JSON
 * arguments through argument and readable; resolved maps are recorded so later arguments can refer
 * to them through earlier. plain, number and json turn every result and event back into printable
 * JSON.
 */
package com.pririnix.app.example

import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.media.AudioRecord
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.pririnix.app.PririnixPackage
import com.pririnix.stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.TimeUnit

/**
 * The host example: plays React Native's part (and the device's) under Robolectric. It creates
 * the package's modules, calls initialize(), then runs each line of a calls file (-Dcalls=FILE)
 * the way the bridge does, printing every promise settlement, sync return and event.
 *
 * Lines: {"module":"M","method":"m","args":[...]}; {"wait":ms}; {"host":"resume|pause|destroy|restart"};
 * {"device":"grant|revoke","permission":"android.permission.X"};
 * {"device":"install|uninstall","package":"p"}; {"device":"oaid","oaid":"id"} (the device's
 * advertising id; "" for none); {"device":"android_id","android_id":"id"};
 * {"seed":"RKStorage","rows":{"key":"value"}} (React Native's old AsyncStorage database)
 * or {"seed":"<preferences name>","rows":{...}}.
 * The microphone plays a 16-bit PCM WAV named by -Dmic=FILE (silence without one).
 * {"device":"speaker"} prints how many bytes every AudioTrack was handed so far, and their SHA-256.
 */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [PushToTalkEncoder::class])
class HostExample {
    /**
     * app and context live for the whole run: a "restart" line builds new modules over this same
     * context, so preferences, databases and files written earlier remain in place.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val context = ReactApplicationContext(app)
    /**
     * Set in run() before any script line and replaced on each "restart", so invoke always
     * searches the modules of the current process.
     */
    private lateinit var modules: List<NativeModule>
    /** The latest map each "Module.method" resolved; a string arg "$Module.method.key" reads its key. */
    private val resolved = java.util.concurrent.ConcurrentHashMap<String, ReadableMap>()

    @Test
    fun run() {
        // Installed before any module is created, so the keystore provider is already in place
        // while modules are constructed and initialized.
        AndroidKeyStoreProvider.install()
        // RECORD_AUDIO starts granted; a {"device":"revoke"} line can withdraw it later through
        // denyPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric asks the provider on every read, so each recorder keeps its own microphone.
        val microphones = java.util.Collections.synchronizedMap(java.util.WeakHashMap<AudioRecord, WavMicrophone>())
        // getOrPut keys on the AudioRecord instance: the first read of a recorder builds its
        // WavMicrophone from the -Dmic path, and later reads reuse it so the WAV keeps its
        // position. WeakHashMap lets a recorder that is no longer referenced drop its entry; the
        // synchronized wrapper guards reads that may arrive from several threads.
        ShadowAudioRecord.setSourceProvider { record -> microphones.getOrPut(record) { WavMicrophone(System.getProperty("mic"), record) } }
        // Every event a module emits through the context's event emitter arrives in this sink and
        // is printed; only map payloads are kept for later references.
        context.setEventSink(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            // "$event.<name>.key" reads that key of the latest such event.
            (data as? ReadableMap)?.let { resolved["event.$name"] = it }
            println("event $name ${json(data)}")
        })
        // Modules are created and initialized in the package's list order before any script line
        // runs, so whatever initialize() sets up exists before the first call.
        modules = PririnixPackage().createNativeModules(context)
        modules.forEach { (it as ReactContextBaseJavaModule).initialize() }
        // What JS reads as NativeModules.<name>'s constants.
        modules.forEach { module -> (module as ReactContextBaseJavaModule).constants?.let { println("constants ${module.name} ${json(it)}") } }
        // Without -Dcalls the script is read from example/calls.jsonl, relative to the working
        // directory.
        val calls = File(System.getProperty("calls") ?: "example/calls.jsonl")
        // Blank lines and lines starting with // (after leading spaces) are skipped; any other
        // line must parse as one JSON object, otherwise JSONObject throws and the run stops.
        calls.readLines().filter { it.isNotBlank() && !it.trimStart().startsWith("//") }.forEach { line ->
            val call = JSONObject(line)
            // Branch order decides mixed lines: a line with "module" is always a call even if it
            // also has "wait", and the RKStorage seed is tested before the generic seed, so
            // {"seed":"RKStorage"} goes to the database and not to a preferences file.
            when {
                call.has("module") -> invoke(call)
                call.has("wait") -> runLooper(call.getLong("wait"))
                call.has("host") -> host(call.getString("host"))
                call.has("device") -> device(call)
                call.optString("seed") == "RKStorage" -> seedRkStorage(call.getJSONObject("rows"))
                call.has("seed") -> seedPreferences(call.getString("seed"), call.getJSONObject("rows"))
                else -> println("unknown line $line")
            }
        }
        // A last 100 ms of looper time lets work posted by the final lines run before the modules
        // are torn down.
        runLooper(100)
        // invalidate is what React Native calls when the instance goes away; for AudioStream it
        // also closes the diagnostics writer and shuts the Recorder V2 executors.
        modules.forEach { (it as ReactContextBaseJavaModule).invalidate() }
        println("host: done")
    }

    private fun invoke(call: JSONObject) {
        val moduleName = call.getString("module")
        val methodName = call.getString("method")
        val label = "$moduleName.$methodName"
        val module = modules.firstOrNull { it.name == moduleName } ?: return println("no module $moduleName")
        val method = module.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: return println("no method $label")
        // A missing "args" acts as an empty array, so every non-Promise parameter then receives
        // null.
        val args = call.optJSONArray("args") ?: JSONArray()
        // Parameters are filled by position, and a Promise parameter uses up its index too. For
        // beginRecordingV2(ReadableMap, Promise) with args [{...}], index 0 becomes a JavaOnlyMap
        // and index 1 a PrintingPromise labelled "AudioStream.beginRecordingV2".
        val values = method.parameterTypes.mapIndexed { index, type ->
            if (type == Promise::class.java) PrintingPromise(label) else argument(type, args.opt(index))
        }
        try {
            // Reflection rejects a null for a primitive parameter, or a value of the wrong type,
            // with IllegalArgumentException; that exception is not caught here and ends the run.
            val result = method.invoke(module, *values.toTypedArray())
            // Only blocking synchronous methods print their return value; asynchronous ones report
            // through the PrintingPromise, and their Unit result is ignored.
            if (method.getAnnotation(ReactMethod::class.java)!!.isBlockingSynchronousMethod) {
                (result as? ReadableMap)?.let { resolved[label] = it }
                println("sync $label ${json(result)}")
            }
        } catch (error: InvocationTargetException) {
            // Anything the method itself throws arrives wrapped in InvocationTargetException;
            // printing the wrapped exception keeps the script going.
            println("throw $label ${error.targetException}")
        }
    }

    private fun host(action: String) {
        // onHostResume needs an activity: the context's current one is reused, or a plain Activity
        // is built and set up.
        when (action) {
            "resume" -> context.onHostResume(context.currentActivity ?: Robolectric.buildActivity(Activity::class.java).setup().get())
            "pause" -> context.onHostPause()
            "destroy" -> context.onHostDestroy()
            // The app process ends and starts again over the same data folder (the device keystore
            // keeps its keys): new modules, nothing kept in memory.
            "restart" -> {
                // The old modules are invalidated first, so their lifecycle listeners and threads
                // are gone before replacements exist.
                modules.forEach { (it as ReactContextBaseJavaModule).invalidate() }
                // Runs after every old module is invalidated and before any new one exists,
                // bounded by 2 000 ms, to end the process-wide NativeVoiceProcessStateV2 as a
                // process end would.
                com.pririnix.app.audio.NativeVoiceProcessStateV2.endProcess(2_000L)
                modules = PririnixPackage().createNativeModules(context)
                modules.forEach { (it as ReactContextBaseJavaModule).initialize() }
            }
        }
        // Printed for every action, including names that matched no branch; those do nothing else.
        println("host: $action")
    }

    private fun device(call: JSONObject) {
        val action = call.getString("device")
        when (action) {
            "grant" -> shadowOf(app).grantPermissions(call.getString("permission"))
            "revoke" -> shadowOf(app).denyPermissions(call.getString("permission"))
            "install" -> shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = call.getString("package") })
            "uninstall" -> shadowOf(app.packageManager).removePackage(call.getString("package"))
            "oaid" -> com.github.gzuliyujiang.oaid.DeviceID.setDeviceOaid(call.optString("oaid").ifEmpty { null })
            "speaker" -> return println("device: speaker played ${Speaker.report()}")
            "android_id" -> android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, call.getString("android_id"))
        }
        // The printed argument is the permission, else the package, else the value stored under
        // the action's own key: {"device":"android_id","android_id":"x"} prints "device:
        // android_id x". "speaker" has already returned with its own line.
        println("device: $action ${call.optString("permission", call.optString("package", call.optString(action)))}")
    }

    /** What an earlier app version left: rows in React Native's old AsyncStorage database. */
    private fun seedRkStorage(rows: JSONObject) {
        // Mode 0 is private; the database and its table are created only when missing, so repeated
        // seed lines add to one store.
        val db = app.openOrCreateDatabase("RKStorage", 0, null)
        db.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // key is the primary key and rows go in with INSERT OR REPLACE, so seeding a key twice
        // keeps the last value. Values are bound as arguments, so quotes in them need no escaping.
        rows.keys().forEach { key ->
            db.execSQL("INSERT OR REPLACE INTO catalystLocalStorage (key, value) VALUES (?, ?)", arrayOf(key, rows.getString(key)))
        }
        // Closed so the module opens its own connection onto finished data.
        db.close()
        println("device: seeded RKStorage ${rows.length()} rows")
    }

    /** What an earlier app version left in a SharedPreferences file. */
    private fun seedPreferences(name: String, rows: JSONObject) {
        // Mode 0 is MODE_PRIVATE. Every value is stored as a string whatever its JSON type,
        // because getString turns numbers and booleans into text.
        val editor = app.getSharedPreferences(name, 0).edit()
        rows.keys().forEach { key -> editor.putString(key, rows.getString(key)) }
        // commit() writes synchronously, so the file is on disk before the next script line runs.
        editor.commit()
        println("device: seeded $name ${rows.length()} rows")
    }

    /** Runs the main looper for [ms] of real time, launching each activity the app starts. */
    private fun runLooper(ms: Long) {
        // End time on the wall clock; the do-while always runs at least one 10 ms slice, even for
        // {"wait":0}.
        val end = System.currentTimeMillis() + ms
        do {
            // Advances Robolectric's main looper by 10 ms of scheduler time, running whatever
            // falls due, before launching activities started meanwhile.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            while (true) {
                // nextStartedActivity removes each intent as it is read, so an intent without an
                // explicit component is used up and skipped by continue.
                val intent = shadowOf(app).nextStartedActivity ?: break
                val name = intent.component?.className ?: continue
                println("host: launch $name")
                // The activity class is loaded by name and driven through setup() (create, start,
                // resume) with the started intent, as a device would launch it.
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
            }
            // Ten real milliseconds per slice let threads outside the looper (audio, timers,
            // executors) make progress alongside the scheduler.
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Converts one JSON argument to the parameter's Java type. null and JSON null pass as null.
     * Number.toInt narrows, so 3.9 becomes 3. A Boolean parameter given a non-boolean throws
     * ClassCastException before invoke's try and ends the run. A String parameter gets the string
     * unchanged: "$..." references are resolved only inside maps and arrays.
     */
    private fun argument(type: Class<*>, value: Any?): Any? = when {
        value == null || value == JSONObject.NULL -> null
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
        type == ReadableMap::class.java -> readable(value)
        type == ReadableArray::class.java -> readable(value)
        else -> value
    }

    /**
     * Turns org.json values into bridge values recursively. Integer items go in as Int, other
     * numbers (Long, Double) as doubles. A "$" string is replaced by what earlier() finds and put
     * by that value's type; a reference that finds nothing becomes null.
     */
    private fun readable(value: Any?): Any? = when (value) {
        is JSONObject -> JavaOnlyMap().also { map ->
            value.keys().forEach { key ->
                when (val item = readable(value.get(key))) {
                    // Both JSON null and references that resolved to nothing land in putNull.
                    null -> map.putNull(key)
                    is Boolean -> map.putBoolean(key, item)
                    is Int -> map.putInt(key, item)
                    is Number -> map.putDouble(key, item.toDouble())
                    is String -> map.putString(key, item)
                    is ReadableMap -> map.putMap(key, item)
                    is ReadableArray -> map.putArray(key, item)
                }
            }
        }
        is JSONArray -> JavaOnlyArray().also { array ->
            for (index in 0 until value.length()) {
                // Array items follow the same typing as map values, in index order.
                when (val item = readable(value.get(index))) {
                    null -> array.pushNull()
                    is Boolean -> array.pushBoolean(item)
                    is Int -> array.pushInt(item)
                    is Number -> array.pushDouble(item.toDouble())
                    is String -> array.pushString(item)
                    is ReadableMap -> array.pushMap(item)
                    is ReadableArray -> array.pushArray(item)
                }
            }
        }
        // A top-level JSON null also becomes a Kotlin null.
        JSONObject.NULL -> null
        is String -> if (value.startsWith("$")) earlier(value.drop(1)) else value
        else -> value
    }

    /** "Module.method.key", or a path of keys into nested maps ("Module.method.a.b"). */
    private fun earlier(ref: String): Any? {
        // The longest recorded label that prefixes the reference wins.
        // "AudioStream.beginRecordingV2.open.sampleRateHz" picks "AudioStream.beginRecordingV2"
        // and walks ["open", "sampleRateHz"]. No matching label gives null.
        val label = resolved.keys.filter { ref.startsWith("$it.") }.maxByOrNull { it.length } ?: return null
        var value: Any? = resolved[label]
        for (key in ref.removePrefix("$label.").split('.')) {
            // A missing key, or a non-map reached before the path ends, yields null.
            val map = (value as? ReadableMap)?.takeIf { it.hasKey(key) } ?: return null
            value = when (map.getType(key)) {
                // Numbers always come back as Double, so a referenced 16000 is passed on as
                // 16000.0.
                ReadableType.Number -> map.getDouble(key)
                ReadableType.Map -> map.getMap(key)
                ReadableType.Array -> map.getArray(key)
                ReadableType.Boolean -> map.getBoolean(key)
                ReadableType.Null -> null
                ReadableType.String -> map.getString(key)
            }
        }
        return value
    }

    /**
     * Turns bridge values, Kotlin maps and collections back into org.json for printing; null
     * becomes JSONObject.NULL so it prints as null.
     */
    private fun plain(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is ReadableMap -> JSONObject().also { out ->
            val keys = value.keySetIterator()
            while (keys.hasNextKey()) {
                val key = keys.nextKey()
                out.put(key, when (value.getType(key)) {
                    ReadableType.Null -> JSONObject.NULL
                    ReadableType.Boolean -> value.getBoolean(key)
                    // Numbers are read as doubles and narrowed by number(), so whole values print
                    // without a trailing .0.
                    ReadableType.Number -> number(value.getDouble(key))
                    ReadableType.String -> value.getString(key)
                    ReadableType.Map -> plain(value.getMap(key))
                    ReadableType.Array -> plain(value.getArray(key))
                })
            }
        }
        is ReadableArray -> JSONArray().also { out ->
            for (index in 0 until value.size()) {
                out.put(when (value.getType(index)) {
                    ReadableType.Null -> JSONObject.NULL
                    ReadableType.Boolean -> value.getBoolean(index)
                    ReadableType.Number -> number(value.getDouble(index))
                    ReadableType.String -> value.getString(index)
                    ReadableType.Map -> plain(value.getMap(index))
                    ReadableType.Array -> plain(value.getArray(index))
                })
            }
        }
        is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { plain(it.value) })
        is Collection<*> -> JSONArray(value.map { plain(it) })
        is Number -> number(value.toDouble())
        else -> value
    }

    /**
     * Whole doubles below 1e15 in magnitude print as Long: 16000.0 prints 16000, 0.5 stays 0.5,
     * and 1e16 stays a double.
     */
    private fun number(value: Double): Any = if (value == Math.floor(value) && Math.abs(value) < 1e15) value.toLong() else value

    /** Long strings (Base64 audio) print as their length and head. */
    private fun json(value: Any?): String = when (val out = plain(value)) {
        is String -> if (out.length > 120) "\"${out.take(48)}...\" (${out.length} chars)" else JSONObject.quote(out)
        else -> out.toString()
    }

    /** The JS side of a promise: prints how it settles. */
    private inner class PrintingPromise(private val label: String) : Promise {
        /**
         * Only map results are recorded, under "Module.method", replacing the previous one; later
         * lines reach them through "$Module.method.key".
         */
        override fun resolve(value: Any?) {
            (value as? ReadableMap)?.let { resolved[label] = it }
            println("resolve $label ${json(value)}")
        }
        /**
         * Every reject overload ends in one of three print forms. Overloads given only a throwable
         * print "EUNSPECIFIED" and the throwable's message.
         */
        override fun reject(code: String?, message: String?) = println("reject $label $code $message")
        override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message)
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
        override fun reject(throwable: Throwable?) = reject("EUNSPECIFIED", throwable?.message)
        override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject("EUNSPECIFIED", throwable?.message)
        /**
         * userInfo is printed as JSON after the code, and after the message where one is given.
         */
        override fun reject(code: String?, userInfo: WritableMap) = println("reject $label $code ${json(userInfo)}")
        override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, throwable?.message)
        override fun reject(code: String?, message: String?, userInfo: WritableMap) = println("reject $label $code $message ${json(userInfo)}")
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, message)
        @Deprecated("as in React Native") override fun reject(message: String?) = reject("EUNSPECIFIED", message)
    }
}

/**
 * The device's microphone: plays a 16-bit PCM WAV at the recorder's rate and channel count,
 * paced in real time, then silence.
 */
class WavMicrophone(path: String?, record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
    /**
     * Loaded once per recorder. Without -Dmic the buffer is empty, so every sample read is 0.
     */
    private val pcm: ShortArray = if (path == null) ShortArray(0) else load(File(path), record.sampleRate, record.channelCount)
    /**
     * PCM16 bytes per real second: 16 000 Hz mono gives 16 000 × 1 × 2 = 32 000.
     */
    private val bytesPerSecond = record.sampleRate * record.channelCount * 2
    /**
     * One index shared by all three read paths, so switching read methods continues the stream
     * instead of restarting it.
     */
    private var position = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // wrap sets the position to offsetInBytes and the limit to offset + size, so the
        // direct-buffer path writes exactly into the caller's slice.
        val buffer = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
        return readInDirectBuffer(buffer, sizeInBytes, isBlocking)
    }

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        // Always fills the full request and returns sizeInShorts, so reads are never short, as a
        // blocking read would be.
        for (index in 0 until sizeInShorts) audioData[offsetInShorts + index] = next()
        // Pacing counts bytes, two per short.
        pace(sizeInShorts * 2)
        return sizeInShorts
    }

    override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
        // duplicate() writes through to the same bytes but leaves the caller's buffer position
        // untouched; samples go out little-endian.
        val out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        // An odd last byte is neither written nor counted: a 641-byte request writes 320 samples
        // and returns 640.
        val samples = sizeInBytes / 2
        for (index in 0 until samples) out.putShort(next())
        pace(samples * 2)
        return samples * 2
    }

    /**
     * Past the end of the WAV every read yields silence.
     */
    private fun next(): Short = if (position < pcm.size) pcm[position++] else 0

    /**
     * Sleeps for the duration of the audio handed out: 640 bytes at 32 000 B/s is 20 ms. With
     * integer division, reads of less than about 1 ms of audio sleep 0.
     */
    private fun pace(bytes: Int) = Thread.sleep(bytes * 1000L / bytesPerSecond)

    private companion object {
        /** Reads the WAV's data chunk and resamples it linearly to the recorder's format. */
        fun load(file: File, rate: Int, channels: Int): ShortArray {
            // RIFF chunks are little-endian; reading starts at byte 12, past the RIFF header.
            // Without a fmt chunk the source is taken as mono at the recorder's rate.
            val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            var sourceRate = rate
            var sourceChannels = 1
            var data = ShortArray(0)
            bytes.position(12)
            // Walks chunks while a full 8-byte chunk header remains.
            while (bytes.remaining() >= 8) {
                val id = ByteArray(4).also { bytes.get(it) }.toString(Charsets.US_ASCII)
                val size = bytes.int
                val start = bytes.position()
                if (id == "fmt ") {
                    // The format tag is skipped; channels and rate are read, while byte rate,
                    // block align and bits per sample are not, so the data is read as 16-bit
                    // samples.
                    bytes.short
                    sourceChannels = bytes.short.toInt()
                    sourceRate = bytes.int
                } else if (id == "data") {
                    // A data chunk longer than the bytes left is cut to what remains.
                    data = ShortArray(minOf(size, bytes.remaining()) / 2) { bytes.short }
                }
                // Jumps past the chunk from its start, adding the pad byte that odd-sized chunks
                // carry, clamped to the end of the file.
                bytes.position(minOf(bytes.limit(), start + size + (size and 1)))
            }
            // Output frame i takes source frame floor(i × sourceRate / rate), first channel only,
            // copied into every output channel. A 48 000 Hz stereo WAV read by a 16 000 Hz mono
            // recorder keeps frames 0, 3, 6, ... of the left channel, a third as many frames.
            // Empty data gives zero output frames, so the lambda never runs.
            val frames = data.size / sourceChannels
            val outFrames = (frames.toLong() * rate / sourceRate).toInt()
            return ShortArray(outFrames * channels) { index ->
                val source = ((index / channels).toLong() * sourceRate / rate).toInt().coerceAtMost(frames - 1)
                data[source * sourceChannels]
            }
        }
    }
}

/** The device's speaker: keeps the PCM every AudioTrack is handed (listening from its first report). */
object Speaker : org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener {
    /**
     * Everything handed to any AudioTrack since registration, appended in arrival order and never
     * cleared, so each report covers the whole run up to that point.
     */
    private val played = java.io.ByteArrayOutputStream()

    /**
     * Kotlin creates the object on its first reference, which in this file is the first report()
     * call; registration happens then.
     */
    init {
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(this)
    }

    override fun onAudioDataWritten(audioTrack: android.media.AudioTrack, audioData: ByteArray, format: android.media.AudioFormat) {
        // Synchronized because tracks write from their own threads while report() reads.
        synchronized(played) { played.write(audioData) }
    }

    /**
     * Reports the byte count and the lowercase hex SHA-256 of every byte played so far.
     */
    fun report(): String = synchronized(played) {
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(played.toByteArray())
        "${played.size()} bytes sha256 ${digest.joinToString("") { "%02x".format(it) }}"
    }
}

/**
 * The device's AAC encoder: Robolectric's MediaRecorder writes no file, so on stop this writes
 * what the microphone played (the -Dmic WAV, or a second of silence) where the recorder's output goes.
 */
@org.robolectric.annotation.Implements(android.media.MediaRecorder::class)
class PushToTalkEncoder : org.robolectric.shadows.ShadowMediaRecorder() {
    /**
     * super.stop() runs first so the shadow's own state changes as usual; then the file at
     * outputPath is overwritten. The -Dmic file is copied byte for byte, WAV header included;
     * without it 32 000 zero bytes are written.
     */
    @org.robolectric.annotation.Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(System.getProperty("mic")?.let { File(it).readBytes() } ?: ByteArray(32_000))
    }
}
