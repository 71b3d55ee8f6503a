/*
 * Models a JSON value tree with six variants: null, boolean, whole-number Long, string, ordered
 * list and string-keyed map, with no variant for fractional numbers.
 */
package com.pririnix.app.audio

internal sealed class NativeVoiceCanonicalJsonV2 {
    object Null : NativeVoiceCanonicalJsonV2()
    data class Flag(val value: Boolean) : NativeVoiceCanonicalJsonV2()
    data class Integer(val value: Long) : NativeVoiceCanonicalJsonV2()
    data class Text(val value: String) : NativeVoiceCanonicalJsonV2()
    data class Array(val value: List<NativeVoiceCanonicalJsonV2>) :
        NativeVoiceCanonicalJsonV2()
    data class Object(val value: Map<String, NativeVoiceCanonicalJsonV2>) :
        NativeVoiceCanonicalJsonV2()
}
