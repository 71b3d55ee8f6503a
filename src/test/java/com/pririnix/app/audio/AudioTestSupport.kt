package com.pririnix.app.audio

import com.facebook.react.bridge.ReadableMap
import java.security.MessageDigest

/** Lower-case hex SHA-256, as the bridge carries audio digests. */
internal fun sha256(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** The key set of a bridge map, to check it against a contract's. */
internal fun keys(map: ReadableMap): Set<String> {
    // A linked set keeps the map's key order, so a failing comparison prints the keys as they
    // came.
    val keys = linkedSetOf<String>()
    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) keys += iterator.nextKey()
    return keys
}
