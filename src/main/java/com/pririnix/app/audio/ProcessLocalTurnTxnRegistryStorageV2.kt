/*
 * Holds the registry plaintext in memory for this process only, copying the array on every read
 * and write.
 */
package com.pririnix.app.audio

class ProcessLocalTurnTxnRegistryStorageV2 : TurnTxnRegistryStorageV2 {
  override val durableResume: Boolean = false
  @Volatile
  private var value: ByteArray? = null

  override fun readPlaintext(): ByteArray? {
    return value?.copyOf()
  }

  override fun writePlaintext(value: ByteArray?) {
    this.value = value?.copyOf()
  }
}
