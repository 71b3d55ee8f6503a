/*
 * Lists the four outcomes an effect run can report.
 */
package com.pririnix.app.audio

enum class RecorderEffectRunOutcomeV2 { STARTED, COMPLETED, FAILED, TIMED_OUT }
