/*
 * Registers the app's native modules and the face render view with React Native; the application
 * adds this package to its package list.
 */
package com.zenrorio.voiceclone

import com.zenrorio.voiceclone.audio.AudioEditModule
import com.zenrorio.voiceclone.audio.AudioExportModule
import com.zenrorio.voiceclone.audio.AudioImportModule
import com.zenrorio.voiceclone.face.FaceRenderViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class QwenInferencePackage : ReactPackage {

  /**
   * Each call builds new instances of all five modules, each bound to the given React context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          QwenInferenceModule(reactContext),
          AppInfoModule(reactContext),
          AudioImportModule(reactContext),
          AudioExportModule(reactContext),
          AudioEditModule(reactContext),
      )

  /**
   * The face render view is the only native view exposed to JavaScript.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      listOf(FaceRenderViewManager())
}
