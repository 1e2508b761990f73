package com.zenrorio.voiceclone

import android.content.Context
import android.util.Log

/**
 * Catches an uncaught exception on any JVM thread and persists its stack trace plus a dump of
 * every live thread to the [CrashLog] file, before chaining to whatever handler was installed
 * before.
 */
object CrashReporter {
  private const val TAG = "CrashReporter"
  private const val MAX_TRACE_CHARS = 16_000

  @Volatile private var installed = false

  fun install(context: Context) {
    // A repeat call returns early; otherwise the new handler would chain to the old one and record
    // each crash twice.
    if (installed) return
    installed = true
    // Application context, so the handler keeps no Activity alive for the life of the process.
    val appContext = context.applicationContext
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      try {
        record(appContext, thread, error)
      } catch (t: Throwable) {
        // A failure while recording must not stop the chain to the previous handler below.
        Log.e(TAG, "Could not record the crash", t)
      }
      // Chain to the previously installed handler.
      previous?.uncaughtException(thread, error)
    }
  }

  private fun record(context: Context, thread: Thread, error: Throwable) {
    val header = "UNCAUGHT on ${thread.name} (${thread.id}): ${error.javaClass.name}: ${error.message ?: ""}"
    // If formatting the trace throws, the block is still written with an empty trace.
    val trace = runCatching { error.stackTraceToString() }.getOrDefault("")
    val body = buildString {
      appendLine("thread state: ${thread.state}")
      // Caps the trace so one very deep stack cannot bloat the log file.
      appendLine(trace.take(MAX_TRACE_CHARS))
      appendLine("other threads:")
      append(threadDump())
    }
    CrashLog.appendBlock(context, header, body)
    Log.e(TAG, "Uncaught exception on ${thread.name}", error)
  }

  /**
   * Sorted by name so dumps from separate crashes line up; each thread shows only its top frame,
   * or "?" if it has none.
   */
  private fun threadDump(): String = runCatching {
    Thread.getAllStackTraces()
      .entries
      .sortedBy { it.key.name }
      .joinToString("\n") { (t, frames) ->
        val top = frames.firstOrNull()?.let { "${it.className}.${it.methodName}" } ?: "?"
        "  ${t.name} (${t.state}) at $top"
      }
  }.getOrDefault("")
}
