/*
 * Builds a TurnTxnRegistryV2 whose storage is chosen by SDK level: encrypted atomic storage from M
 * upward, and process-local storage below that.
 */
package com.pririnix.app.audio

import android.content.Context
import android.os.Build

object TurnTxnRegistryFactoryV2 {
    /**
     * sdkInt defaults to the running device's level but can be passed in to force either branch.
     */
    fun create(context: Context, sdkInt: Int = Build.VERSION.SDK_INT): TurnTxnRegistryV2 = TurnTxnRegistryV2(
        if (sdkInt >= Build.VERSION_CODES.M) {
            EncryptedAtomicTurnTxnRegistryStorageV2(context.applicationContext)
        } else {
            ProcessLocalTurnTxnRegistryStorageV2()
        }
    )
}
