package com.pririnix.app.audio

/**
 * 分区轮换的解析结果:`(rotationId, previous, next, reason)` 4 字段。
 */
internal data class PartitionRotationParsed(
  val rotationId: String,
  val previous: NativeVoiceDiagnosticPartitionBindingV2?,
  val next: NativeVoiceDiagnosticPartitionBindingV2?,
  val reason: String,
)
