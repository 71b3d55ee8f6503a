/*
 * Lists the two delivery kinds a bridge can use.
 */
package com.pririnix.app.audio

enum class NativeVoiceBridgeDeliveryV2 {
    CORE_AUDIO,
    BOUNDED_DETAIL,
}
