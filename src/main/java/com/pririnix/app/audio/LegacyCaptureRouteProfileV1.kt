/*
 * Lists capture route choices; parse matches names case-insensitively and yields null for null or
 * unknown input.
 */
package com.pririnix.app.audio

enum class LegacyCaptureRouteProfileV1 {
    SYSTEM_DEFAULT,
    BUILTIN_MIC,
    WIRED_OR_USB,
    BLUETOOTH_SCO;

    companion object {
        fun parse(value: String?): LegacyCaptureRouteProfileV1? = entries.firstOrNull {
            it.name.equals(value, ignoreCase = true)
        }
    }
}
