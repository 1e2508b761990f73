/*
 * Exposes one promise-based call to React Native JavaScript. It gathers the app's version and the
 * device's OS and hardware details into a single map, and rejects the promise if any lookup
 * throws.
 */
package com.zenrorio.voiceclone

import android.content.Context
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = AppInfoModule.NAME)
class AppInfoModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun getInfo(promise: Promise) {
    try {
      val ctx: Context = reactContext
      val pm = ctx.packageManager
      val pkg = ctx.packageName

      // longVersionCode exists only from API 28; older devices fall back to the deprecated int
      // versionCode, widened to Long.
      val versionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pm.getPackageInfo(pkg, 0).longVersionCode
      } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(pkg, 0).versionCode.toLong()
      }

      val m: WritableMap = Arguments.createMap()
      m.putString("versionName", pm.getPackageInfo(pkg, 0).versionName)
      // The bridge map has no long type, so the code is passed as a double, which stays exact up
      // to 2^53.
      m.putDouble("versionCode", versionCode.toDouble())
      m.putInt("buildType", if (BuildConfig.DEBUG) 1 else 0) // 1 = debug build, 0 = release build
      m.putString("androidRelease", Build.VERSION.RELEASE)
      m.putInt("sdkInt", Build.VERSION.SDK_INT)

      // SUPPORTED_ABIS lists ABIs in order of preference, so the first is the device's preferred
      // one; "?" marks an empty or missing list.
      val preferredAbi = Build.SUPPORTED_ABIS?.firstOrNull() ?: "?"
      m.putString("abi", preferredAbi)

      m.putString("manufacturer", Build.MANUFACTURER ?: "?")
      m.putString("model", Build.MODEL ?: "?")

      promise.resolve(m)
    } catch (e: Exception) {
      // Any exception, such as a failed package lookup, becomes a rejection with code
      // APP_INFO_ERROR and its message, or a fixed fallback text.
      promise.reject("APP_INFO_ERROR", e.message ?: "Could not read build info", e)
    }
  }

  companion object {
    const val NAME = "AppInfoModule"
  }
}
