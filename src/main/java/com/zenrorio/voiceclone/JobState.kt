package com.zenrorio.voiceclone

import java.io.File
import org.json.JSONObject

/**
 * The synthesis job ledger: the state of the current (or last) job, persisted under a directory so
 * that a finished job's result outlives the screen that started it. [SynthesisService] writes it,
 * [QwenInferenceModule] reads it.
 */
sealed class JobState {
  abstract val id: String

  data class Running(
    override val id: String,
    val progress: Float,
    val label: String,
    val generatedSeconds: Double,
  ) : JobState()

  data class Done(
    override val id: String,
    val path: String,
    val frames: Int,
    val samples: Int,
    val seconds: Float,
    val text: String,
    val voiceName: String,
  ) : JobState()

  /** Stopped early on request; carries what was decoded so far. */
  data class Cancelled(
    override val id: String,
    val path: String,
    val frames: Int,
    val samples: Int,
    val seconds: Float,
    val text: String,
    val voiceName: String,
  ) : JobState()

  data class Failed(override val id: String, val error: String) : JobState()

  companion object {
    private const val FILE_NAME = "current_job.json"

    /** The ledger entry in [dir], or null when there is none. */
    fun read(dir: File): JobState? {
      val file = File(dir, FILE_NAME)
      if (!file.isFile) return null
      val o = JSONObject(file.readText())
      val id = o.getString("id")
      return when (o.getString("state")) {
        "running" -> Running(id, o.getDouble("progress").toFloat(), o.getString("label"), o.getDouble("generatedSeconds"))
        "done" -> Done(id, o.getString("path"), o.getInt("frames"), o.getInt("samples"),
          o.getDouble("seconds").toFloat(), o.getString("text"), o.getString("voiceName"))
        "cancelled" -> Cancelled(id, o.getString("path"), o.getInt("frames"), o.getInt("samples"),
          o.getDouble("seconds").toFloat(), o.getString("text"), o.getString("voiceName"))
        "failed" -> Failed(id, o.getString("error"))
        else -> null
      }
    }

    /** Replaces the entry in [dir]; written beside and renamed, so a reader never sees half of it. */
    fun write(dir: File, state: JobState) {
      val o = JSONObject().put("id", state.id)
      when (state) {
        is Running -> o.put("state", "running").put("progress", state.progress.toDouble())
          .put("label", state.label).put("generatedSeconds", state.generatedSeconds)
        is Done -> o.put("state", "done").put("path", state.path).put("frames", state.frames)
          .put("samples", state.samples).put("seconds", state.seconds.toDouble())
          .put("text", state.text).put("voiceName", state.voiceName)
        is Cancelled -> o.put("state", "cancelled").put("path", state.path).put("frames", state.frames)
          .put("samples", state.samples).put("seconds", state.seconds.toDouble())
          .put("text", state.text).put("voiceName", state.voiceName)
        is Failed -> o.put("state", "failed").put("error", state.error)
      }
      dir.mkdirs()
      val tmp = File(dir, "$FILE_NAME.tmp")
      tmp.writeText(o.toString())
      if (!tmp.renameTo(File(dir, FILE_NAME))) throw IllegalStateException("Could not write the job ledger in $dir")
    }

    fun clear(dir: File) {
      File(dir, FILE_NAME).delete()
    }
  }
}
