/*
 * Converts React Native bridge maps and persisted JSON text into plain Kotlin maps, lists,
 * strings, booleans and Long integers under shared size limits, and converts them back into
 * writable bridge maps. Reading goes through readMap, readArray or fromJson, and each threads one
 * Budget through the whole tree, so node and text counts add up across nesting. canonical turns
 * such a tree into sorted-key JSON, which is the string the StopAndDrain checkpoint MAC is
 * computed and checked over. authenticateCheckpointPlain builds and tags an envelope, and
 * prepareCheckpointPlain checks its shape, identities and tag.
 */
package com.pririnix.app.audio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

object RecorderBridgeJsonV2 {
  /**
   * These limits are enforced per conversion through one Budget: depth and node count for objects
   * and arrays, total string-value length for text, and the item and key caps for each single
   * array or object.
   */
  private const val MAX_NODES = 20_000
  private const val MAX_DEPTH = 12
  private const val MAX_ARRAY_ITEMS = 4_224
  private const val MAX_OBJECT_KEYS = 192
  private const val MAX_TEXT_CHARS = 40 * 1024 * 1024
  private const val AUTHENTICATION_MODE = "APP_KEYSTORE_HMAC_SHA256_V1"
  private const val CHECKPOINT_VERSION = 3L
  /**
   * The envelope's key set must equal this set exactly, so a missing or extra key fails before any
   * value is read.
   */
  private val CHECKPOINT_KEYS = setOf(
    "checkpointVersion",
    "registryKey",
    "coordinatorId",
    "authenticationMode",
    "state",
    "checkpointAuthenticationTag",
  )

  /**
   * Mutable counters shared by one recursive read; a fresh Budget for each top-level call keeps
   * separate conversions from charging each other.
   */
  private data class Budget(var nodes: Int = 0, var text: Int = 0)

  internal fun prepareCheckpoint(
    input: ReadableMap,
    authenticator: RecorderReleaseProofAuthenticatorV2,
  ): TurnTxnPreparedCheckpointV2 =
    prepareCheckpointPlain(plain(input), authenticator)

  internal fun prepareCheckpointPlain(
    input: Map<String, Any?>,
    authenticator: RecorderReleaseProofAuthenticatorV2,
  ): TurnTxnPreparedCheckpointV2 {
    require(input.keys == CHECKPOINT_KEYS) { "invalid StopAndDrain checkpoint envelope keys" }
    require(input.safeLong("checkpointVersion") == CHECKPOINT_VERSION) { "invalid checkpoint version" }
    val registryKey = input.string("registryKey")
    val coordinatorId = input.string("coordinatorId")
    require(input.string("authenticationMode") == AUTHENTICATION_MODE) { "invalid authentication mode" }
    val checkpointTag = input.string("checkpointAuthenticationTag")
    require(TurnTxnRegistryV2.isSha256(checkpointTag)) { "invalid checkpoint authentication tag" }
    val state = input.objectField("state")
    // The state must carry the same registryKey and coordinatorId as the envelope, so the two
    // cannot name different owners.
    require(
      state.string("registryKey") == registryKey &&
        state.string("coordinatorId") == coordinatorId,
    ) { "checkpoint envelope/state ownership mismatch" }
    val scope = state.objectField("scope")
    val sessionId = scope.string("sessionId")
    val pageLeaseId = scope.string("pageLeaseId")
    require(TurnTxnRegistryV2.validRegistryKey(registryKey)) { "invalid registryKey" }
    listOf(coordinatorId, sessionId, pageLeaseId).forEach {
      require(TurnTxnRegistryV2.validId(it)) { "invalid checkpoint identity" }
    }
    // The MAC input is rebuilt from the validated fields, not taken from input minus the tag.
    // Because canonical sorts keys, the insertion order here does not change the MAC input, which
    // must match what authenticateCheckpointPlain tags.
    val authenticatedEnvelope = linkedMapOf<String, Any?>(
      "checkpointVersion" to CHECKPOINT_VERSION,
      "registryKey" to registryKey,
      "coordinatorId" to coordinatorId,
      "authenticationMode" to AUTHENTICATION_MODE,
      "state" to state,
    )
    require(authenticator.verifyCheckpoint(canonical(authenticatedEnvelope), checkpointTag)) {
      "checkpoint authentication mismatch"
    }
    // The returned canonical text keeps the tag, so it is the full envelope in sorted-key form,
    // not the MAC input.
    return TurnTxnPreparedCheckpointV2(registryKey, coordinatorId, sessionId, pageLeaseId, canonical(input))
  }

  // Produces the StopAndDrain checkpoint envelope that prepareCheckpointPlain verifies: the tag is
  // the authenticator's checkpoint MAC over the canonical envelope without the tag.
  internal fun authenticateCheckpointPlain(
    registryKey: String,
    coordinatorId: String,
    state: Map<String, Any?>,
    authenticator: RecorderReleaseProofAuthenticatorV2,
  ): Map<String, Any?> {
    val envelope = linkedMapOf<String, Any?>(
      "checkpointVersion" to CHECKPOINT_VERSION,
      "registryKey" to registryKey,
      "coordinatorId" to coordinatorId,
      "authenticationMode" to AUTHENTICATION_MODE,
      "state" to state,
    )
    // A null from the authenticator becomes an exception rather than an untagged envelope.
    val tag = authenticator.authenticateCheckpoint(canonical(envelope))
      ?: throw IllegalStateException("StopAndDrain checkpoint could not be authenticated")
    // The result's key set equals CHECKPOINT_KEYS, which prepareCheckpointPlain requires.
    return envelope + ("checkpointAuthenticationTag" to tag)
  }

  /**
   * Numbers come out as Long, which is what safeLong and canonical expect.
   */
  fun plain(input: ReadableMap): Map<String, Any?> = readMap(input, 0, Budget())

  fun json(input: ReadableMap): String = canonical(plain(input))

  /**
   * Persisted text is parsed under the same limits as bridge input. A top-level array or scalar is
   * rejected, and org.json throws on malformed text.
   */
  @Suppress("UNCHECKED_CAST")
  fun writableMap(json: String): WritableMap =
    writableMap(fromJson(JSONObject(json), 0, Budget()) as? Map<String, Any?> ?: throw IllegalArgumentException("registry checkpoint is not an object"))

  // Deterministic JSON text: object keys sorted, numbers written as safe integers.
  internal fun canonical(value: Any?): String = when (value) {
    // Example: a map {b=1, a=true} becomes {"a":true,"b":1}; a Double 2.0 becomes 2, while 2.5
    // throws in safeNumber.
    null -> "null"
    is Boolean -> if (value) "true" else "false"
    is String -> quote(value)
    is Byte, is Short, is Int, is Long -> value.toString()
    is Float, is Double -> canonicalNumber((value as Number).toDouble())
    is List<*> -> value.joinToString(",", "[", "]") { canonical(it) }
    is Map<*, *> -> value.entries
      .map { (key, item) -> requireNotNull(key as? String) { "non-string JSON key" } to item }
      .sortedBy { it.first }
      .joinToString(",", "{", "}") { (key, item) -> quote(key) + ":" + canonical(item) }
    else -> throw IllegalArgumentException("unsupported JSON value ${value.javaClass.name}")
  }

  private fun readMap(input: ReadableMap, depth: Int, budget: Budget): Map<String, Any?> {
    // Each map costs one node at its own depth, and its values are read one level deeper.
    node(depth, budget)
    val output = linkedMapOf<String, Any?>()
    val iterator = input.keySetIterator()
    while (iterator.hasNextKey()) {
      require(output.size < MAX_OBJECT_KEYS) { "too many checkpoint object keys" }
      val key = iterator.nextKey()
      // A non-null result from put means the key was already present, so a repeated key fails the
      // read instead of overwriting.
      require(output.put(key, readMapValue(input, key, depth + 1, budget)) == null)
    }
    return output
  }

  private fun readMapValue(input: ReadableMap, key: String, depth: Int, budget: Budget): Any? = when (input.getType(key)) {
    ReadableType.Null -> null
    ReadableType.Boolean -> input.getBoolean(key)
    // Bridge numbers arrive as Double and are kept, as Long, only when they are exact safe
    // integers.
    ReadableType.Number -> safeNumber(input.getDouble(key))
    ReadableType.String -> text(requireNotNull(input.getString(key)), budget)
    // The depth passed in is already incremented by readMap, so it is passed on unchanged here,
    // while readArray increments it itself.
    ReadableType.Map -> readMap(requireNotNull(input.getMap(key)), depth, budget)
    ReadableType.Array -> readArray(requireNotNull(input.getArray(key)), depth, budget)
  }

  private fun readArray(input: ReadableArray, depth: Int, budget: Budget): List<Any?> {
    node(depth, budget)
    // The item cap is checked up front from size(), before any element is read.
    require(input.size() <= MAX_ARRAY_ITEMS) { "too many checkpoint array items" }
    return (0 until input.size()).map { index -> when (input.getType(index)) {
      ReadableType.Null -> null
      ReadableType.Boolean -> input.getBoolean(index)
      ReadableType.Number -> safeNumber(input.getDouble(index))
      ReadableType.String -> text(requireNotNull(input.getString(index)), budget)
      ReadableType.Map -> readMap(requireNotNull(input.getMap(index)), depth + 1, budget)
      ReadableType.Array -> readArray(requireNotNull(input.getArray(index)), depth + 1, budget)
    } }
  }

  private fun safeNumber(value: Double): Long {
    // The bounds are plus and minus 2^53 − 1, the largest integers a JavaScript number holds
    // exactly. Negative zero is rejected because -0.0 == 0.0 but 1.0 / -0.0 is -Infinity. Example:
    // 3.0 gives 3, while 2.5 fails because 2.5 % 1.0 is 0.5.
    require(!value.isInfinite() && !value.isNaN() && !(value == 0.0 && (1.0 / value) < 0) && value % 1.0 == 0.0 && value >= -9_007_199_254_740_991.0 && value <= 9_007_199_254_740_991.0) {
      "checkpoint numbers must be finite safe integers"
    }
    return value.toLong()
  }

  private fun canonicalNumber(value: Double): String = safeNumber(value).toString()

  private fun node(depth: Int, budget: Budget) {
    // The pre-increment charges this node before the comparison, so the node that brings the count
    // to MAX_NODES passes and the next one fails.
    require(depth <= MAX_DEPTH && ++budget.nodes <= MAX_NODES) { "unsafe checkpoint shape" }
  }

  private fun text(value: String, budget: Budget): String {
    // Only string values are counted, in UTF-16 chars; map keys are not charged.
    budget.text += value.length
    require(budget.text <= MAX_TEXT_CHARS) { "checkpoint text budget exceeded" }
    return value
  }

  private fun quote(value: String): String {
    val output = StringBuilder(value.length + 2)
    output.append('"')
    value.forEach { char -> when (char) {
      '"' -> output.append("\\\"")
      '\\' -> output.append("\\\\")
      '\b' -> output.append("\\b")
      '\u000C' -> output.append("\\f")
      '\n' -> output.append("\\n")
      '\r' -> output.append("\\r")
      '\t' -> output.append("\\t")
      else -> if (char.code < 0x20) output.append("\\u").append(char.code.toString(16).padStart(4, '0')) else output.append(char)
    } }
    output.append('"')
    return output.toString()
  }

  // Like readMap and readArray, only objects and arrays are charged to the node budget and depth,
  // so every tree they accept reads back.
  private fun fromJson(value: Any?, depth: Int, budget: Budget): Any? {
    return when (value) {
      // org.json reports null as the JSONObject.NULL sentinel, and both forms map to Kotlin null.
      null, JSONObject.NULL -> null
      is Boolean -> value
      is String -> text(value, budget)
      is Int, is Long -> (value as Number).toLong()
      is Double -> safeNumber(value)
      is JSONArray -> {
        node(depth, budget)
        // A broken item or key cap throws IllegalArgumentException with no message.
        require(value.length() <= MAX_ARRAY_ITEMS)
        (0 until value.length()).map { fromJson(value.get(it), depth + 1, budget) }
      }
      is JSONObject -> {
        node(depth, budget)
        require(value.length() <= MAX_OBJECT_KEYS)
        // Keys come from the JSONObject, so unlike readMap there are no duplicates to detect here.
        value.keys().asSequence().associateWith { fromJson(value.get(it), depth + 1, budget) }
      }
      else -> throw IllegalArgumentException("unsupported persisted JSON value")
    }
  }

  /**
   * Rebuilds bridge objects from a plain tree by recursing through put and push, and each nested
   * map or list becomes a new bridge object.
   */
  internal fun writableMap(source: Map<String, Any?>): WritableMap = Arguments.createMap().also { output ->
    source.forEach { (key, value) -> put(output, key, value) }
  }

  private fun writableArray(source: List<*>): WritableArray = Arguments.createArray().also { output ->
    source.forEach { value -> push(output, value) }
  }

  /**
   * Numbers are written as doubles, which keeps the safe-integer Longs produced by the readers
   * exact.
   */
  private fun put(output: WritableMap, key: String, value: Any?) {
    when (value) {
      null -> output.putNull(key)
      is Boolean -> output.putBoolean(key, value)
      is Number -> output.putDouble(key, value.toDouble())
      is String -> output.putString(key, value)
      is Map<*, *> -> @Suppress("UNCHECKED_CAST") output.putMap(key, writableMap(value as Map<String, Any?>))
      is List<*> -> output.putArray(key, writableArray(value))
      else -> throw IllegalArgumentException("unsupported writable map value")
    }
  }

  private fun push(output: WritableArray, value: Any?) {
    when (value) {
      null -> output.pushNull()
      is Boolean -> output.pushBoolean(value)
      is Number -> output.pushDouble(value.toDouble())
      is String -> output.pushString(value)
      is Map<*, *> -> @Suppress("UNCHECKED_CAST") output.pushMap(writableMap(value as Map<String, Any?>))
      is List<*> -> output.pushArray(writableArray(value))
      else -> throw IllegalArgumentException("unsupported writable array value")
    }
  }

  /**
   * Each typed accessor throws IllegalArgumentException naming the key when the value is missing
   * or of another type. safeLong accepts only Long, so it depends on the readers having converted
   * numbers.
   */
  private fun Map<String, *>.string(key: String): String =
    this[key] as? String ?: throw IllegalArgumentException("$key must be a string")

  private fun Map<String, *>.safeLong(key: String): Long =
    this[key] as? Long ?: throw IllegalArgumentException("$key must be a safe integer")

  @Suppress("UNCHECKED_CAST")
  private fun Map<String, *>.objectField(key: String): Map<String, Any?> =
    this[key] as? Map<String, Any?> ?: throw IllegalArgumentException("$key must be an object")
}
