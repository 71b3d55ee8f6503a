/*
 * Acquires and abandons focus per owner token, registering a focus-loss callback on acquire.
 */
package com.pririnix.app.audio

interface ResponsePlaybackFocusControllerV2 {
    fun acquire(ownerToken: String, onFocusLoss: () -> Unit): Boolean
    fun abandon(ownerToken: String): Boolean

    /**
     * Test double that always returns true and never invokes onFocusLoss.
     */
    object PermissiveForTests : ResponsePlaybackFocusControllerV2 {
        override fun acquire(ownerToken: String, onFocusLoss: () -> Unit): Boolean = true
        override fun abandon(ownerToken: String): Boolean = true
    }
}
