/*
 * Lists five reasons a reader can be stopped.
 */
package com.pririnix.app.audio

enum class ReaderStopReasonV2 { PAUSE, STOP, PRIVACY, FAILURE, PLAYBACK_EXCLUSION }
