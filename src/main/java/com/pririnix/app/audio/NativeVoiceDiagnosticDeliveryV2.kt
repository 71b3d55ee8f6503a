/*
 * Lists the two delivery modes a diagnostic can use.
 */
package com.pririnix.app.audio

enum class NativeVoiceDiagnosticDeliveryV2 { UNSAMPLED_CORE, BOUNDED_DETAIL }
