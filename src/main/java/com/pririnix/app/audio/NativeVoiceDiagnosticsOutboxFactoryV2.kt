/*
 * Assembles an Android diagnostics outbox. It samples one wall-clock and elapsed-realtime anchor
 * pair, reads the boot count where available, and draws process and clock-domain ids from a single
 * SecureRandom. It then hands these, atomic storage and live clock lambdas to
 * NativeVoiceDiagnosticsOutboxV2.
 */
package com.pririnix.app.audio

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import java.security.SecureRandom

object NativeVoiceDiagnosticsOutboxFactoryV2 {
    fun create(
        context: Context,
        build: NativeVoiceDiagnosticBuildV2
    ): NativeVoiceDiagnosticsOutboxV2 {
        val random = SecureRandom()
        // Sampled back to back with the next line so both anchor values describe nearly the same
        // instant.
        val wallClock = System.currentTimeMillis()
        val elapsedClock = SystemClock.elapsedRealtime()
        val bootCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // BOOT_COUNT exists from API 24 onward; getInt throws when the setting is absent,
            // which runCatching turns into null, so bootCountSupported becomes false.
            runCatching {
                Settings.Global.getInt(
                    context.contentResolver,
                    Settings.Global.BOOT_COUNT
                ).toLong()
            }.getOrNull()
        } else {
            null
        }
        val domain = NativeVoiceDiagnosticMonotonicDomainV2(
            processInstanceId = RecorderSecureIdV2.generate("process", random),
            monotonicClockDomainId = RecorderSecureIdV2.generate("monodomain", random),
            monotonicClock = "ELAPSED_REALTIME",
            monotonicAnchorWallTimeMs = wallClock,
            monotonicAnchorValueMs = elapsedClock,
            bootCountSupported = bootCount != null,
            bootCount = bootCount
        )
        // Clocks are passed as lambdas, so each later read samples time afresh instead of reusing
        // the anchor values.
        return NativeVoiceDiagnosticsOutboxV2(
            storage = AtomicNativeVoiceDiagnosticsStorageV2(context),
            build = build,
            random = random,
            wallClockMs = { System.currentTimeMillis() },
            monotonicClockMs = { SystemClock.elapsedRealtime() },
            platform = NativeVoiceDiagnosticsOutboxV2.Platform.android(),
            monotonicDomain = domain
        )
    }
}
