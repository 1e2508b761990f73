package com.zenrorio.voiceclone

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Reads the OS's record of how previous instances of this process died, via
 * [ActivityManager.getHistoricalProcessExitReasons] (API 30+), and folds the
 * interesting ones into the persisted [CrashLog].
 *
 * On API < 30 [collect] returns empty and [appendToCrashLog] writes nothing.
 */
object ProcessExitLog {

  private const val TAG = "ProcessExitLog"
  private const val DEFAULT_MAX = 5

  /** Snapshot of one historical process-exit record. */
  data class ExitRecord(
      val timestamp: Long,
      val reason: Int,
      val status: Int,
      val description: String,
      val pssKb: Long,
      val rssKb: Long,
      val importance: Int,
      /** The attached trace text, or empty. */
      val trace: String,
  )

  /**
   * Up to [max] (clamped to 1..32) of this package's recent exit records. Empty on
   * API < 30, without an [ActivityManager], or if reading fails.
   */
  fun collect(context: Context, max: Int = DEFAULT_MAX): List<ExitRecord> {
    /**
     * The exit-reason API only exists from API 30, so older devices get nothing.
     */
    if (Build.VERSION.SDK_INT < 30) return emptyList()

    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return emptyList()

    return try {
      // A pid of 0 asks for every recorded exit of this package. The count is clamped, so 0
      // becomes 1 and 100 becomes 32.
      am.getHistoricalProcessExitReasons(context.packageName, /* pid */ 0, max.coerceIn(1, 32))
          .map { it.toRecord() }
    } catch (t: Throwable) {
      Log.w(TAG, "Could not read process exit reasons", t)
      emptyList()
    }
  }

  /**
   * Fold the interesting exits (see [isInteresting]) into the persisted [CrashLog]: a
   * one-line summary (see [describe]) with the trace attached when there is one, plus
   * the exit description when present.
   */
  fun appendToCrashLog(context: Context, max: Int = DEFAULT_MAX) {
    // Records are appended in the order the OS returns them. An interesting exit writes one or two
    // entries: the summary, with its trace when present, then the description block when
    // non-empty.
    collect(context, max)
        .filter { isInteresting(it.reason) }
        .forEach { exit ->
          val line = "process exit: ${describe(exit)}"
          // A trace is kept with its summary line as one block, not as a separate entry.
          if (exit.trace.isNotEmpty()) {
            CrashLog.appendBlock(context, line, exit.trace)
          } else {
            CrashLog.append(context, line)
          }
          if (exit.description.isNotEmpty()) {
            CrashLog.appendBlock(context, "process exit detail:", exit.description)
          }
        }
  }

  /** One-line summary of [exit]. */
  fun describe(exit: ExitRecord): String =
      "reason=${reasonName(exit.reason)} status=${exit.status} pss=${exit.pssKb}KB " +
          "rss=${exit.rssKb}KB importance=${exit.importance} at=${exit.timestamp}"

  /** Human-readable name for an [ApplicationExitInfo] reason code. */
  fun reasonName(reason: Int): String =
      when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        else -> "REASON_$reason"
      }

  /** Reasons that count as a crash: crashes, ANRs, low-memory and excessive-resource kills. */
  fun isCrash(reason: Int): Boolean =
      when (reason) {
        // Any change here also changes isInteresting and so what reaches the crash log.
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> true
        else -> false
      }

  /**
   * The reasons worth writing to the crash log: crashes plus signal kills and deaths
   * caused by a dependency dying.
   */
  fun isInteresting(reason: Int): Boolean =
      isCrash(reason) || reason == ApplicationExitInfo.REASON_SIGNALED ||
          reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED

  /**
   * A null description becomes empty, so callers can test with isNotEmpty. pss and rss are kept as
   * KB.
   */
  private fun ApplicationExitInfo.toRecord(): ExitRecord =
      ExitRecord(
          timestamp = timestamp,
          reason = reason,
          status = status,
          description = description ?: "",
          pssKb = pss,
          rssKb = rss,
          importance = importance,
          trace = readTrace(this),
      )

  private fun readTrace(info: ApplicationExitInfo): String {
    // A null trace stream or a failed read gives an empty trace, never an exception.
    val stream = runCatching { info.traceInputStream }.getOrNull() ?: return ""
    return runCatching {
          stream.bufferedReader().use { it.readText() }.trim()
        }.getOrDefault("")
  }
}
