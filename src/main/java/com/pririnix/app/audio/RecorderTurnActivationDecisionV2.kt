/*
 * Lists every outcome a turn activation request can end in.
 */
package com.pririnix.app.audio

enum class RecorderTurnActivationDecisionV2 { ACTIVATED, REPLAY, CONFLICT, OWNERSHIP_MISMATCH, NOT_READY }
