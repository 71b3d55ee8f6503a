/*
 * Lists every outcome a turn mark cancel request can end in.
 */
package com.pririnix.app.audio

enum class RecorderTurnMarkCancelDecisionV2 { CANCELLED, REPLAY, CONFLICT, OWNERSHIP_MISMATCH }
