/*
 * Checks the chat and transcription promises of QwenInferenceModule against tiny models that
 * TinyModels writes into the engine directories. It also checks the shipped Whisper mel filterbank
 * and non-ASCII round-trips through both tokenizers. The chat test also checks that a reply holds
 * the foreground service and then releases it.
 */
package com.zenrorio.voiceclone

import com.facebook.react.bridge.JavaOnlyMap
import com.zenrorio.voiceclone.tts.BpeTokenizer
import com.zenrorio.voiceclone.tts.WhisperMel
import com.zenrorio.voiceclone.tts.WhisperPipeline
import com.zenrorio.voiceclone.tts.WhisperText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class ChatAndSpeechTest {
  private val context = Host.context()
  private val qwen = Host.modules(context).getValue("QwenInferenceModule") as QwenInferenceModule
  private val files = Host.app.filesDir

  @Test fun chatRepliesUntilEndOfTurnAndReleasesTheService() {
    TinyModels.chat(EngineCoordinator.chatDir(files))
    // The tiny model answers "xyz": 3 generated tokens from a 5-token prompt, ending at the
    // end-of-turn token rather than at a limit.
    val reply = Settled().also { qwen.chatGenerate(JavaOnlyMap.of("prompt", "Say w"), it) }.await().map()
    assertEquals(listOf("xyz", 3, 5, false),
      listOf(reply.getString("text"), reply.getInt("tokens"), reply.getInt("promptTokens"), reply.getBoolean("truncated")))
    Settled().also { qwen.readCrashLog(it) }.await() // queued behind the reply's clean-up
    // Drains every service intent started so far, in order, so any extra HOLD or a missing RELEASE
    // would show.
    val actions = generateSequence { shadowOf(Host.app).nextStartedService }.map { it.action }.toList()
    assertEquals(listOf("com.zenrorio.voiceclone.HOLD", "com.zenrorio.voiceclone.RELEASE"), actions)

    // A limit of 2 tokens stops the reply at "qr" and marks it truncated.
    val cut = Settled().also { qwen.chatGenerate(JavaOnlyMap.of("prompt", "Say p", "maxTokens", 2), it) }.await().map()
    assertEquals(listOf("qr", true), listOf(cut.getString("text"), cut.getBoolean("truncated")))
    // A prompt of only whitespace counts as empty.
    assertEquals("BAD_REQUEST", Settled().also { qwen.chatGenerate(JavaOnlyMap.of("prompt", "  "), it) }.await().code)
  }

  @Test fun chatTokenizerWithoutAddedTokensStillEncodes() {
    // An empty tokenizer config must still leave the tokenizer able to encode.
    TinyModels.chat(EngineCoordinator.chatDir(files)).resolve("tokenizer_config.json").writeText("{}")
    val reply = Settled().also { qwen.chatGenerate(JavaOnlyMap.of("prompt", "Say w"), it) }.await().map()
    assertEquals("xyz", reply.getString("text"))
  }

  @Test fun transcribeDetectsTheLanguageAndText() {
    TinyModels.whisper(EngineCoordinator.asrDir(files))
    // 1 s at 24 kHz. The tiny Whisper model turns it into six tokens of text and detects English.
    val wav = Host.writeWav16(File(files, "rec.wav"), 24000, 1, 24000) { i -> (6000 * kotlin.math.sin(i * 0.1)).toInt().toShort() }
    val result = Settled().also { qwen.transcribe(JavaOnlyMap.of("wavPath", wav.path), it) }.await().map()
    assertEquals(listOf("uvwxyz", "en", 6), listOf(result.getString("text"), result.getString("language"), result.getInt("tokens")))
    assertEquals("NOT_FOUND", Settled().also { qwen.transcribe(JavaOnlyMap.of("wavPath", "/no.wav"), it) }.await().code)
  }

  @Test fun transcribeWithoutModelsRejects() {
    val wav = Host.writeWav16(File(files, "rec.wav"), 24000, 1, 24000) { 0 }
    // No model was written for this test, so transcription rejects even though the WAV exists.
    assertEquals("ASR_MISSING", Settled().also { qwen.transcribe(JavaOnlyMap.of("wavPath", wav.path), it) }.await().code)
  }

  @Test fun shippedFilterbankPutsAToneInItsBand() {
    val filters = WhisperMel.parseFilters(Host.app.assets.open(WhisperPipeline.FILTER_ASSET).readBytes())
    val tone = FloatArray(16000) { kotlin.math.sin(2 * Math.PI * 1000 * it / 16000).toFloat() * 0.5f }
    val mel = WhisperMel.logMel(tone, filters)
    // The mel output is laid out as 80 bands of 3,000 frames, and the band with the most energy
    // over the first 90 frames is picked. The filters are 80 rows of 201 FFT bins.
    val band = (0 until 80).maxBy { m -> (0 until 90).sumOf { t -> mel[m * 3000 + t].toDouble() } }
    // The band's own filter peaks at the tone's FFT bin: 1000 Hz / 40 Hz a bin.
    assertEquals(25.0, (0 until 201).maxBy { filters[band * 201 + it] }.toDouble(), 1.0)
  }

  @Test fun nonAsciiTextDecodesIntact() {
    val dir = TinyModels.chat(File(files, "tok"))
    val tokenizer = BpeTokenizer.load(dir)
    assertEquals("café ñ", tokenizer.decode(tokenizer.encode("café ñ")))
    val whisper = WhisperText.load(File(dir, "vocab.json").readBytes())
    // The UTF-8 byte values of "café" are fed in as ids, and the text must come back whole.
    assertEquals("café", whisper.decode("café".toByteArray().map { it.toInt() and 0xff }.toIntArray()))
  }
}
