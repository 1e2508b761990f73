/*
 * Dumps this process's recent logcat lines once, with thread and time stamps, and returns the
 * text, or an empty string on any failure.
 */
package com.zenrorio.voiceclone

import android.os.Process

/** Reads this process' own logcat. */
object Logcat {
    fun dump(maxLines: Int): String {
        // Clamps the requested count, so 0 becomes 20 and 10000 becomes 5000.
        val lines = maxLines.coerceIn(20, 5000)
        val cmd = arrayOf("logcat", "-d", "-v", "threadtime", "-t", lines.toString(), "--pid=${Process.myPid()}")
        return runCatching {
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            out
        }.getOrElse { "" }
    }
}
