/*
 * Renders one byte as two lowercase hex digits, so -1 gives "ff".
 */
package com.pririnix.app.audio

internal object DecisionDigestHexByte : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
