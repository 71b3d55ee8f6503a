/*
 * Names the reader's physical phases, from idle through queued start, reading and stop.
 */
package com.pririnix.app.audio

enum class ReaderPhysicalPhaseV2 { NONE, START_QUEUED, STARTING, READING, STOP_QUEUED, STOP_REQUESTED }
