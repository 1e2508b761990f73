/*
 * Drives the audio import, edit and export modules through their promise methods under
 * Robolectric, then checks the files they write. A resumed activity lets the modules start pickers
 * and save dialogs; pick answers the picker, and Settled receives each promise and is awaited. The
 * tests cover 16-bit WAV copying, float and 24-bit conversion, decoding of other formats, unsized
 * streamed WAVs, duration limits, edit info, peaks, previews and trims, and saving, sharing and
 * transcoding. Each returned reject code is checked against the expected failure.
 */
package com.zenrorio.voiceclone

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.zenrorio.voiceclone.audio.AudioEditModule
import com.zenrorio.voiceclone.audio.AudioExportModule
import com.zenrorio.voiceclone.audio.AudioImportModule
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * Instrumenting com.facebook.react.bridge lets Robolectric apply the listed shadows to classes in
 * that package.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, Mp4MuxerStandIn::class], instrumentedPackages = ["com.facebook.react.bridge"])
class AudioToolsTest {
  private val context = Host.context()
  private val modules = Host.modules(context)
  private val importer = modules.getValue(AudioImportModule.NAME) as AudioImportModule
  private val exporter = modules.getValue(AudioExportModule.NAME) as AudioExportModule
  private val editor = modules.getValue(AudioEditModule.NAME) as AudioEditModule
  /**
   * The activity is resumed on the React context, so modules can start activities for a result
   * from it.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }
  private val files = Host.app.filesDir
  /**
   * A sine with amplitude 10000 stays well inside the Short range. Sample 0 is 0.
   */
  private val tone = { i: Int -> (10000 * kotlin.math.sin(i * 0.03)).toInt().toShort() }

  /** Opens the picker, then hands [picked] back as its result (null: cancelled). */
  private fun pick(picked: Uri?): Settled {
    // The picker must be an ACTION_OPEN_DOCUMENT request. Its result is fed back through the
    // context, and only then does the promise settle.
    val promise = Settled().also { importer.pickAudioFile(it) }
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
    // A null pick is reported as RESULT_CANCELED with an intent that has no data.
    context.onActivityResult(activity, request.requestCode, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(picked))
    return promise.await()
  }

  /**
   * Pairs the resolved map with the bytes of the file at its "path".
   */
  private fun imported(p: Settled): Pair<WritableMap, ByteArray> = p.map().let { it to File(it.getString("path")!!).readBytes() }

  /**
   * 44,100 frames at 22,050 Hz gives the expected 2.0 s. A 16-bit file must come out byte-for-byte
   * the same, inside the samples directory.
   */
  @Test fun pcm16WavIsCopiedVerbatim() {
    val wav = Host.writeWav16(File(files, "in/a.wav"), 22050, 2, 44100, tone)
    val (info, bytes) = imported(pick(Uri.fromFile(wav)))
    assertEquals(listOf(2.0, 22050, 2), listOf(info.getDouble("seconds"), info.getInt("sampleRate"), info.getInt("channels")))
    assertTrue(File(info.getString("path")!!).parentFile == File(files, "samples"))
    assertArrayEquals(wav.readBytes(), bytes)
  }

  @Test fun floatAnd24BitWavsAreConvertedTo16Bit() {
    // Format 3 is IEEE float. 16,000 mono floats at 16 kHz make 1.0 s, and the alternating 0.5 and
    // -1.0 must become 16384 and -32767.
    val floats = ByteBuffer.allocate(16000 * 4).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(16000) { putFloat(if (it % 2 == 0) 0.5f else -1f) } }
    val (fromFloat, floatBytes) = imported(pick(Uri.fromFile(Host.writeWav(File(files, "f.wav"), 3, 16000, 1, 32, floats.array()))))
    assertEquals(listOf(1.0, 16000, 1), listOf(fromFloat.getDouble("seconds"), fromFloat.getInt("sampleRate"), fromFloat.getInt("channels")))
    val floatPcm = ByteBuffer.wrap(floatBytes, 44, 4).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals(listOf(16384, -32767), listOf(floatPcm.short.toInt(), floatPcm.short.toInt()))

    // Each 24-bit little-endian sample is 0x123411; dropping its low byte leaves 0x1234. 24,000
    // samples at 24 kHz make 1.0 s.
    val packed = ByteArray(24000 * 3).also { for (i in 0 until 24000) { it[i * 3] = 0x11; it[i * 3 + 1] = 0x34; it[i * 3 + 2] = 0x12 } }
    val (from24, bytes24) = imported(pick(Uri.fromFile(Host.writeWav(File(files, "p.wav"), 1, 24000, 1, 24, packed))))
    assertEquals(1.0, from24.getDouble("seconds"), 0.0)
    assertEquals(0x1234, ByteBuffer.wrap(bytes24, 44, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt())
  }

  /**
   * The .mp3 holds only 16 zero bytes. The extractor shadow registers a 16 kHz mono track for that
   * file, so decoding yields exactly this PCM: 32,000 samples, which is 2.0 s after the 44-byte
   * header.
   */
  @Test fun otherAudioIsDecoded() {
    val encoded = File(files, "in/voice.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
    val pcm = ByteBuffer.allocate(16000 * 2 * 2).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(32000) { putShort(tone(it)) } }.array()
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 16000, 1)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(Host.app, Uri.fromFile(encoded), null), format, pcm)
    val (info, bytes) = imported(pick(Uri.fromFile(encoded)))
    assertEquals(listOf(2.0, 16000, 1), listOf(info.getDouble("seconds"), info.getInt("sampleRate"), info.getInt("channels")))
    assertArrayEquals(pcm, bytes.copyOfRange(44, bytes.size))
  }

  @Test fun streamedWavWithNoDeclaredSizeIsReadToItsEnd() {
    // Bytes 40 to 43 are the data chunk's size field. Filling them with 0xFF marks the size as
    // unknown, so the importer has to read up to the end of the file.
    val wav = Host.writeWav16(File(files, "in/s.wav"), 16000, 1, 32000, tone).apply { writeBytes(readBytes().also { it.fill(-1, 40, 44) }) }
    val (info, bytes) = imported(pick(Uri.fromFile(wav)))
    assertEquals(2.0, info.getDouble("seconds"), 0.0)
    assertArrayEquals(wav.readBytes().copyOfRange(44, wav.length().toInt()), bytes.copyOfRange(44, bytes.size))
  }

  @Test fun outOfRangeClipsAndCancelledPicksLeaveNothing() {
    // 8,000 samples at 16 kHz is 0.5 s, too short. 601 s of mono float at 8 kHz is too long.
    assertEquals("E_BAD_DURATION", pick(Uri.fromFile(Host.writeWav16(File(files, "short.wav"), 16000, 1, 8000, tone))).code)
    val longFloat = Host.writeWav(File(files, "long.wav"), 3, 8000, 1, 32, ByteArray(8000 * 4 * 601))
    assertEquals("E_BAD_DURATION", pick(Uri.fromFile(longFloat)).code)
    // A cancelled pick resolves with null rather than rejecting.
    assertEquals(null, pick(null).value)
    // The samples directory exists but is empty, so rejected and cancelled imports leave no file
    // behind.
    assertEquals(emptyList<String>(), File(files, "samples").list()!!.toList())
  }

  @Test fun editInfoPeaksPreviewAndApply() {
    // 3 s at 8 kHz: the first second at level 1000, the remaining two at 16000.
    val wav = Host.writeWav16(File(files, "samples/rec.wav"), 8000, 1, 24000) { i -> if (i < 8000) 1000 else 16000 }
    val info = Settled().also { editor.info(wav.path, it) }.await().map()
    assertEquals(listOf(3.0, 8000, 1, 16), listOf(info.getDouble("seconds"), info.getInt("sampleRate"), info.getInt("channels"), info.getInt("bitsPerSample")))
    val peaks = Settled().also { editor.peaks(wav.path, 3, it) }.await().value as ReadableArray
    assertEquals(8, peaks.size())
    // The first peak lies in the quiet first second.
    assertEquals(1000 / 32768.0, peaks.getDouble(0), 1e-6)

    // Start and end are in milliseconds: 0 to 1500 gives 1.5 s.
    val preview = Settled().also { editor.preview(wav.path, 0.0, 1500.0, false, it) }.await().map()
    assertEquals(1.5, preview.getDouble("seconds"), 1e-9)
    val applied = Settled().also { editor.apply(wav.path, 0.0, 1500.0, true, it) }.await().map()
    val out = File(applied.getString("path")!!)
    // The trimmed copy is written beside the source under a rec_edit_ name.
    assertTrue(out.name.startsWith("rec_edit_") && out.parentFile == wav.parentFile)
    // Sample 11,999 is the last of the 12,000 samples in 1.5 s at 8 kHz, and it lies in the 16000
    // part.
    val pcm = ByteBuffer.wrap(out.readBytes(), 44 + 2 * 11999, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
    assertEquals(0.95 * 32768, pcm.toDouble(), 1.0) // the region's peak, 16000, levelled to 95 %
  }

  @Test fun editRejectsMissingForeignAndTooShortInput() {
    assertEquals("E_NO_FILE", Settled().also { editor.info("/no/such.wav", it) }.await().code)
    val text = File(files, "notes.wav").apply { writeText("not audio") }
    assertEquals("E_NOT_WAV", Settled().also { editor.peaks(text.path, 100, it) }.await().code)
    val wav = Host.writeWav16(File(files, "rec.wav"), 8000, 1, 24000, tone)
    // The 1000 to 1500 ms region is only 0.5 s long.
    assertEquals("E_TOO_SHORT", Settled().also { editor.apply(wav.path, 1000.0, 1500.0, false, it) }.await().code)
  }

  @Test fun exportSavesSharesAndTranscodes() {
    val mediaStore = Host.installMediaStandIns()
    val wav = Host.writeWav16(File(files, "clips/take.wav"), 24000, 1, 24000, tone)
    // The slash in the requested name becomes an underscore. The resolved value is the path
    // relative to Downloads.
    assertEquals("Voice Clone Studio/take_1.wav", Settled().also { exporter.saveToDownloads(wav.path, "take/1.wav", it) }.await().value)
    assertArrayEquals(wav.readBytes(), File(files.parentFile, "media/Download/Voice Clone Studio/take_1.wav").readBytes())

    assertEquals(true, Settled().also { exporter.share(wav.path, it) }.await().value)
    val chooser = shadowOf(Host.app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)

    val m4a = File(Settled().also { exporter.transcodeWavToM4A(wav.path, it) }.await().value as String)
    assertEquals("take.m4a", m4a.name)
    // Bytes 4 to 7 of an MP4 file are the "ftyp" box type.
    assertEquals("ftyp", String(m4a.readBytes(), 4, 4))
    assertEquals("EXPORT_ERROR", Settled().also { exporter.transcodeWavToM4A("/none.wav", it) }.await().code)
    Settled().also { exporter.saveToDownloads(m4a.path, "take.m4a", it) }.await()
    // Each saved entry records the MIME type matching its extension.
    assertEquals(listOf("audio/wav", "audio/mp4"), listOf(mediaStore.types["take_1.wav"], mediaStore.types["take.m4a"]))
  }

  @Test fun belowAndroid10TheSaveDialogOffersTheClipsType() {
    val m4a = File(files, "clips/take.m4a").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(32)) }
    val sdk = Build.VERSION.SDK_INT
    // Below Android 10 the save goes through a dialog. SDK_INT is restored in finally, so a
    // failure here cannot leak the faked level into other tests.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
    val saved = try { Settled().also { exporter.saveToDownloads(m4a.path, "take.m4a", it) } } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "audio/mp4"), listOf(request.intent.action, request.intent.type))
    context.onActivityResult(activity, request.requestCode, Activity.RESULT_CANCELED, null)
    // The promise settles only after the dialog returns, so it is awaited after the result is
    // delivered.
    assertEquals("EXPORT_CANCELLED", saved.await().code)
  }
}
