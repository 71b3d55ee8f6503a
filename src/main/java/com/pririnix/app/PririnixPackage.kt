/*
 * Supplies the app's native modules to the React Native host; each createNativeModules call builds
 * new instances, which lets a host rebuild the modules after teardown.
 */
package com.pririnix.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.pririnix.app.attribution.PririnixAttributionModule
import com.pririnix.app.audio.AudioStreamModule
import com.pririnix.app.storage.PririnixStorageModule
import com.pririnix.app.wechat.WeChatBridgeModule
import com.zenvabex.rnliveaudiostream.RNLiveAudioStreamModule

/** Registers the app's native modules with the React Native host. */
class PririnixPackage : ReactPackage {
    /**
     * List order is the order in which a host that walks the list initializes the modules, prints
     * their constants and invalidates them.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        PririnixStorageModule(reactContext),
        RNLiveAudioStreamModule(reactContext),
        WeChatBridgeModule(reactContext),
        PririnixAttributionModule(reactContext),
        AudioStreamModule(reactContext),
    )
}
