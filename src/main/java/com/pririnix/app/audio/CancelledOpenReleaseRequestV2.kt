/*
 * Immutable record pairing a request id and recorder open request with its release token.
 */
package com.pririnix.app.audio

data class CancelledOpenReleaseRequestV2(
  val requestId: Long,
  val openRequest: RecorderOpenRequestV2,
  val releaseToken: String,
)
