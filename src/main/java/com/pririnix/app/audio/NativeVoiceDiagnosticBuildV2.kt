package com.pririnix.app.audio

data class NativeVoiceDiagnosticBuildV2(
    val appVersion: String,
    val appBuild: Long,
    val releaseChannel: String,
    val identity: NativeVoiceBuildIdentityV2,
) {
    /**
     * Computed once at construction, from the values given then; appVersion must be 1 to 40
     * characters and the identity itself ready.
     */
    val ready: Boolean =
        appVersion.length in 1..40 &&
            appBuild > 0 &&
            releaseChannel in setOf("INTERNAL", "TARGET_BETA", "PRODUCTION_CANARY", "PRODUCTION") &&
            identity.ready
}
