package com.zenrorio.voiceclone

import android.app.ActivityManager
import android.content.Context
import android.os.Debug

/**
 * Process memory state for diagnosability: Java heap, native heap and the device's own
 * memory summary, in MB.
 */
object MemorySnapshot {

  /**
   * "javaHeap=…MB nativeHeap=…MB deviceAvail=…MB lowMemory=… threshold=…MB" — the VM heap in use
   * ([Runtime]) plus the native heap and the device's own summary. Device values stay -1 when
   * they can't be read.
   */
  fun describe(context: Context): String {
    val runtime = Runtime.getRuntime()
    // Heap in use is total minus free. Integer division truncates, so 3,500,000 bytes reads as
    // 3MB.
    val javaUsed = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
    val nativeUsed = Debug.getNativeHeapAllocatedSize() / 1048576L

    // These -1 and false defaults stay when the ActivityManager is absent or the readout throws.
    var deviceAvail: Long = -1
    var deviceLow = false
    var deviceThreshold: Long = -1
    try {
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      if (am != null) {
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        deviceAvail = mi.availMem / 1048576L
        deviceLow = mi.lowMemory
        deviceThreshold = mi.threshold / 1048576L
      }
    } catch (_: Throwable) {
      // memory readout is diagnostic sugar; never let it take down the caller
    }
    return "javaHeap=${javaUsed}MB nativeHeap=${nativeUsed}MB deviceAvail=${deviceAvail}MB lowMemory=$deviceLow threshold=${deviceThreshold}MB"
  }

  /** [describe] plus PSS in MB (-1 when it can't be read). */
  fun describeWithPss(context: Context): String {
    var pss: Long = -1
    try {
      // getPss reports KB, so 204800 KB becomes 200MB.
      pss = Debug.getPss() / 1024
    } catch (_: Throwable) {}
    return "${describe(context)} pss=${pss}MB"
  }
}
