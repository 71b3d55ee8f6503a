/*
 * Lists every outcome a turn mark request can end in.
 */
package com.pririnix.app.audio

enum class RecorderTurnMarkDecisionV2 { NEW, REPLAY, PENDING, CONFLICT, OWNERSHIP_MISMATCH, NOT_READY }
