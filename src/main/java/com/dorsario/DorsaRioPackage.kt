package com.dorsario

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * What a React Native host adds to its package list (`packages.add(DorsaRioPackage())`) to load
 * [DorsaRioModule] as the native module "DorsaRio"; it has no views.
 */
class DorsaRioPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DorsaRioModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
