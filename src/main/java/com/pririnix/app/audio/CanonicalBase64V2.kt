/*
 * Encodes byte arrays as standard padded Base64, turning each group of up to three input bytes
 * into four output characters.
 */
package com.pririnix.app.audio

/** 规范 Base64 编码器(标准字母表,`=` 填充)。 */
internal object CanonicalBase64V2 {
  private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

  fun encode(bytes: ByteArray): String {
    // Empty input yields an empty string with no padding.
    if (bytes.isEmpty()) return ""
    // Capacity is exact: 4 bytes give (4 + 2) / 3 * 4 = 8 characters.
    val output = StringBuilder((bytes.size + 2) / 3 * 4)
    var offset = 0
    while (offset < bytes.size) {
      val first = bytes[offset++].toInt() and 0xff
      val hasSecond = offset < bytes.size
      // Absent bytes read as 0 so the shifts stay valid, while the has flags decide padding.
      val second = if (hasSecond) bytes[offset++].toInt() and 0xff else 0
      val hasThird = offset < bytes.size
      val third = if (hasThird) bytes[offset++].toInt() and 0xff else 0

      output.append(ALPHABET[first ushr 2])
      output.append(ALPHABET[((first and 0x03) shl 4) or (second ushr 4)])
      // A lone trailing byte ends in two '=' characters, e.g. the single byte 0x00 encodes to
      // AA==.
      output.append(if (hasSecond) ALPHABET[((second and 0x0f) shl 2) or (third ushr 6)] else '=')
      output.append(if (hasThird) ALPHABET[third and 0x3f] else '=')
    }
    return output.toString()
  }
}
