/*
 * Drives QwenInferenceModule's synthesis on Robolectric, using tiny TTS models written by
 * TinyModels. It covers a full take, a refused second take and a bad request, cancellation
 * mid-take, a take with no models, and the self-test report. Each take is requested through
 * synthesize and completed by Host running SynthesisService; currentJob then reports the state
 * recorded for it. Every test instance writes a fresh mono 24 kHz sine reference clip.
 */
package com.zenrorio.voiceclone

import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class SynthesisTest {
  private val context = Host.context()
  private val qwen = Host.modules(context).getValue("QwenInferenceModule") as QwenInferenceModule
  private val files = Host.app.filesDir
  /**
   * 3 * 24000 + 12000 frames at 24000 Hz is 3.5 s; an amplitude of 8000 stays inside the 16-bit
   * range.
   */
  private val reference = Host.writeWav16(File(files, "samples/ref.wav"), 24000, 1, 3 * 24000 + 12000) { i ->
    (8000 * kotlin.math.sin(i * 0.05)).toInt().toShort()
  }

  /**
   * Every request shares text, reference clip, output path and voice name; extra key and value
   * pairs are appended after them.
   */
  private fun request(frames: Int, vararg extra: Any?) = JavaOnlyMap.of(
    "text", "Hello there", "referenceWavPath", reference.path, "referenceText", "A reference clip",
    "outputPath", File(files, "clips/take.wav").path, "maxNewFrames", frames, "voiceName", "Ann", *extra,
  )

  @Test fun synthesizeWritesTheTakeAndRecordsItInTheLedger() {
    TinyModels.tts(EngineCoordinator.ttsDir(files))
    val result = Host.settle(Settled().also { qwen.synthesize(request(6), it) }).map()
    // A limit of 6 frames yields exactly 6, and seconds equals samples / 24000.
    assertEquals(6, result.getInt("frames"))
    assertEquals(false, result.getBoolean("cancelled"))
    val samples = result.getInt("samples")
    assertEquals(samples / 24000.0, result.getDouble("seconds"), 1e-6)

    val wav = File(result.getString("path")!!).readBytes()
    val header = java.nio.ByteBuffer.wrap(wav, 0, 44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    // Header offsets 20, 22, 24 and 34 hold format 1 (PCM), one channel, 24000 Hz and 16 bits;
    // offset 40 holds the data size, samples * 2.
    assertEquals(listOf(1, 1, 24000, 16), listOf(header.getShort(20).toInt(), header.getShort(22).toInt(), header.getInt(24), header.getShort(34).toInt()))
    assertEquals(samples * 2, header.getInt(40))
    assertTrue(samples > 0 && wav.size == 44 + samples * 2)

    val job = Settled().also { qwen.currentJob(it) }.await().map()
    assertEquals(listOf("done", 6, samples, "Hello there", "Ann"),
      listOf(job.getString("state"), job.getInt("frames"), job.getInt("samples"), job.getString("text"), job.getString("voiceName")))

    val preview = Settled().also { qwen.previewSoFar(it) }.await().map()
    assertTrue(File(preview.getString("path")!!).name == "tts_preview_playback.wav" && preview.getDouble("seconds") > 0)
    assertTrue((Settled().also { qwen.getPreviewPath(it) }.await().value as String).endsWith("tts_preview.wav"))
  }

  @Test fun aSecondTakeIsBusyAndABadRequestIsRefused() {
    TinyModels.tts(EngineCoordinator.ttsDir(files))
    val first = Settled().also { qwen.synthesize(request(4), it) }
    // The first take has not been settled yet, so the second is refused with BUSY; a request
    // carrying only a reference path is BAD_REQUEST.
    assertEquals("BUSY", Settled().also { qwen.synthesize(request(4), it) }.await().code)
    Host.settle(first).map()
    assertEquals("BAD_REQUEST", Settled().also { qwen.synthesize(JavaOnlyMap.of("referenceWavPath", reference.path), it) }.await().code)
  }

  @Test fun cancelStopsTheTakeWithWhatWasDecoded() {
    TinyModels.tts(EngineCoordinator.ttsDir(files))
    // 400 frames keeps the take running long enough. The loop runs services itself and cancels
    // once, when the job ledger shows the generating stage, so some but not all frames are
    // decoded.
    val take = Settled().also { qwen.synthesize(request(400), it) }
    var cancelled = false
    while (!take.done()) {
      Host.runStartedServices()
      val state = JobState.read(File(files, "jobs"))
      if (!cancelled && state is JobState.Running && state.label.startsWith("Generating audio -")) {
        cancelled = Settled().also { qwen.cancel(it) }.await().value == true
      }
      Thread.sleep(5)
    }
    val result = take.map()
    assertTrue(result.getBoolean("cancelled") && result.getInt("frames") in 1 until 400)
    assertEquals("cancelled", Settled().also { qwen.currentJob(it) }.await().map().getString("state"))
  }

  @Test fun failedTakeIsReportedAndLedgered() {
    // No models are written here, so the take fails with INFERENCE_ERROR and the ledger records
    // "failed".
    val result = Host.settle(Settled().also { qwen.synthesize(request(4), it) })
    assertEquals("INFERENCE_ERROR", result.code)
    assertEquals("failed", Settled().also { qwen.currentJob(it) }.await().map().getString("state"))
  }

  @Test fun selfTestLoadsEveryGraphOrListsWhatIsMissing() {
    // With no models, the report marks every expected item missing; after the tiny models are
    // written, release runs before the second report.
    assertTrue((Settled().also { qwen.runSelfTest(it) }.await().value as String).contains("MISSING (12/12)"))
    TinyModels.tts(EngineCoordinator.ttsDir(files))
    val report = Settled().also { qwen.release(it) }.await().let { Settled().also { qwen.runSelfTest(it) }.await().value as String }
    assertTrue(report, report.contains("all 8 graphs loaded OK") && report.contains("kv tensors: 56"))
  }
}
