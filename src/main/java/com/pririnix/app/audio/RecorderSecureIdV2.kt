package com.pririnix.app.audio

import java.security.SecureRandom

internal object RecorderSecureIdV2 {
    /** Generates a 144-bit random identifier, URL-safe Base64 without padding, after the prefix. */
    fun generate(prefix: String, random: SecureRandom): String {
        // Prefix must be 1 to 32 characters and pass the coordinator id rules.
        require(prefix.length in 1..32 && RecorderCoordinatorV2Reducer.isValidId(prefix)) {
            "secure id prefix is invalid"
        }
        // 18 bytes is 144 bits and encodes to exactly 24 Base64 characters, so no padding is ever
        // produced.
        val material = ByteArray(18).also(random::nextBytes)
        val encoded = CanonicalBase64V2.encode(material)
            .replace('+', '-')
            .replace('/', '_')
            .trimEnd('=')
        return "$prefix-$encoded"
    }
}
