// What React Native's Gradle plugin generates (autolinking) in its plainest form: React Native's
// main package and nothing else, as no native library is autolinked.
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
