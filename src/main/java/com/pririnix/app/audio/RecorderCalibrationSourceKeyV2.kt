package com.pririnix.app.audio

import kotlin.text.Regex

/**
 * Builds the calibration source key from the actual audio source and the
 * route device type.
 */
object RecorderCalibrationSourceKeyV2 {
    fun of(actualSource: Int, routeDeviceType: String): String {
        // Sources outside 0..10 and route types outside 1 to 40 uppercase letters, digits or
        // underscores throw, so the key stays short and fixed in form, e.g. 1 and "BUILTIN_MIC"
        // give "android_source_1_BUILTIN_MIC".
        require(actualSource in 0..10)
        require(routeDeviceType.matches(Regex("[A-Z0-9_]{1,40}")))
        return "android_source_${actualSource}_$routeDeviceType"
    }
}
