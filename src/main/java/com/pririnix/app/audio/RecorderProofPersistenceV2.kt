/*
 * Names where a recorder proof is kept: only in this process, or in the Android keystore.
 */
package com.pririnix.app.audio

enum class RecorderProofPersistenceV2 {
    PROCESS_LOCAL,
    ANDROID_KEYSTORE
}
