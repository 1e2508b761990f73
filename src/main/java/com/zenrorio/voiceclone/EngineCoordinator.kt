package com.zenrorio.voiceclone

import java.io.File

/**
 * Tracks which on-device AI engines are currently resident, and evicts every other engine the
 * moment a new one needs to load.
 *
 * The owner calls [admit] immediately before a load, passing a closure that shuts down an
 * engine; that closure runs synchronously here, so eviction completes before the caller's own
 * load begins.
 *
 * Not synchronized: callers on different threads must provide their own locking.
 */
class EngineCoordinator {
  /**
   * Insertion-ordered; after any admit it holds exactly one engine, the one just admitted.
   */
  private val resident = LinkedHashSet<Engine>()

  /**
   * Unless [wanted] is already resident, releases every other resident engine, then marks
   * [wanted] resident. [release] shuts down an engine being kicked out and must be completely
   * synchronous — it runs before this function returns.
   */
  fun admit(wanted: Engine, release: (Engine) -> Unit) {
    // Nothing is released or reordered when the engine is already resident.
    if (wanted in resident) return
    // Iterates a copy because removing from the set during iteration would throw
    // ConcurrentModificationException.
    for (e in resident.toList()) {
      if (e != wanted) {
        // Removed only after release returns; if release throws, the engine stays marked resident
        // and wanted is not added.
        release(e)
        resident.remove(e)
      }
    }
    resident.add(wanted)
  }

  /** Forgets [engine] as resident (it was released outside of [admit]). */
  fun evict(engine: Engine) {
    resident.remove(engine)
  }

  fun isResident(engine: Engine): Boolean = engine in resident

  /** A human-readable label of the resident engines. */
  fun describe(): String = if (resident.isEmpty()) "none" else resident.joinToString("+")

  enum class Engine { TTS, ASR, CHAT, FACE }

  companion object {
    /** Where each engine's model files live, relative to `Context.getFilesDir()`. */
    fun ttsDir(filesDir: File): File = File(filesDir, "models/qwen3_06b")
    fun asrDir(filesDir: File): File = File(filesDir, "models/whisper_tiny")
    fun chatDir(filesDir: File): File = File(filesDir, "models/qwen3_instruct_06b")
    fun faceDir(filesDir: File): File = File(filesDir, "models/vision")

    /** Directory holding avatar files, relative to `Context.getFilesDir()`. */
    fun avatarDir(filesDir: File): File = File(filesDir, "avatars")
  }
}
