/*
 * Validates a diagnostic partition binding: the principal, artifact shape and digest format are
 * always checked, while the checks against the running build and the canonical schema digest run
 * only when requireCurrentSchema is true.
 */
package com.pririnix.app.audio

import java.io.IOException
import java.security.NoSuchAlgorithmException

data class NativeVoiceDiagnosticPartitionBindingV2(
    val principalBinding: NativeVoiceDiagnosticPrincipalBindingV2,
    val artifactBinding: NativeVoiceDiagnosticArtifactBindingV2,
    val nativeSchemaDigestSha256: String
) {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun validateAgainst(build: NativeVoiceDiagnosticBuildV2, requireCurrentSchema: Boolean) {
        principalBinding.validate()
        artifactBinding.validateShape()
        // The digest must be exactly 64 lowercase hex characters, so an uppercase digest fails.
        require(nativeSchemaDigestSha256.matches(SHA256))
        if (requireCurrentSchema) {
            artifactBinding.validateAgainst(build)
            require(nativeSchemaDigestSha256 == NativeVoiceDiagnosticSchemaV2.canonicalDigestSha256())
        }
    }

    companion object {
        private val SHA256 = Regex("^[0-9a-f]{64}$")
    }
}
