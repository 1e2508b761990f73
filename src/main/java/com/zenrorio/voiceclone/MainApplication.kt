package com.zenrorio.voiceclone

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import android.app.Application

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the host is built on first access rather than at construction.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
        context = applicationContext,
        packageList =
            PackageList(this).packages.apply {
              // The app's own native modules and view manager are added to the autolinked
              // packages.
              add(QwenInferencePackage())
            },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Fold how previous instances of this process died into the persisted crash log
    // before anything else runs.
    ProcessExitLog.appendToCrashLog(this)
    // This runs before React Native loads, so it is in place during React startup.
    CrashReporter.install(this)
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
