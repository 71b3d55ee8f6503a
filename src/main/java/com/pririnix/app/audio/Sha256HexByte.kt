/*
 * Renders one byte as two lowercase hex digits, so 10 gives "0a".
 */
package com.pririnix.app.audio

internal object Sha256HexByte : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
