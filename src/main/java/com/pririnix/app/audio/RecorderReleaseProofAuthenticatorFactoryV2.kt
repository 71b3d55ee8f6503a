/*
 * Chooses a release-proof authenticator by SDK level: when the keystore class reports HMAC support
 * for that level, keystore persistence and its authenticator are used, otherwise the process-local
 * kind.
 */
package com.pririnix.app.audio

import android.os.Build

internal object RecorderReleaseProofAuthenticatorFactoryV2 {
    fun modeForSdk(sdkInt: Int): RecorderProofPersistenceV2 =
        if (AndroidKeystoreRecorderReleaseProofAuthenticatorV2.supportsHmacKeystore(sdkInt)) {
            RecorderProofPersistenceV2.ANDROID_KEYSTORE
        } else {
            RecorderProofPersistenceV2.PROCESS_LOCAL
        }

    /**
     * Defaults to the running device's SDK; the when has no else branch, so a new persistence
     * value needs its own case here.
     */
    fun create(sdkInt: Int = Build.VERSION.SDK_INT): RecorderReleaseProofAuthenticatorV2 =
        when (modeForSdk(sdkInt)) {
            RecorderProofPersistenceV2.ANDROID_KEYSTORE ->
                AndroidKeystoreRecorderReleaseProofAuthenticatorV2()

            RecorderProofPersistenceV2.PROCESS_LOCAL -> ProcessLocalRecorderReleaseProofAuthenticatorV2()
        }
}
