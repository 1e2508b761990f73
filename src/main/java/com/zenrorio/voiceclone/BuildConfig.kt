// What the Android Gradle plugin generates, in its plainest form: the fields that the code reads.
package com.zenrorio.voiceclone

object BuildConfig {
  const val DEBUG = true
}
