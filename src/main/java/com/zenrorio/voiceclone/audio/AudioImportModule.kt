package com.zenrorio.voiceclone.audio

import android.app.Activity
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Picks an existing audio file and stores it as a 16-bit PCM WAV under `filesDir/samples/`.
 *
 * ## Copy-from-URI, never path-from-URI
 * A document picker hands back a `content://` URI, not a real filesystem path. Every file this
 * module produces is COPIED from the URI into `filesDir/samples/`.
 *
 * ## Content sniffing, not trusting the file name or MIME type
 * The module opens the stream and reads the RIFF/WAVE header itself:
 *  - A valid WAV is COPIED VERBATIM.
 *  - Otherwise [WavPcmConverter] gets a chance to convert it.
 *  - Anything else is decoded via `MediaExtractor`/`MediaCodec` straight to 16-bit PCM in one
 *    streaming pass, keeping the source's sample rate and channel count.
 *
 * ## Length limits
 * 1 second minimum and 10 minutes maximum.
 *
 * Resolves `{ path, seconds, sampleRate, channels }` on success, `null` if the user cancelled
 * the picker, and rejects with a user-presentable message (`E_TOO_LONG_OR_SHORT`,
 * `E_UNREADABLE`, `E_DECODE`, ...) on failure.
 */
@ReactModule(name = AudioImportModule.NAME)
class AudioImportModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "audio-import").apply { priority = Thread.NORM_PRIORITY - 1 }
  }

  /** At most one file-picker request is outstanding at a time. */
  @Volatile private var pending: Promise? = null

  private val listener = object : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      // Every activity result in the app reaches this listener, so only this module's request code
      // is handled.
      if (requestCode != PICK_AUDIO_REQUEST) return
      val promise = pending ?: return
      // Cleared before settling so a new pickAudioFile call is not rejected as busy, and a
      // repeated result for the same request finds nothing pending and is ignored.
      pending = null
      val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
      if (uri == null) {
        promise.resolve(null)
        return
      }
      // The import reads, decodes and writes files, so it runs on the single worker thread rather
      // than the thread delivering the result. Imports run one at a time, in order.
      worker.execute { importUri(uri, promise) }
    }

    override fun onNewIntent(intent: Intent) = Unit
  }

  init {
    reactContext.addActivityEventListener(listener)
  }

  @ReactMethod
  fun pickAudioFile(promise: Promise) {
    if (pending != null) {
      promise.reject("E_PICKER_BUSY", "A file picker is already open.")
      return
    }
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "No foreground activity to open the picker from.")
      return
    }
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "audio/*"
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Set before launching the picker so the result listener can find it. It is cleared again
    // below if the launch throws, so later picks are not stuck with E_PICKER_BUSY.
    pending = promise
    try {
      @Suppress("DEPRECATION")
      activity.startActivityForResult(intent, PICK_AUDIO_REQUEST)
    } catch (e: Exception) {
      pending = null
      promise.reject("E_NO_PICKER", "Could not open the file picker: ${e.message}", e)
    }
  }

  override fun invalidate() {
    reactContext.removeActivityEventListener(listener)
    worker.shutdownNow()
    // Settles any outstanding picker promise so the JS caller is not left waiting after teardown.
    pending?.reject("E_MODULE_INVALIDATED", "Import module was torn down.")
    pending = null
    super.invalidate()
  }

  // ── Core import ────────────────────────────────────────────────────────────

  private fun importUri(uri: Uri, promise: Promise) {
    val samplesDir = File(reactContext.filesDir, "samples").apply { mkdirs() }
    val dest = File(samplesDir, "imported_${System.currentTimeMillis()}.wav")
    try {
      val info = importInto(uri, dest)
      val problem = durationProblem(info.seconds)
      if (problem != null) {
        // The written file is removed on every rejection, so `samples/` only keeps imports that
        // resolved.
        dest.delete()
        promise.reject("E_TOO_LONG_OR_SHORT", problem)
        return
      }
      val result = Arguments.createMap().apply {
        putString("path", dest.absolutePath)
        putDouble("seconds", info.seconds)
        putInt("sampleRate", info.sampleRate)
        putInt("channels", info.channels)
      }
      promise.resolve(result)
    } catch (e: ImportException) {
      dest.delete()
      promise.reject(e.code, e.message)
    } catch (e: Exception) {
      dest.delete()
      promise.reject("E_IMPORT_FAILED", "Could not import that file: ${e.message}", e)
    }
  }

  /**
   * Writes a WAV (copied verbatim or converted) of the picked file to [dest] and returns its
   * duration/shape. Throws [ImportException] for a known, user-presentable failure mode
   * (unreadable source, too short/long) — anything else is wrapped by the caller.
   */
  private fun importInto(uri: Uri, dest: File): WavInfo {
    // Pass 1: sniff.
    (reactContext.contentResolver.openInputStream(uri)
      ?: throw ImportException("E_UNREADABLE", "That file could not be opened.")).use { input ->
      val wav = WavHeader.read(input)
      // The header alone gives the duration, so an out-of-range WAV is rejected before any bytes
      // are copied.
      if (wav != null) {
        val problem = durationProblem(wav.info.seconds)
        if (problem != null) throw ImportException("E_BAD_DURATION", problem)
        // Copy the rest of the stream verbatim.
        copyVerbatim(wav, input, dest)
        return wav.info
      }
    }

    // Pass 2: let the converter try it, with the same duration check.
    (reactContext.contentResolver.openInputStream(uri)
      ?: throw ImportException("E_UNREADABLE", "That file could not be opened.")).use { input ->
      val converted = WavPcmConverter.convert(input, dest, ::durationProblem)
      if (converted != null) return converted
    }

    // Pass 3: decode as a compressed/other audio file.
    return decode(uri, dest)
  }

  /** Returns a user-presentable reason [seconds] is out of range, or null if it's fine. */
  private fun durationProblem(seconds: Double): String? = when {
    seconds < MIN_SECONDS -> "That file is too short to be a voice sample."
    seconds > MAX_SECONDS ->
      "That file is ${minutesLabel(seconds)}, longer than the ${minutesLabel(MAX_SECONDS)} " +
        "limit for a voice sample."
    else -> null
  }

  private fun copyVerbatim(wav: WavHeaderRead, rest: InputStream, dest: File) {
    // Cap the copy at MAX_SECONDS worth of audio at the header's byte rate, whatever the
    // stream actually holds.
    val declaredBytes = (wav.info.byteRate * MAX_SECONDS).toLong()
    var written = wav.prefix.size.toLong()
    // The cap counts the prefix too. For example, 44.1 kHz mono 16-bit has a byte rate of 88,200,
    // so 88,200 × 600 = 52,920,000 audio bytes plus the prefix.
    val maxBytes = declaredBytes + wav.prefix.size
    dest.outputStream().use { out ->
      out.write(wav.prefix)
      val buf = ByteArray(64 * 1024)
      while (true) {
        val n = rest.read(buf)
        if (n < 0) break
        written += n
        // Checked before writing, so the file never grows past maxBytes even when the data runs
        // beyond what the header declared.
        if (written > maxBytes) {
          throw ImportException("E_TOO_LONG_OR_SHORT",
            "That file is longer than the ${minutesLabel(MAX_SECONDS)} limit for a voice sample.")
        }
        out.write(buf, 0, n)
      }
    }
  }

  // ── Non-WAV decode ─────────────────────────────────────────────────────────

  private fun decode(uri: Uri, dest: File): WavInfo {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    try {
      extractor.setDataSource(reactContext, uri, null)

      // Only the first audio track is decoded; any later audio tracks are ignored.
      var audioTrack = -1
      var trackFormat: MediaFormat? = null
      for (i in 0 until extractor.trackCount) {
        val f = extractor.getTrackFormat(i)
        if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
          audioTrack = i
          trackFormat = f
          break
        }
      }
      val format = trackFormat
        ?: throw ImportException("E_NO_AUDIO", "That file has no audio track.")

      // If the container advertises a duration, reject an out-of-range file before decoding.
      if (format.containsKey(MediaFormat.KEY_DURATION)) {
        // KEY_DURATION is in microseconds, so 90,000,000 becomes 90.0 seconds.
        val claimed = format.getLong(MediaFormat.KEY_DURATION) / 1_000_000.0
        durationProblem(claimed)?.let { throw ImportException("E_BAD_DURATION", it) }
      }

      // The track must be selected before readSampleData returns anything.
      extractor.selectTrack(audioTrack)
      val mime = format.getString(MediaFormat.KEY_MIME)
        ?: throw ImportException("E_NO_AUDIO", "That file has no audio track.")
      codec = MediaCodec.createDecoderByType(mime)
      codec.configure(format, null, null, 0)
      codec.start()
      return pump(codec, extractor, dest)
    } finally {
      // stop() can throw when the codec never reached the started state. It is swallowed so
      // release() still runs for both the codec and the extractor.
      try { codec?.stop() } catch (_: Exception) {}
      codec?.release()
      extractor.release()
    }
  }

  /**
   * Drains [codec] into a 16-bit WAV at [dest] (header written when the output format is known,
   * sizes patched at the end once the real PCM byte count is known). Only ever holds one output
   * buffer at a time in memory — never the whole decoded file.
   */
  private fun pump(codec: MediaCodec, extractor: MediaExtractor, dest: File): WavInfo {
    val bufInfo = MediaCodec.BufferInfo()
    var sawInputEos = false
    var totalPcmBytes = 0L
    var sampleRate = 0
    var channels = 0
    var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
    var out: FileOutputStream? = null
    // Consecutive empty dequeueOutputBuffer() results after input EOS; cleared whenever an
    // output buffer arrives.
    var idleOutputBuffers = 0

    // Wall-clock ceiling on the whole decode.
    val deadline = System.currentTimeMillis() + DECODE_TIMEOUT_MS

    try {
      while (true) {
        if (System.currentTimeMillis() > deadline) {
          throw ImportException("E_DECODE_TIMEOUT", "Timed out while decoding that file.")
        }
        if (!sawInputEos) {
          // Waits at most 10 ms. A negative index means no input buffer is free, and the next loop
          // iteration retries.
          val inIndex = codec.dequeueInputBuffer(DECODE_QUEUE_TIMEOUT_US)
          if (inIndex >= 0) {
            val inBuf = codec.getInputBuffer(inIndex)!!
            val size = extractor.readSampleData(inBuf, 0)
            if (size < 0) {
              // An empty buffer flagged end-of-stream tells the codec to flush. No more input is
              // queued after it.
              codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              sawInputEos = true
            } else {
              // The extractor's sample time, in microseconds, is passed through as the
              // presentation time.
              codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }

        when (val outIndex = codec.dequeueOutputBuffer(bufInfo, DECODE_QUEUE_TIMEOUT_US)) {
          MediaCodec.INFO_TRY_AGAIN_LATER -> {
            // After input EOS, too many empty polls in a row end the decode.
            if (sawInputEos && ++idleOutputBuffers > MAX_IDLE_SPINS) break
          }
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val f = codec.outputFormat
            // Audio already written fixed the header's rate and channels; only the encoding may
            // change after it.
            val written = sampleRate to channels
            sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // A zero rate or channel count would make the byte-rate limit below zero.
            if (sampleRate <= 0 || channels <= 0) {
              throw ImportException("E_DECODE", "That file reported an invalid format.")
            }
            if (totalPcmBytes > 0 && written != (sampleRate to channels)) {
              throw ImportException("E_DECODE", "That file changed its format mid-stream.")
            }
            pcmEncoding = if (f.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
              f.getInteger(MediaFormat.KEY_PCM_ENCODING)
            } else {
              AudioFormat.ENCODING_PCM_16BIT
            }
            // The header is written with placeholder sizes. patchSizes fills them in after the
            // last buffer. A change before any audio starts the file again.
            if (totalPcmBytes == 0L) {
              out?.close()
              out = FileOutputStream(dest)
              WavPcmConverter.writeHeader(out, sampleRate, channels)
            }
          }
          else -> if (outIndex >= 0) {
            idleOutputBuffers = 0
            val outBuf = codec.getOutputBuffer(outIndex)!!
            if (bufInfo.size > 0) {
              // Audio that arrives before a format has no header to follow, so it is rejected.
              val stream = out ?: throw ImportException("E_DECODE",
                "Decoder produced audio before its format.")
              outBuf.position(bufInfo.offset)
              outBuf.limit(bufInfo.offset + bufInfo.size)
              // 16-bit output byte rate. For example, 48,000 Hz × 2 channels × 2 bytes = 192,000
              // B/s, so the cap is 115,200,000 bytes.
              val byteRate = sampleRate * channels * 2
              if (totalPcmBytes + bufInfo.size > byteRate * MAX_SECONDS) {
                throw ImportException("E_TOO_LONG_OR_SHORT",
                  "That file is longer than the ${minutesLabel(MAX_SECONDS)} limit for a voice sample.")
              }
              val bytes = toPcm16(outBuf, pcmEncoding)
              stream.write(bytes)
              totalPcmBytes += bytes.size
            }
            // Every output buffer goes back to the codec, empty or not, or it runs out of buffers.
            codec.releaseOutputBuffer(outIndex, false)
            // The end-of-stream buffer may still carry audio, which has already been written
            // above.
            if ((bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
          }
        }
      }

      val finished = out ?: throw ImportException("E_NO_AUDIO", "That file has no audio in it.")
      if (totalPcmBytes <= 0L) {
        throw ImportException("E_NO_AUDIO", "That file has no audio in it.")
      }
      // Closed before patching so patchSizes sees the complete file. Nulling `out` stops the
      // finally block from closing it again.
      finished.flush()
      finished.close()
      out = null
      WavPcmConverter.patchSizes(dest, totalPcmBytes)
      val byteRate = sampleRate * channels * 2
      return WavInfo(sampleRate, channels, 16, byteRate, totalPcmBytes)
    } finally {
      try { out?.close() } catch (_: Exception) {}
    }
  }

  /** Normalizes an arbitrary PCM encoding output buffer to 16-bit little-endian PCM. */
  private fun toPcm16(buf: ByteBuffer, encoding: Int): ByteArray {
    // The order matters for the float reads. The 16-bit case copies bytes unchanged.
    buf.order(ByteOrder.LITTLE_ENDIAN)
    return when (encoding) {
      AudioFormat.ENCODING_PCM_16BIT -> {
        val bytes = ByteArray(buf.remaining())
        buf.get(bytes)
        bytes
      }
      AudioFormat.ENCODING_PCM_8BIT -> {
        val count = buf.remaining()
        val bytes = ByteArray(count * 2)
        val sbuf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) {
          // 8-bit PCM is unsigned with 128 as silence: 255 becomes 127 shl 8 = 32512, and 0
          // becomes -32768.
          val b = buf.get().toInt() and 0xff
          sbuf.putShort(((b - 128) shl 8).toShort())
        }
        bytes
      }
      AudioFormat.ENCODING_PCM_FLOAT -> {
        val count = buf.remaining() / 4
        val bytes = ByteArray(count * 2)
        val sbuf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) {
          // Clamped first so out-of-range floats saturate instead of wrapping. 1.0 maps to 32767
          // and -1.0 to -32767.
          val f = buf.float.coerceIn(-1f, 1f)
          sbuf.putShort((f * Short.MAX_VALUE).toInt().toShort())
        }
        bytes
      }
      ENCODING_PCM_24BIT_PACKED -> {
        val count = buf.remaining() / 3
        val bytes = ByteArray(count * 2)
        // Absolute get(index) reads leave the buffer position untouched.
        var pos = buf.position()
        for (i in 0 until count) {
          // Keep the most significant 16 bits of each little-endian 24-bit sample.
          bytes[i * 2] = buf.get(pos + 1)
          bytes[i * 2 + 1] = buf.get(pos + 2)
          pos += 3
        }
        bytes
      }
      ENCODING_PCM_32BIT -> {
        val count = buf.remaining() / 4
        val bytes = ByteArray(count * 2)
        var pos = buf.position()
        for (i in 0 until count) {
          // Keep the most significant 16 bits of each little-endian 32-bit sample.
          bytes[i * 2] = buf.get(pos + 2)
          bytes[i * 2 + 1] = buf.get(pos + 3)
          pos += 4
        }
        bytes
      }
      else -> throw ImportException("E_DECODE", "That file decodes to an unsupported sample format.")
    }
  }

  private fun minutesLabel(seconds: Double): String {
    // Rounds to whole minutes, never below 1: 600 s gives "10 minutes", 90 s gives "2 minutes",
    // and 20 s gives "1 minute".
    val whole = Math.round(seconds / 60.0).coerceAtLeast(1L)
    return if (whole == 1L) "1 minute" else "$whole minutes"
  }

  companion object {
    const val NAME = "AudioImportModule"
    /**
     * Matched against the request code in onActivityResult to pick out this module's picker
     * result.
     */
    private const val PICK_AUDIO_REQUEST = 24601

    /** 10 minutes — see class doc. */
    private const val MAX_SECONDS = 10.0 * 60.0
    /** 1 second — see class doc. */
    private const val MIN_SECONDS = 1.0

    /** Timeout for each codec dequeue call. */
    private const val DECODE_QUEUE_TIMEOUT_US = 10_000L
    /** Consecutive empty `dequeueOutputBuffer` calls tolerated after input EOS before the
     * decode is treated as finished. */
    private const val MAX_IDLE_SPINS = 1000
    /** Absolute wall-clock ceiling on one full decode. */
    private const val DECODE_TIMEOUT_MS = 2 * 60_000L
    // AudioFormat's 24-bit packed and 32-bit integer PCM encoding values.
    private const val ENCODING_PCM_24BIT_PACKED = 21
    private const val ENCODING_PCM_32BIT = 22
  }
}
