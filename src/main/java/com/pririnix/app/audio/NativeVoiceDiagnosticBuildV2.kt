/*
 * Describes the running build and decides whether it is ready from four checks: version length, a
 * positive build number, a known release channel and the identity's own readiness.
 * fromBuildResource loads these values from a bundled properties resource, so a missing file or
 * key falls back to empty text or zero and leaves ready false.
 */
package com.pririnix.app.audio

import java.util.Properties

data class NativeVoiceDiagnosticBuildV2(
    val appVersion: String,
    val appBuild: Long,
    val releaseChannel: String,
    val identity: NativeVoiceBuildIdentityV2,
) {
    /**
     * Computed once at construction: for example, a 41-character appVersion or an appBuild of 0
     * makes it false before identity is consulted.
     */
    val ready: Boolean =
        appVersion.length in 1..40 &&
            appBuild > 0 &&
            releaseChannel in setOf("INTERNAL", "TARGET_BETA", "PRODUCTION_CANARY", "PRODUCTION") &&
            identity.ready

    companion object {
        /**
         * The values the build wrote (NativeVoiceBuildIdentityV2.main); a missing resource or value
         * leaves ready false.
         */
        fun fromBuildResource(): NativeVoiceDiagnosticBuildV2 {
            val properties = Properties()
            // If the resource is absent the stream is null, so load is skipped and the properties
            // stay empty.
            NativeVoiceBuildIdentityV2::class.java.getResourceAsStream(NativeVoiceBuildIdentityV2.BUILD_RESOURCE)
                ?.use(properties::load)
            // A non-numeric appBuild such as "abc" parses to null and becomes 0, while the
            // identity fields are passed on possibly null.
            return NativeVoiceDiagnosticBuildV2(
                appVersion = properties.getProperty("appVersion").orEmpty(),
                appBuild = properties.getProperty("appBuild")?.toLongOrNull() ?: 0L,
                releaseChannel = properties.getProperty("releaseChannel").orEmpty(),
                identity = NativeVoiceBuildIdentityV2(
                    nativeInputSha256 = properties.getProperty("nativeInputSha256"),
                    artifactId = properties.getProperty("artifactId"),
                ),
            )
        }
    }
}
