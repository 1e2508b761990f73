/*
 * Exposes three operations on audio clip files to React Native JavaScript: copying a clip to
 * user-visible storage, sharing it, and converting a WAV clip to AAC in an M4A file. Saving
 * depends on the API level. From Android 10 it copies the bytes into MediaStore Downloads on a
 * background worker. Below that it opens the system save picker and finishes in onActivityResult,
 * which pairs with launchCreateDocument through pendingSave and pendingSource. Transcoding reads
 * samples through Wav, feeds them to MediaCodec and writes MediaMuxer output to a temporary file
 * that is then renamed. All background tasks share one worker thread, so they run one at a time in
 * the order they were submitted.
 */
package com.zenrorio.voiceclone.audio

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zenrorio.voiceclone.tts.Wav
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import java.io.FileInputStream
import java.nio.ByteOrder
import java.util.concurrent.Executors

@ReactModule(name = AudioExportModule.NAME)
class AudioExportModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  /**
   * A single thread runs every copy and encode in order, at one step below normal priority.
   */
  private val worker = Executors.newSingleThreadExecutor { r ->
    Thread(r, "audio-export").apply { priority = Thread.NORM_PRIORITY - 1 }
  }

  // A CREATE_DOCUMENT prompt resolves its promise whenever the user finishes with the picker. Only
  // one is ever outstanding; a second request before the first resolves is rejected.
  private var pendingSave: Promise? = null
  /**
   * Set and cleared together with pendingSave; it names the file to copy once the picker returns a
   * destination.
   */
  private var pendingSource: File? = null

  init {
    // Without this registration the save picker's result never reaches onActivityResult;
    // invalidate removes it again.
    reactContext.addActivityEventListener(this)
  }

  override fun getName() = NAME

  /**
   * Put [path] where the user can find it. On API 29+ this writes into the shared `Downloads` tree
   * under `Download/Voice Clone Studio/`; resolves with `Voice Clone Studio/<fileName>` for the UI
   * to surface. Below API 29 it opens the system save dialog instead.
   */
  @ReactMethod
  fun saveToDownloads(path: String, fileName: String, promise: Promise) {
    val source = File(path)
    if (!source.isFile) {
      promise.reject("EXPORT_ERROR", "There is no audio file at $path")
      return
    }
    // The name is sanitized before branching, so both the MediaStore display name and the picker's
    // suggested title are a single path segment.
    val safeName = sanitize(fileName)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The copy runs off the calling thread, and the promise is settled from the worker.
      worker.execute {
        try {
          promise.resolve(insertIntoDownloads(source, safeName))
        } catch (e: Throwable) {
          promise.reject("EXPORT_ERROR", e.message ?: e.javaClass.simpleName, e)
        }
      }
    } else {
      // The promise stays open until onActivityResult handles the picker's answer.
      launchCreateDocument(source, safeName, promise)
    }
  }

  /** Offer a clip to another app over the system share sheet, granting read access via the FileProvider. */
  @ReactMethod
  fun share(path: String, promise: Promise) {
    try {
      val source = File(path)
      if (!source.isFile) {
        promise.reject("EXPORT_ERROR", "There is no audio file at $path")
        return
      }
      // getUriForFile throws for a file outside the provider's configured paths; the catch below
      // turns that into a rejection.
      val uri =
          FileProvider.getUriForFile(
              reactContext, "${reactContext.packageName}.fileprovider", source)
      val send = Intent(Intent.ACTION_SEND)
      send.type = mimeOf(source)
      send.putExtra(Intent.EXTRA_STREAM, uri)
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      val chooser = Intent.createChooser(send, "Share clip")
      // Starting an activity from a non-Activity context requires a new task.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactContext.startActivity(chooser)
      // Resolves once the chooser is shown; the user may still back out of it.
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.reject("EXPORT_ERROR", e.message ?: e.javaClass.simpleName, e)
    }
  }

  /**
   * Encode a finished WAV clip to AAC in an MPEG-4 container next to it. Resolves with the path of
   * the M4A file.
   */
  @ReactMethod
  fun transcodeWavToM4A(wavPath: String, promise: Promise) {
    val source = File(wavPath)
    if (!source.isFile) {
      promise.reject("EXPORT_ERROR", "No WAV file at $wavPath")
      return
    }
    // The extension alone is not trusted; only a real MP4 header skips encoding, and the same path
    // is returned unchanged.
    if (source.extension.equals("m4a", ignoreCase = true) && hasMp4Signature(source)) {
      promise.resolve(source.absolutePath)
      return
    }

    worker.execute {
      // The output sits beside the source, e.g. take1.wav becomes take1.m4a, written first as
      // take1.m4a.tmp.
      val destination = File(source.parentFile, "${source.nameWithoutExtension}.m4a")
      val temporary = File(source.parentFile, "${destination.name}.tmp")
      try {
        // Encoding into the temporary file means an existing M4A is replaced only after a complete
        // encode.
        encodeAacM4a(source, temporary)
        if (destination.exists() && !destination.delete()) {
          throw IllegalStateException("Could not replace ${destination.name}")
        }
        if (!temporary.renameTo(destination)) {
          throw IllegalStateException("Could not finish ${destination.name}")
        }
        promise.resolve(destination.absolutePath)
      } catch (e: Throwable) {
        temporary.delete()
        promise.reject("TRANSCODE_ERROR", e.message ?: e.javaClass.simpleName, e)
      }
    }
  }

  /** Stream PCM through Android's AAC encoder into an MPEG-4 audio file. */
  private fun encodeAacM4a(source: File, destination: File) {
    // The samples are floats and are treated below as lying in the range -1 to 1.
    val samples = Wav.readMonoFloat24k(source)
    require(samples.isNotEmpty()) { "WAV contains no audio samples" }

    // Mono AAC-LC at 64 kbps, fed 16-bit PCM at Wav.SAMPLE_RATE, with input buffers of up to 16
    // KiB.
    val format =
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, Wav.SAMPLE_RATE, 1)
            .apply {
              setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
              setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
              setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
              setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            }
    val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    val muxer = MediaMuxer(destination.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    // The track index stays -1 until the encoder reports its output format; sourceOffset counts
    // the samples already queued.
    var trackIndex = -1
    var muxerStarted = false
    var sourceOffset = 0
    var inputFinished = false
    var outputFinished = false
    // A 10 ms wait keeps the loop alternating between feeding and draining, so neither side blocks
    // the other for long.
    val timeoutUs = 10_000L
    val bufferInfo = MediaCodec.BufferInfo()

    try {
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec.start()
      while (!outputFinished) {
        if (!inputFinished) {
          val inputIndex = codec.dequeueInputBuffer(timeoutUs)
          if (inputIndex >= 0) {
            val input = checkNotNull(codec.getInputBuffer(inputIndex)) {
              "AAC encoder returned no input buffer"
            }
            input.clear()
            input.order(ByteOrder.LITTLE_ENDIAN)
            // Each mono frame takes 2 bytes, so a 16384-byte buffer with 50000 samples left takes
            // 8192 frames.
            val framesToWrite = minOf(input.remaining() / 2, samples.size - sourceOffset)
            // Rejects a buffer that cannot hold even one 16-bit frame.
            if (input.remaining() < 2) throw IllegalStateException("AAC encoder input buffer is too small")

            if (framesToWrite > 0) {
              repeat(framesToWrite) { offset ->
                val clamped = samples[sourceOffset + offset].coerceIn(-1f, 1f)
                // Values are clamped, then scaled by 32767 and truncated, so 0.5 becomes 16383 and
                // -1 becomes -32767.
                input.putShort((clamped * Short.MAX_VALUE).toInt().coerceIn(-32768, 32767).toShort())
              }
              // The timestamp comes from the samples queued so far; were the rate 16000 Hz, offset
              // 8192 would give 512000 µs.
              val presentationTimeUs = sourceOffset * 1_000_000L / Wav.SAMPLE_RATE
              codec.queueInputBuffer(inputIndex, 0, framesToWrite * 2, presentationTimeUs, 0)
              sourceOffset += framesToWrite
            } else if (sourceOffset == samples.size) {
              val endTimeUs = sourceOffset * 1_000_000L / Wav.SAMPLE_RATE
              codec.queueInputBuffer(inputIndex, 0, 0, endTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputFinished = true
            } else {
              throw IllegalStateException("AAC encoder could not accept the audio samples")
            }
          }
        }

        when (val outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)) {
          // The MPEG-4 muxer cannot start until it has the track format, which the encoder reports
          // before its first data buffer.
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            if (muxerStarted) throw IllegalStateException("AAC encoder changed output format twice")
            trackIndex = muxer.addTrack(codec.outputFormat)
            muxer.start()
            muxerStarted = true
          }
          MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
          else -> if (outputIndex >= 0) {
            val output = checkNotNull(codec.getOutputBuffer(outputIndex)) {
              "AAC encoder returned no output buffer"
            }
            // Buffers with no payload, such as a bare end-of-stream buffer, are skipped, but their
            // flags are still read.
            if (bufferInfo.size > 0) {
              if (!muxerStarted || trackIndex < 0) throw IllegalStateException("AAC output arrived before its format")
              // Narrows the buffer to exactly the encoded bytes this entry describes.
              output.position(bufferInfo.offset)
              output.limit(bufferInfo.offset + bufferInfo.size)
              muxer.writeSampleData(trackIndex, output, bufferInfo)
            }
            // The loop ends only once end of stream has passed through the encoder, so all queued
            // input has been drained.
            outputFinished = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
            // Each output buffer must go back to the codec, or the encoder runs out of buffers and
            // stalls.
            codec.releaseOutputBuffer(outputIndex, false)
          }
        }
      }
      // Guards against a run that ended without writing any track data.
      if (!muxerStarted || destination.length() <= 0L) throw IllegalStateException("AAC encoder produced no M4A output")
    } catch (e: Throwable) {
      // Teardown is best-effort so the original error is the one rethrown; stopping a muxer that
      // never started would throw.
      runCatching { codec.stop() }
      runCatching { codec.release() }
      if (muxerStarted) runCatching { muxer.stop() }
      runCatching { muxer.release() }
      throw e
    }
    // On success, errors from stopping or releasing the codec are ignored, since the file does not
    // depend on them.
    runCatching { codec.stop() }
    runCatching { codec.release() }
    // On success a failed stop leaves an unplayable file, so its error reaches the caller.
    try {
      if (muxerStarted) muxer.stop()
    } finally {
      runCatching { muxer.release() }
    }
  }

  // True when the file starts with an MPEG-4 `ftyp` box; any read failure counts as false.
  private fun hasMp4Signature(file: File): Boolean =
      runCatching {
            file.inputStream().use { input ->
              val header = ByteArray(8)
              // The first 8 bytes are a box size followed by a box type; a short read counts as no
              // signature.
              input.read(header) == header.size && String(header, 4, 4, Charsets.US_ASCII) == "ftyp"
            }
          }
          .getOrDefault(false)

  private fun insertIntoDownloads(src: File, fileName: String): String {
    val resolver = reactContext.contentResolver
    // Combines to a relative path such as Download/Voice Clone Studio.
    val relative = "${Environment.DIRECTORY_DOWNLOADS}/$SUBDIR"
    val values =
        ContentValues().apply {
          put(MediaStore.Downloads.DISPLAY_NAME, fileName)
          put(MediaStore.Downloads.MIME_TYPE, mimeOf(src))
          put(MediaStore.Downloads.RELATIVE_PATH, relative)
          // The pending flag hides the entry from other apps until the copy finishes and it is
          // cleared below.
          put(MediaStore.Downloads.IS_PENDING, 1)
        }
    val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    val uri =
        resolver.insert(collection, values)
            ?: throw IllegalStateException("Could not create an entry in Downloads")
    try {
      // A null stream skips the copy and falls through to the exception.
      resolver.openOutputStream(uri)?.use { out ->
        FileInputStream(src).use { it.copyTo(out) }
      }
            ?: throw IllegalStateException("Could not open $uri for writing")
      values.clear()
      values.put(MediaStore.Downloads.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
      // The result is relative to Downloads, not an absolute path or a content URI.
      return "$SUBDIR/$fileName"
    } catch (e: Throwable) {
      // Drop the half-written row rather than leaving it stranded in pending state.
      runCatching { resolver.delete(uri, null, null) }
      throw e
    }
  }

  private fun launchCreateDocument(src: File, fileName: String, promise: Promise) {
    // The picker needs a foreground activity to start from.
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("EXPORT_ERROR", "No foreground screen to show the save dialog")
      return
    }
    if (pendingSave != null) {
      promise.reject("EXPORT_ERROR", "A save is already in progress")
      return
    }
    // Stored before launching so onActivityResult can find the promise and source.
    pendingSave = promise
    pendingSource = src
    val intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = mimeOf(src)
          putExtra(Intent.EXTRA_TITLE, fileName)
        }
    activity.startActivityForResult(intent, CREATE_DOCUMENT_REQUEST)
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other requests, or when no save is pending, are left alone.
    if (requestCode != CREATE_DOCUMENT_REQUEST) return
    val promise = pendingSave ?: return
    val src = pendingSource
    // Cleared before copying, so a new save can begin while this copy is still running.
    pendingSave = null
    pendingSource = null
    val uri = data?.data
    // Backing out of the picker gives a separate EXPORT_CANCELLED code, so callers can tell it
    // apart from a failure.
    if (resultCode != Activity.RESULT_OK || uri == null || src == null) {
      promise.reject("EXPORT_CANCELLED", "Save cancelled")
      return
    }
    worker.execute {
      try {
        reactContext.contentResolver.openOutputStream(uri)?.use { out ->
          FileInputStream(src).use { it.copyTo(out) }
        }
            ?: throw IllegalStateException("Could not open $uri for writing")
        // Resolves with the URI's last path segment, or the source file name when the URI has
        // none.
        promise.resolve(uri.lastPathSegment ?: src.name)
      } catch (e: Throwable) {
        promise.reject("EXPORT_ERROR", e.message ?: e.javaClass.simpleName, e)
      }
    }
  }

  /**
   * Required by ActivityEventListener; new intents are not used here.
   */
  override fun onNewIntent(intent: Intent) = Unit

  /** A clip's MIME type, from its extension: the transcoder's `.m4a`, else WAV. */
  private fun mimeOf(file: File): String =
      if (file.extension.equals("m4a", ignoreCase = true)) MIME_M4A else MIME_WAV

  // A filename always becomes a single path segment; anything else could wander out of the
  // intended directory.
  private fun sanitize(name: String): String =
      name.replace('/', '_').replace('\\', '_').trim().ifEmpty { "clip.wav" }

  /**
   * Stops listening for results; shutdown refuses new work but lets queued tasks finish.
   */
  override fun invalidate() {
    reactContext.removeActivityEventListener(this)
    worker.shutdown()
    super.invalidate()
  }

  companion object {
    /**
     * The name JavaScript uses to look up this module.
     */
    const val NAME = "AudioExportModule"
    private const val SUBDIR = "Voice Clone Studio"
    private const val MIME_WAV = "audio/wav"
    private const val MIME_M4A = "audio/mp4"
    private const val CREATE_DOCUMENT_REQUEST = 24602
  }
}
