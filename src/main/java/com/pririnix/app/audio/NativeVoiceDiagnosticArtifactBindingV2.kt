/*
 * Holds the identity fields of a diagnostic artifact and checks them with require, which throws
 * IllegalArgumentException on failure. validateShape checks format alone, and validateAgainst runs
 * it first and then requires the fields to match a given build.
 */
package com.pririnix.app.audio

data class NativeVoiceDiagnosticArtifactBindingV2(
    val artifactId: String,
    val appBuild: Long,
    val releaseChannel: String,
    val bundleInputSha256: String,
    val nativeInputSha256: String,
    val artifactManifestSha256: String,
) {
    fun validateShape() {
        require(NativeVoiceBuildIdentityV2.isArtifactId(artifactId))
        require(appBuild > 0)
        require(releaseChannel in setOf("INTERNAL", "TARGET_BETA", "PRODUCTION_CANARY", "PRODUCTION"))
        require(
            bundleInputSha256.matches(SHA256) &&
                nativeInputSha256.matches(SHA256) &&
                artifactManifestSha256.matches(SHA256)
        )
    }

    fun validateAgainst(build: NativeVoiceDiagnosticBuildV2) {
        validateShape()
        require(artifactId == build.identity.artifactId)
        require(appBuild == build.appBuild)
        require(releaseChannel == build.releaseChannel)
        // bundleInputSha256 and artifactManifestSha256 are only checked for format and are never
        // compared with the build.
        require(nativeInputSha256 == build.identity.nativeInputSha256)
    }

    companion object {
        /**
         * Only exactly 64 lowercase hex characters pass, so an uppercase digest fails.
         */
        private val SHA256 = Regex("^[0-9a-f]{64}$")
    }
}
