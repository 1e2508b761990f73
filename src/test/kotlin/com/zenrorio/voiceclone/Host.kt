/*
 * Provides what React Native and the device would give these tests: a bridge context, the
 * package's modules by name, a promise that records its outcome, a file-backed MediaStore provider
 * and an MPEG-4 muxer shadow. settle is the usual way to wait on a module call that starts
 * SynthesisService. It alternates running started services and idling the main looper until the
 * Settled latch opens. The WAV writers make the PCM clips fed to the modules, and decodeWithJdk
 * registers extractor tracks for audio the JDK can read.
 */
package com.zenrorio.voiceclone

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** React Native's part, played on Robolectric: the bridge context, promises and started services. */
object Host {
  val app: Application get() = RuntimeEnvironment.getApplication()

  /**
   * Each call makes a new context, so a test keeps the one it created.
   */
  fun context(): BridgeReactContext = BridgeReactContext(app)

  /** The package's modules by name, as React Native registers them. */
  fun modules(context: BridgeReactContext): Map<String, NativeModule> =
    QwenInferencePackage().createNativeModules(context).associateBy { it.name }

  /** Runs each service that the app started, as Android would, and the main looper's work. */
  fun runStartedServices() {
    val shadow = shadowOf(app)
    while (true) {
      val intent = shadow.nextStartedService ?: break
      // Only SynthesisService intents are run, each created and started once with start id 1;
      // other started services are dequeued and dropped.
      if (intent.component?.className == SynthesisService::class.java.name) {
        Robolectric.buildService(SynthesisService::class.java, intent).create().startCommand(0, 1)
      }
    }
    // Idling afterwards delivers work the services posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Waits for [promise], running started services meanwhile. */
  fun settle(promise: Settled, seconds: Long = 120): Settled {
    // The deadline is wall time, so a stalled service fails with a message instead of hanging.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!promise.done()) {
      check(System.currentTimeMillis() < end) { "the promise did not settle in $seconds s" }
      runStartedServices()
      Thread.sleep(10)
    }
    return promise
  }

  /** A device's MediaStore provider and MPEG-4 muxer, as stand-ins. */
  fun installMediaStandIns(): MediaStoreStandIn =
    Robolectric.buildContentProvider(MediaStoreStandIn::class.java)
      .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()

  /**
   * The device's decoders, for the example: a file that the JDK's audio system reads (AIFF, AU)
   * becomes an extractor track of its samples as 16-bit PCM; any other file is left alone.
   */
  fun decodeWithJdk(file: File) {
    // Any exception while reading or converting, such as an unsupported format, makes the result
    // null, and the method returns without adding a track.
    val (format, pcm) = runCatching {
      val source = AudioSystem.getAudioInputStream(file)
      // Same rate and channel count, 16-bit signed little-endian; for example, a 44100 Hz stereo
      // AIFF becomes 16-bit stereo PCM at 44100 Hz.
      val pcm16 = AudioFormat(source.format.sampleRate, 16, source.format.channels, true, false)
      source.format to AudioSystem.getAudioInputStream(pcm16, source).use { it.readBytes() }
    }.getOrNull() ?: return
    val track = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, format.sampleRate.toInt(), format.channels)
    // The PCM bytes are attached to the extractor shadow under the file's URI, so later extraction
    // of that URI yields them as one raw audio track.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.fromFile(file), null), track, pcm)
  }

  /**
   * Writes interleaved 16-bit PCM. The sample function receives the frame index, so every channel
   * of a frame holds the same value; for example, 2 channels by 3 frames give 12 data bytes.
   */
  fun writeWav16(file: File, sampleRate: Int, channels: Int, frames: Int, sample: (Int) -> Short): File {
    val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until frames * channels) data.putShort(sample(i / channels))
    return writeWav(file, 1, sampleRate, channels, 16, data.array())
  }

  /**
   * Builds the 44-byte RIFF header: total size 36 + data, a 16-byte fmt chunk with format code,
   * channels, rate, byte rate (rate * channels * bits / 8) and block align (channels * bits / 8),
   * then the data size. For example, mono 24000 Hz 16-bit gives a byte rate of 48000 and a block
   * align of 2.
   */
  fun writeWav(file: File, format: Int, sampleRate: Int, channels: Int, bits: Int, data: ByteArray): File {
    val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    h.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(format.toShort()).putShort(channels.toShort()).putInt(sampleRate)
      .putInt(sampleRate * channels * bits / 8).putShort((channels * bits / 8).toShort()).putShort(bits.toShort())
      .put("data".toByteArray()).putInt(data.size)
    // Parent folders are created so nested paths work in a fresh files dir.
    file.parentFile?.mkdirs()
    file.writeBytes(h.array() + data)
    return file
  }
}

/** A promise that records how it settled. */
class Settled : Promise {
  /**
   * The latch has a count of one, so the first resolve or reject opens it; the fields are volatile
   * because module threads write them while the test thread reads them.
   */
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  fun done(): Boolean = latch.count == 0L
  fun await(seconds: Long = 120): Settled {
    check(latch.await(seconds, TimeUnit.SECONDS)) { "the promise did not settle in $seconds s" }
    return this
  }
  /**
   * Fails with the rejection code and message when the result is not a WritableMap, so assertion
   * failures explain themselves.
   */
  fun map(): WritableMap = requireNotNull(value as? WritableMap) { "rejected $code: $message, or not a map: $value" }

  override fun resolve(value: Any?) { this.value = value; latch.countDown() }
  /**
   * Fields are set before countDown, so a waiter sees them. A null code becomes EUNSPECIFIED, so
   * every rejection has a non-null code.
   */
  private fun fail(code: String?, message: String?) { this.code = code ?: "EUNSPECIFIED"; this.message = message; latch.countDown() }
  override fun reject(code: String, message: String?) = fail(code, message)
  override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
  /**
   * Rejections with only a throwable carry its message and the EUNSPECIFIED code.
   */
  override fun reject(throwable: Throwable) = fail(null, throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
  @Deprecated("as Promise") override fun reject(message: String) = fail(null, message)
}

/** Stand-in for the device's MediaStore: rows become files under `<data dir>/media/<relative path>`. */
class MediaStoreStandIn : ContentProvider() {
  /**
   * Maps each returned row URI, as a string, to its backing file.
   */
  private val rows = HashMap<String, File>()
  /** Each entry's MIME type, by its display name. */
  val types = HashMap<String, String?>()

  override fun onCreate() = true
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    // Files go under the app data dir's media folder plus RELATIVE_PATH; with no relative path
    // they go directly in media/.
    val dir = File(context!!.filesDir.parentFile, "media/" + values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty())
    // The row id is the current row count plus one, appended to the insert URI.
    val row = uri.buildUpon().appendPath((rows.size + 1).toString()).build()
    // With no display name, the file is called "file".
    rows[row.toString()] = File(dir.apply { mkdirs() }, values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file")
    // Types are keyed by file name, not by row.
    types[rows.getValue(row.toString()).name] = values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
    return row
  }
  /**
   * An unknown row URI makes getValue throw NoSuchElementException.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(rows.getValue(uri.toString()), ParcelFileDescriptor.parseMode(mode))
  /**
   * Update stores nothing; it only reports 1 for a known row.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
    if (rows.containsKey(uri.toString())) 1 else 0
  /**
   * The row is removed even when deleting its file fails, but 1 is returned only if the file was
   * deleted.
   */
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
    if (rows.remove(uri.toString())?.delete() == true) 1 else 0
  /**
   * Queries return no cursor, and no MIME type is reported.
   */
  override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
  override fun getType(uri: Uri): String? = null
}

/** Stand-in for the device's MPEG-4 muxer: Robolectric's, with the file's `ftyp` box first. */
@Implements(MediaMuxer::class)
class Mp4MuxerStandIn : ShadowMediaMuxer() {
  @Implementation
  override fun __constructor__(path: String, format: Int) {
    super.__constructor__(path, format)
    // The shadow's static table of open output streams is read by reflection.
    val streams: Map<*, FileOutputStream> = ReflectionHelpers.getStaticField(ShadowMediaMuxer::class.java, "fdToStream")
    // Only streams still at position 0 get the box, so it is written once, at the very start, and
    // streams already written to are left alone.
    streams.values.forEach { stream ->
      if (stream.channel.position() == 0L) {
        stream.write(ByteBuffer.allocate(20).putInt(20).put("ftypM4A ".toByteArray()).putInt(0).put("M4A ".toByteArray()).array())
      }
    }
  }
}
