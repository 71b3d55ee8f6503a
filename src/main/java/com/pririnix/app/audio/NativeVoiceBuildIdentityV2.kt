/*
 * Identifies a native voice build by a SHA-256 digest of its source inputs plus an artifact id,
 * and computes that digest at build time. The companion's main collects every .kt and .java file
 * under a root. It pairs each file's root-relative path with its hash, sorts these lines into a
 * manifest and hashes it. It then writes the result with the version fields into a properties
 * file. The ready flag is true only when both values pass their format checks.
 */
package com.pririnix.app.audio

import java.io.File
import java.security.MessageDigest
import java.util.Properties

data class NativeVoiceBuildIdentityV2(
    val nativeInputSha256: String?,
    val artifactId: String?,
) {
    /**
     * Evaluated once at construction, so a null or uppercase-hex digest leaves the instance
     * permanently not ready.
     */
    val ready = isSha256(nativeInputSha256) && isArtifactId(artifactId)

    companion object {
        private val SHA256 = Regex("^[0-9a-f]{64}$")
        // Eight to 160 characters drawn from letters, digits, dot, underscore, colon and hyphen.
        private val ARTIFACT_ID = Regex("^[A-Za-z0-9._:-]{8,160}$")

        fun isSha256(value: String?): Boolean = value?.matches(SHA256) == true
        fun isArtifactId(value: String?): Boolean = value?.matches(ARTIFACT_ID) == true

        /**
         * Build the native-input identity from a deterministic manifest of
         * canonical relative path plus byte digest.
         */
        fun digestCanonicalInputs(root: File, inputs: List<File>): String {
            require(inputs.isNotEmpty()) { "native input manifest cannot be empty" }
            // Trailing separators are trimmed so the prefix ends in exactly one separator, keeping
            // relative paths free of a leading slash.
            val canonicalRoot = root.canonicalFile.path.trimEnd(File.separatorChar)
            val prefix = canonicalRoot + File.separator
            val entries = inputs.map { input ->
                val file = input.canonicalFile
                require(file.isFile) { "native input is missing: ${file.path}" }
                require(file.path.startsWith(prefix)) { "native input must be below manifest root" }
                val relative = file.path.removePrefix(prefix).replace(File.separatorChar, '/')
                require(relative.isNotBlank() && !relative.startsWith("../"))
                "$relative:${sha256(file.readBytes())}"
            }.sorted()
            return sha256((entries.joinToString("\n") + "\n").toByteArray(Charsets.UTF_8))
        }

        /**
         * The resource the build writes next to this class, read by
         * NativeVoiceDiagnosticBuildV2.fromBuildResource.
         */
        const val BUILD_RESOURCE = "native-voice-build.properties"

        /**
         * Build step: digests the Kotlin and Java files under the native input root and writes
         * the build identity resource. Arguments: output file, native input root, appVersion,
         * appBuild, releaseChannel, artifactId.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size == 6) { "usage: output root appVersion appBuild releaseChannel artifactId" }
            val root = File(args[1])
            // Canonicalization resolves symlinks, so a file linking outside the root fails the
            // prefix check, and an empty root fails the non-empty requirement.
            val inputs = root.walkTopDown().filter { it.isFile && it.extension in setOf("kt", "java") }.toList()
            val properties = Properties().apply {
                setProperty("appVersion", args[2])
                setProperty("appBuild", args[3])
                setProperty("releaseChannel", args[4])
                setProperty("artifactId", args[5])
                setProperty("nativeInputSha256", digestCanonicalInputs(root, inputs))
            }
            val output = File(args[0]).apply { parentFile?.mkdirs() }
            output.outputStream().use { properties.store(it, null) }
        }

        // Each byte becomes two lowercase hex digits, giving 64 characters that match the SHA256
        // pattern used by isSha256.
        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString(separator = "") { "%02x".format(it) }
    }
}
