package com.zenrorio.voiceclone

import android.content.Context
import java.io.File

/**
 * One file in the app's internal storage that on-device diagnostics append to, including
 * crashes recorded by [CrashReporter]. Centralized so every writer and reader agree on the path.
 * [appendTo]/[appendBlockTo] take the file directly; [append]/[appendBlock] are the
 * context-bound conveniences.
 *
 * Each line is `"<epoch-millis> <message>"`, appended as it happens.
 * [appendBlockTo] gives the SAME timestamp to every one of its lines, so multi-line items stay
 * grouped together.
 */
object CrashLog {
  const val FILE_NAME = "self_test_crash.log"

  private val lock = Any()

  fun file(context: Context): File = File(context.filesDir, FILE_NAME)

  fun append(context: Context, line: String) = appendTo(file(context), line)

  fun appendTo(file: File, line: String) {
    try {
      // One lock for every writer in this process, so lines from concurrent appends never
      // interleave.
      synchronized(lock) {
        // Recreates a missing parent directory; does nothing when it exists.
        file.parentFile?.mkdirs()
        file.appendText("${System.currentTimeMillis()} $line\n")
      }
    } catch (_: Throwable) {
      // Diagnostics only — a failed append is not worth crashing over.
    }
  }

  fun appendBlock(context: Context, header: String, body: String) = appendBlockTo(file(context), header, body)

  /**
   * One [header] line followed by one line per [body] line. Every line of the whole
   * blob gets the SAME epoch timestamp — see class doc.
   */
  fun appendBlockTo(file: File, header: String, body: String) {
    // Taken once before building, so the header and every body line carry the same value.
    val stamp = System.currentTimeMillis()
    val block = buildString {
      append("$stamp $header").append('\n')
      // lineSequence splits on \n, \r\n and \r; an empty body still writes one line holding only
      // the stamp.
      body.lineSequence().forEach { append("$stamp $it").append('\n') }
    }
    try {
      synchronized(lock) {
        file.parentFile?.mkdirs()
        file.appendText(block)
      }
    } catch (_: Throwable) {
      // Diagnostics only — a failed append is not worth crashing over.
    }
  }
}
