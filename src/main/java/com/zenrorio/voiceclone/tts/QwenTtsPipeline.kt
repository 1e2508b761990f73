package com.zenrorio.voiceclone.tts

import ai.onnxruntime.NodeInfo
import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo

import android.app.ActivityManager
import android.content.Context
import android.os.Debug

import com.zenrorio.voiceclone.CrashLog

import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer
import java.util.Arrays
import java.util.Locale
import kotlin.math.exp
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Qwen TTS voice-cloning inference over eight ONNX graphs.
 *
 * The Talker's `inputs_embeds` are built in Kotlin from the embedding and encoder graphs plus
 * the reference audio, and the Talker autoregresses over a 16-group codec.
 *
 * Graphs load on the first [synthesize] call and stay open until [close] releases every session.
 */
class QwenTtsPipeline(
    private val modelsDir: File,
    private val threads: Int = 4,
    private val context: Context? = null,
    private val crashLogFile: File = File(modelsDir.parentFile, CrashLog.FILE_NAME),
) {

    data class Request(
        val text: String,
        val referenceWav: File,
        val referenceText: String,
        /** Language name known to the config, or null for no language tag. */
        val language: String? = null,
        /** Hard stop for generation, not a target length. */
        val maxNewFrames: Int = DEFAULT_MAX_FRAMES,
        val seed: Long = 0,
        val doSample: Boolean = true,
        val topK: Int = 50,
        val topP: Double = 1.0,
        val temperature: Double = 0.9,
        val repetitionPenalty: Double = 1.05,
        /** Streaming-text variant of the prompt layout; off by default. */
        val streamText: Boolean = false,
        /** Where the finished take is written as PCM WAV, or null to keep it in memory only. */
        val outputFile: File? = null,
        /** Where decoded audio is appended while the take is generated (see [PreviewWriter]),
         *  or null for no preview. */
        val previewFile: File? = null,
    )

    /**
     * Frames and samples count generated audio only, after the reference prefix is cut.
     */
    data class Result(
        val frames: Int,
        val samples: Int,
        val seconds: Float,
        /** True when generation stopped early because the caller asked to cancel. */
        val cancelled: Boolean = false,
    )

    private var tokenizer: BpeTokenizer? = null
    private var config: TtsConfig? = null

    // Created on first use.
    private val env: OrtEnvironment by lazy { OrtEnvironment.getEnvironment() }

    private var textEmbed: OrtSession? = null
    private var codecEmbed: OrtSession? = null
    private var residualEmbed: OrtSession? = null
    private var codePredictor: OrtSession? = null
    private var talkerCache: OrtSession? = null
    private var tokEncoder: OrtSession? = null
    private var tokDecoder: OrtSession? = null
    private var speakerEncoder: OrtSession? = null

    /** KV input tensor names of talker_cache.onnx, in declaration order. */
    private var pastNames: List<String> = emptyList()

    fun requiredFiles(): List<String> = listOf(
        "config.json", "vocab.json", "merges.txt", "tokenizer_config.json",
        "text_embed.onnx", "codec_embed.onnx", "residual_embed.onnx", "code_predictor.onnx",
        "talker_cache.onnx",
        "tok_encoder.onnx", "tok_decoder.onnx",
        "speaker_encoder.onnx",
    )

    fun missingFiles(): List<String> = requiredFiles().filterNot { File(modelsDir, it).exists() }

    /**
     * Check the on-device inference stack without synthesizing: loads the tokenizer and config,
     * then loads (and closes) every ONNX graph one at a time, and returns a text report.
     * Memory status is read from `ActivityManager` and `Runtime` heap numbers.
     */
    fun selfTest(onProgress: (fraction: Float, label: String) -> Unit = { _, _ -> }): String {
        breadcrumb("selfTest start pid=${android.os.Process.myPid()}")
        val started = System.currentTimeMillis()
        val report = StringBuilder()

        fun line(s: String) { report.appendLine(s) }

        line("models: ${modelsDir.absolutePath}")
        onProgress(0f, "Checking model files")
        val missing = missingFiles()
        if (missing.isNotEmpty()) {
            line("MISSING (${missing.size}/${requiredFiles().size}): ${missing.joinToString(", ")}")
            return report.toString()
        }
        line("all ${requiredFiles().size} model files present")
        line("ort: ${describeOrt()}")
        line("mem: ${describeMemory()}")

        // 1) Tokenizer + config — required before any graph can run.
        onProgress(0.05f, "Loading tokenizer")
        try {
            val tok = BpeTokenizer.load(modelsDir)
            val cfg = TtsConfig.load(modelsDir)
            // These stay set after the test, but ensureLoaded reloads both anyway.
            tokenizer = tok
            config = cfg
            line("tokenizer: ${tok.stats()}")
            line("languages: ${cfg.languages.keys.sorted().joinToString(",")}")
        } catch (e: Exception) {
            line("tokenizer load FAILED: ${e.javaClass.simpleName}: ${e.message}")
            return report.toString()
        }

        // 2) Every ONNX graph, loaded one at a time: open, describe, close.
        val graphs = listOf(
            "codec_embed.onnx" to GraphUse.CODEC_EMBED,
            "residual_embed.onnx" to GraphUse.RESIDUAL_EMBED,
            "speaker_encoder.onnx" to GraphUse.SPEAKER,
            "code_predictor.onnx" to GraphUse.CODE_PREDICTOR,
            "text_embed.onnx" to GraphUse.TEXT_EMBED,
            "tok_encoder.onnx" to GraphUse.TOK_ENCODER,
            "talker_cache.onnx" to GraphUse.TALKER,
            "tok_decoder.onnx" to GraphUse.TOK_DECODER,
        )
        graphs.forEachIndexed { i, (name, graphUse) ->
            onProgress(0.1f + 0.85f * (i + 1) / (graphs.size + 1), "Loading $name")
            val f = File(modelsDir, name)
            val mb = f.length() / (1024 * 1024)
            breadcrumb("before $name ($mb MB) rss=${describeMemory()}")
            try {
                // Self-test uses BASIC_OPT; synthesis loads with ALL_OPT.
                sessionOptions(basic = true).use { opts ->
                    env.createSession(f.absolutePath, opts).use { session ->
                        val shape = describeSession(session)
                        line("OK  $name ($mb MB) $shape")
                        if (graphUse === GraphUse.TALKER) {
                            // The first three inputs are embeds, positions and mask, as in
                            // ensureLoaded.
                            val kv = session.inputInfo.keys.toList().drop(3)
                            if (kv.size == EXPECTED_PAST_TENSORS) {
                                line("    kv tensors: ${kv.size}")
                            } else {
                                line("    UNEXPECTED kv count ${kv.size}, want $EXPECTED_PAST_TENSORS")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Keep going: one graph failing must not hide the others' results.
                line("FAIL $name ($mb MB): ${e.javaClass.simpleName}: ${e.message}")
                breadcrumb("FAILED $name: ${e.javaClass.simpleName}: ${e.message}")
                onProgress(0.1f + 0.85f * (i + 1) / (graphs.size + 1), "$name failed")
            }
            breadcrumb("after $name rss=${describeMemory()}")
            // Collect between graphs so residual heap from one does not carry over to the next.
            Runtime.getRuntime().gc()
        }

        // Only lines starting with "FAIL" are counted, so no other report line may start that way.
        val failed = report.lineSequence().count { it.startsWith("FAIL") }
        line(if (failed == 0) "all ${graphs.size} graphs loaded OK (sequential, one at a time)"
        else "$failed of ${graphs.size} graphs FAILED to load")
        line("self test took ${(System.currentTimeMillis() - started) / 1000}s")
        breadcrumb("selfTest done in ${(System.currentTimeMillis() - started) / 1000}s failed=$failed")
        return report.toString()
    }

    private enum class GraphUse { CODEC_EMBED, RESIDUAL_EMBED, SPEAKER, CODE_PREDICTOR, TEXT_EMBED, TOK_ENCODER, TALKER, TOK_DECODER }

    private fun breadcrumb(message: String) {
        CrashLog.appendTo(crashLogFile, "$message ${memSnapshot()}")
    }

    private fun cosine(a: FloatArray, b: FloatArray): Float {
        var dot = 0.0; var na = 0.0; var nb = 0.0
        // Accumulated in double over the shorter length; a zero-norm vector gives 0.
        for (i in 0 until minOf(a.size, b.size)) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        val den = sqrt(na) * sqrt(nb); return if (den > 0) (dot / den).toFloat() else 0f
    }

    private fun memSnapshot(): String {
        // -1 marks a value the platform call could not supply; sizes are in MB.
        val nativeAllocated = runCatching { Debug.getNativeHeapAllocatedSize() / 1_048_576 }.getOrDefault(-1L)
        val nativeSize = runCatching { Debug.getNativeHeapSize() / 1_048_576 }.getOrDefault(-1L)
        val runtime = Runtime.getRuntime()
        return "(nativeHeap ${nativeAllocated}MB/${nativeSize}MB javaHeap ${runtime.totalMemory() / 1_048_576}MB/${runtime.maxMemory() / 1_048_576}MB)"
    }

    /** One line per graph side: `name[dims]type` for every input or output. */
    private fun describeSession(s: OrtSession): String {
        fun sig(info: Map<String, NodeInfo>): String = info.entries.joinToString(",") { (n, i) ->
            val t = i.info as? TensorInfo
            val d = t?.shape?.joinToString("x")?.takeIf { it.isNotEmpty() } ?: "?"
            val w = when (t?.type) {
                OnnxJavaType.FLOAT16 -> "f16"
                OnnxJavaType.FLOAT -> "f32"
                OnnxJavaType.INT64 -> "i64"
                else -> t?.type?.name?.lowercase(Locale.ROOT) ?: "?"
            }
            "$n[$d]$w"
        }
        return "in[${sig(s.inputInfo)}] out[${sig(s.outputInfo)}]"
    }

    private fun describeOrt(): String = try {
        "v1.16.0"
    } catch (t: Throwable) {
        "unavailable: ${t.message}"
    }

    /** Java heap limit vs. what the system reports as still available. */
    private fun describeMemory(): String {
        val mb: (Long) -> Long = { it / (1024 * 1024) }
        val rt = Runtime.getRuntime()
        val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val info = ActivityManager.MemoryInfo()
        am?.getMemoryInfo(info)
        // Without a context the availability reads unknown and lowMemory shows the default false.
        return "java heap max ${mb(rt.maxMemory())} MB, system avail ${if (am != null) "${mb(info.availMem)} MB" else "unknown"}, lowMemory=${info.lowMemory}"
    }

    private fun sessionOptions(basic: Boolean): OrtSession.SessionOptions =
        OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(threads)
            // Parallelism comes from intra-op threads only.
            setInterOpNumThreads(1)
            setOptimizationLevel(
                if (basic) OrtSession.SessionOptions.OptLevel.BASIC_OPT
                else OrtSession.SessionOptions.OptLevel.ALL_OPT
            )
            // With the arena and memory patterns off, each run allocates its own buffers rather
            // than keeping pooled ones.
            setCPUArenaAllocator(false)
            setMemoryPatternOptimization(false)
        }

    // ---------------------------------------------------------------- lifecycle

    /** Load (once) the tokenizer, config and every graph synthesis needs. */
    @Synchronized
    private fun ensureLoaded() {
        // A non-null talkerCache is taken to mean everything is loaded: a failed load clears it.
        if (talkerCache != null) return
        val missing = missingFiles()
        require(missing.isEmpty()) { "Model files missing: ${missing.joinToString(", ")}" }
        val opts = sessionOptions(basic = false)
        try {
            tokenizer = BpeTokenizer.load(modelsDir)
            config = TtsConfig.load(modelsDir)
            textEmbed = openSession(opts, "text_embed.onnx")
            codecEmbed = openSession(opts, "codec_embed.onnx")
            residualEmbed = openSession(opts, "residual_embed.onnx")
            codePredictor = openSession(opts, "code_predictor.onnx")
            // One cache graph serves both the prompt pass (cur>1) and the autoregressive loop (cur=1);
            // its first three inputs are embeds, positions and mask, the rest are KV tensors.
            val cache = openSession(opts, "talker_cache.onnx")
            // Stored before the check, so a rejected graph is closed with the rest below.
            talkerCache = cache
            // Relies on the graph declaring the three non-KV inputs first.
            pastNames = cache.inputInfo.keys.toList().drop(3)
            require(pastNames.size == EXPECTED_PAST_TENSORS) {
                "talker_cache.onnx exposed ${pastNames.size} KV inputs, expected $EXPECTED_PAST_TENSORS"
            }
            tokEncoder = openSession(opts, "tok_encoder.onnx")
            tokDecoder = openSession(opts, "tok_decoder.onnx")
            speakerEncoder = openSession(opts, "speaker_encoder.onnx")

            // The declared input type decides the feed format (see OrtTypes); logged once per load.
            listOf(
                "talker_cache.onnx" to cache,
                "text_embed.onnx" to textEmbed!!,
                "tok_encoder.onnx" to tokEncoder!!,
            ).forEach { (label, session) ->
                breadcrumb("declared types $label: ${OrtTypes.describeInputs(session)}")
            }
        } catch (e: Throwable) {
            // A partial load is undone, so no session leaks and the next call loads again.
            close()
            throw e
        } finally {
            // The options are released once every session is created, whether or not loading
            // succeeded.
            opts.close()
        }
    }

    /** Opens one graph from [modelsDir] with the given options. */
    private fun openSession(opts: OrtSession.SessionOptions, name: String): OrtSession =
        env.createSession(File(modelsDir, name).absolutePath, opts)

    /** Release all sessions loaded so far, so a later load starts from a clean heap. */
    @Synchronized
    fun close() {
        // Snapshot before clearing so the crash trail records which session was being closed.
        val sessions = listOf(
            "text_embed" to textEmbed, "codec_embed" to codecEmbed,
            "residual_embed" to residualEmbed, "code_predictor" to codePredictor,
            "talker_cache" to talkerCache,
            "tok_encoder" to tokEncoder,
            "tok_decoder" to tokDecoder, "speaker_encoder" to speakerEncoder,
        ).mapNotNull { (label, session) -> session?.let { label to it } }
        breadcrumb("pipeline close start sessions=${sessions.size}")
        // Fields are cleared before any close runs, so a throwing close cannot leave a stale
        // session in use, and the next synthesize reloads.
        textEmbed = null; codecEmbed = null; residualEmbed = null; codePredictor = null
        talkerCache = null; tokEncoder = null; tokDecoder = null; speakerEncoder = null
        pastNames = emptyList()
        tokenizer = null; config = null
        for ((label, session) in sessions) {
            breadcrumb("closing session $label")
            try {
                session.close()
                breadcrumb("closed session $label")
            } catch (e: Exception) {
                breadcrumb("session close failed $label: ${e.message}")
            }
        }
        breadcrumb("pipeline close done")
    }

    // ---------------------------------------------------------------- synthesis

    /**
     * @param onProgress called with (fraction 0..1, label) as each pipeline stage advances.
     * @param isCancelled polled between frames; when it returns true, generation stops early and
     *   whatever frames exist so far are decoded into a partial [Result].
     */
    fun synthesize(
        req: Request,
        onProgress: (fraction: Float, label: String) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): Result {
        ensureLoaded()
        val tok = tokenizer!!
        val cfg = config!!
        val hidden = cfg.hiddenSize
        val rnd = Random(req.seed)

        onProgress(0.02f, "Reading reference recording")
        val refPcm = Wav.readMonoFloat24k(req.referenceWav)
        require(refPcm.isNotEmpty()) { "Reference recording is empty" }
        val refSeconds = refPcm.size / SAMPLE_RATE.toFloat()
        require(refSeconds >= MIN_REF_SECONDS) {
            "Reference recording is too short (%.1fs, need %.1fs)".format(refSeconds, MIN_REF_SECONDS)
        }
        require(req.referenceText.isNotBlank()) { "A transcript of the reference recording is required" }

        // --- 1. reference audio -> codec ids + speaker embedding.
        onProgress(0.06f, "Encoding reference audio")
        val refCode = encodeChunked(refPcm)
        val spk = runFloat(speakerEncoder!!, feed("audio", refPcm, longArrayOf(1, refPcm.size.toLong())))

        // --- 2. text -> token ids.
        // Tokenize separately and strip the fixed chat-template tokens at both ends.
        onProgress(0.1f, "Tokenizing text")
        breadcrumb("synth targetLen=${req.text.length} refLen=${req.referenceText.length}")
        val target = tok.encode(ROLE_PREFIX + req.text + "<|im_end|>\n<|im_start|>assistant\n")
        // Three leading and five trailing ids are the template's; the require rejects text that
        // encodes to nothing between them.
        val textId = target.copyOfRange(3, target.size - 5)
        require(textId.isNotEmpty()) { "Text is too short to synthesize" }
        val refIds = tok.encodeAssistantTurn(req.referenceText)
        // The reference turn drops three leading and two trailing ids.
        val refId = refIds.copyOfRange(3, refIds.size - 2)
        breadcrumb("tok textId=${textId.size} refId=${refId.size}")

        // --- 3. assemble the inputs_embeds prompt ---
        onProgress(0.14f, "Assembling prompt")
        // One call embeds all three special ids and splitRows cuts the result back into rows.
        val textSpecial = splitRows(embedText(intArrayOf(cfg.ttsBos, cfg.ttsEos, cfg.ttsPad)), hidden)
        val ttsBos = textSpecial[0]; val ttsEos = textSpecial[1]; val ttsPad = textSpecial[2]

        val langId = cfg.languageId(req.language)
        // A known language adds its id, making four codec head rows instead of three.
        val codecHead = if (langId == null) {
            intArrayOf(cfg.codecNothink, cfg.codecThinkBos, cfg.codecThinkEos)
        } else {
            intArrayOf(cfg.codecThink, cfg.codecThinkBos, langId, cfg.codecThinkEos)
        }
        // The speaker embedding joins as a single row, so speaker_encoder must return exactly
        // hidden floats.
        val prefix = splitRows(embedCodec(codecHead), hidden) + spk +
            splitRows(embedCodec(intArrayOf(cfg.codecPad, cfg.codecBos)), hidden)

        val role = splitRows(embedText(tok.encode(ROLE_PREFIX)), hidden)
        // Text rows are overlaid on all prefix rows but the last. With no language the prefix has
        // 3 head, 1 speaker, pad and bos rows, 6 in all. Five are kept and summed with 4 tts_pad
        // rows plus tts_bos. The dropped codec_bos row opens refCodecEmb instead.
        val head = role + addRows(List(prefix.size - 2) { ttsPad } + ttsBos, prefix.dropLast(1))

        val refText = splitRows(embedText(refId + textId), hidden) + ttsEos
        // codec_bos followed by one summed row per reference frame.
        val refCodecEmb = splitRows(embedCodec(intArrayOf(cfg.codecBos)), hidden) + splitRows(residualEmbed(refCode), hidden)

        val trailingText: List<FloatArray>
        val fused: List<FloatArray>
        if (req.streamText) {
            // Streaming-text variant: text rows are laid over the codec rows, and whatever text is
            // left over trails one row per generated frame.
            if (refText.size > refCodecEmb.size) {
                fused = addRows(refText.take(refCodecEmb.size), refCodecEmb)
                trailingText = refText.drop(refCodecEmb.size)
            } else {
                // Shorter text is padded with tts_pad up to the codec row count and nothing
                // trails.
                fused = addRows(refText + List(refCodecEmb.size - refText.size) { ttsPad }, refCodecEmb)
                trailingText = emptyList()
            }
        } else {
            // Every text row sits over codec_pad, then every codec row over tts_pad, so the prompt
            // gains refText.size + refCodecEmb.size rows. Generation then adds tts_pad at every
            // step.
            fused = addRows(refText, splitRows(embedCodec(IntArray(refText.size) { cfg.codecPad }), hidden)) +
                addRows(refCodecEmb, List(refCodecEmb.size) { ttsPad })
            trailingText = listOf(ttsPad)
        }
        val talkerIn = concat(head + fused)   // [T0, hidden]

        // Expected frame count for the requested text, used for progress reporting.
        val refTextLen = refId.size + 1               // +1 for the tts_eos row
        // Used only for progress text and fractions; maxNewFrames stays the hard stop.
        val expected = FrameEstimate.frames(textId.size, refCode.size / CODEC_GROUPS, refTextLen, req.maxNewFrames)
        breadcrumb(
            "frames tokens=${textId.size} refTokens=$refTextLen " +
                "refFrames=${refCode.size / CODEC_GROUPS} expected=$expected cap=${req.maxNewFrames}"
        )

        // --- 4. autoregressive Talker loop (16-group codec; 15 via the code predictor). ---
        onProgress(0.18f, "Generating audio")
        // Decode progressively: each complete chunk is vocoded as soon as its frames exist. The
        // reference codes give the first chunks their decoder context.
        val streamer = ProgressiveDecoder(refCode)
        val semanticCodes: IntArray
        val cancelled: Boolean
        // Decoded audio is appended to the preview file while generation runs.
        val preview = req.previewFile?.let { PreviewWriter(it) }
        // On any failure the preview file is closed before the error propagates. On success it
        // stays open until finish has drained it.
        try {
            val result = arLoop(
                talkerIn, trailingText, ttsPad, cfg, req, rnd,
                expectedFrames = expected,
                onProgress = { frac, label -> onProgress(0.18f + frac * 0.72f, label) },
                onFrame = { frame ->
                    streamer.push(frame)
                    streamer.drain { waveform -> preview?.append(waveform) }
                },
                isCancelled = isCancelled,
            )
            semanticCodes = result.first
            cancelled = result.second
            breadcrumb("arLoop done frames=${semanticCodes.size / CODEC_GROUPS} expected=$expected cancelled=$cancelled")
        } catch (t: Throwable) {
            // Close the preview file before rethrowing.
            preview?.close()
            throw t
        }

        onProgress(0.92f, "Decoding waveform")
        // Rounds down to whole frames of 16 ids.
        val trimmedSemanticCodes = semanticCodes.copyOfRange(0, semanticCodes.size / CODEC_GROUPS * CODEC_GROUPS)
        // Decode the remaining chunks, then cut the reference prefix in proportion to its share of
        // the decoded frames; the preview is closed over whatever was produced.
        val full = try {
            streamer.finish { waveform -> preview?.append(waveform) }
        } finally {
            preview?.close()
        }
        val refFrames = refCode.size / CODEC_GROUPS
        // The reference prefix is cut by its share of frames; the Long multiply keeps full.size *
        // refFrames from overflowing Int. For 480000 samples with 36 reference and 84 generated
        // frames, 480000*36/120 = 144000 samples are dropped. maxOf avoids a zero divisor when
        // there are no frames.
        val refSampleLen = full.size.toLong() * refFrames / maxOf(refFrames + trimmedSemanticCodes.size / CODEC_GROUPS, 1)
        val outPcm = Wav.normalize(full.copyOfRange(refSampleLen.toInt().coerceIn(0, full.size), full.size))

        // Diagnostic only: this does not select, reject, or change generated audio.
        runCatching {
            val s = runFloat(speakerEncoder!!, feed("audio", outPcm, longArrayOf(1, outPcm.size.toLong())))
            breadcrumb("speaker sim=%.3f refSeconds=%.1f refFrames=%d outFrames=%d".format(cosine(spk, s), refSeconds, refCode.size / CODEC_GROUPS, semanticCodes.size / CODEC_GROUPS))
        }

        onProgress(0.99f, "Saving audio")
        req.outputFile?.let { path ->
            breadcrumb("before output WAV write samples=${outPcm.size} path=${path.name}")
            Wav.writePcm16(path, outPcm)
            breadcrumb("after output WAV write bytes=${path.length()}")
        }

        breadcrumb("pipeline synthesis return frames=${trimmedSemanticCodes.size / CODEC_GROUPS} samples=${outPcm.size}")
        return Result(
            frames = trimmedSemanticCodes.size / CODEC_GROUPS,
            samples = outPcm.size,
            seconds = outPcm.size.toFloat() / SAMPLE_RATE,
            cancelled = cancelled,
        )
    }

    private fun feed(name: String, data: FloatArray, shape: LongArray) = Feed(name, data, shape)

    private fun feed(name: String, data: IntArray, shape: LongArray) = Feed(name, data, shape)

    private fun feed(name: String, data: LongArray, shape: LongArray) = Feed(name, data, shape)

    private fun embedText(ids: IntArray): FloatArray =
        runFloat(textEmbed!!, feed("text_ids", ids, longArrayOf(1, ids.size.toLong())))

    private fun embedCodec(ids: IntArray): FloatArray =
        runFloat(codecEmbed!!, feed("codec_ids", ids, longArrayOf(1, ids.size.toLong())))

    /** Summed embedding of all codec groups per frame, run in blocks of [RESIDUAL_BLOCK_FRAMES]. */
    private fun residualEmbed(codes: IntArray): FloatArray {
        val hidden = config!!.hiddenSize
        // A partial frame is rejected rather than mis-aligning every later frame.
        require(codes.size % CODEC_GROUPS == 0) {
            "residual_embed needs a whole number of frames, got ${codes.size} ids (${codes.size % CODEC_GROUPS} left over)"
        }
        val frames = codes.size / CODEC_GROUPS
        val out = FloatArray(frames * hidden)
        var f0 = 0
        while (f0 < frames) {
            // For 150 frames the blocks are 64, 64 and 22.
            val n = minOf(RESIDUAL_BLOCK_FRAMES, frames - f0)
            val block = codes.copyOfRange(f0 * CODEC_GROUPS, (f0 + n) * CODEC_GROUPS)
            val res = runFloat(residualEmbed!!, feed("codec_ids", block, longArrayOf(n.toLong(), CODEC_GROUPS.toLong())))
            // Each frame must come back as exactly hidden floats so the copy offsets line up.
            require(res.size == n * hidden) {
                "residual_embed returned ${res.size} floats for $n frames, want ${n * hidden}"
            }
            System.arraycopy(res, 0, out, f0 * hidden, res.size)
            f0 += n
        }
        return out
    }

    /** Encodes the audio in one-second windows; the last window is zero-padded. */
    private fun encodeChunked(pcm: FloatArray): IntArray {
        val win = SAMPLE_RATE
        // Capacity is sized for 12 frames of 16 ids per second; the list grows if the encoder
        // returns more.
        val out = ArrayList<Int>(pcm.size / win * CODEC_FRAMES_PER_SEC * CODEC_GROUPS + CODEC_GROUPS)
        val chunk = FloatArray(win)
        var s = 0
        // A do-while always encodes at least one window. For 3.5 s of audio, windows start at 0,
        // 24000, 48000 and 72000, and the last has 12000 real samples followed by zeros.
        do {
            val n = minOf(win, pcm.size - s)
            Arrays.fill(chunk, 0f)
            System.arraycopy(pcm, s, chunk, 0, n)
            val codes = runLong(tokEncoder!!, feed("audio", chunk, longArrayOf(1, 1, win.toLong())))
            for (v in codes) out.add(v.toInt())
            s += win
        } while (s < pcm.size)
        return out.toIntArray()
    }

    /** Decodes one fixed-width window (context + chunk) and returns the chunk's samples only. */
    private fun decodeChunk(codes: IntArray, chunk: DecodeSchedule.Chunk): FloatArray {
        val buf = LongArray(DEC_FRAME_CHUNK * CODEC_GROUPS)
        val have = chunk.count + chunk.context
        for (i in 0 until DEC_FRAME_CHUNK) {
            // Short windows repeat their last frame to fill the decoder's fixed width.
            val frame = chunk.start - chunk.context + minOf(i, have - 1)
            for (g in 0 until CODEC_GROUPS) {
                buf[i * CODEC_GROUPS + g] = codes[frame * CODEC_GROUPS + g].toLong()
            }
        }
        val w = runFloat(tokDecoder!!, feed("audio_codes", buf, longArrayOf(1, DEC_FRAME_CHUNK.toLong(), CODEC_GROUPS.toLong())))
        // Samples per frame are inferred from the decoder output over its fixed 25-frame width.
        val perFrame = w.size / DEC_FRAME_CHUNK
        // Context samples are skipped and the end is clipped to the decoder output, so only the
        // chunk's own frames come back.
        val from = chunk.context * perFrame
        val to = chunk.count * perFrame + from
        return w.copyOfRange(from, minOf(to, w.size))
    }

    private fun arLoop(
        talkerIn: FloatArray,
        trailing: List<FloatArray>,
        padE: FloatArray,
        cfg: TtsConfig,
        req: Request,
        rnd: Random,
        expectedFrames: Int,
        onProgress: (Float, String) -> Unit,
        onFrame: (IntArray) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): Pair<IntArray, Boolean> {
        val h = cfg.hiddenSize
        val t0 = talkerIn.size / h
        var out = runTalker(talkerIn, t0, 0, List(pastNames.size) { EMPTY_KV })
        var past = out.present
        var total = t0
        val codes = ArrayList<Int>(req.maxNewFrames * CODEC_GROUPS)
        val seenFirst = HashSet<Int>()
        // For example, with vocabSize 3072, ids 2048..3071 are masked.
        val suppressFrom = cfg.vocabSize - CODEBOOK_RESERVED
        var cancelled = false
        for (step in 0 until req.maxNewFrames) {
            if (isCancelled()) {
                cancelled = true
                break
            }
            val v = cfg.vocabSize
            // Logits cover every input position; only the last vocabSize values predict the next
            // frame.
            val first = FloatArray(v) { out.logits[out.logits.size - v + it] }
            // Reserved ids at the top of the vocabulary are never sampled, except end-of-speech,
            // which is itself blocked for the first two frames.
            for (i in suppressFrom until v) {
                if (i != cfg.codecEos) first[i] = NEG_INF
            }
            if (step < 2) first[cfg.codecEos] = NEG_INF
            // The penalty applies after masking; -inf stays -inf whether multiplied or divided.
            applyRepetitionPenalty(first, seenFirst, req.repetitionPenalty.toFloat())
            val code0 = sample(first, req, rnd)
            // End-of-speech ends the loop before it is recorded, so codes never contain it and
            // hold whole frames only.
            if (code0 == cfg.codecEos) break
            seenFirst.add(code0)

            val frame = IntArray(CODEC_GROUPS)
            frame[0] = code0
            // Only the last position's hidden row conditions the code predictor. After the prompt
            // pass that is row T0-1.
            val stepHidden = out.hidden.copyOfRange(out.hidden.size - h, out.hidden.size)
            for (j in 1 until CODEC_GROUPS) {
                val gl = runFloat(
                    codePredictor!!,
                    feed("talker_hidden", stepHidden, longArrayOf(1, h.toLong())),
                    feed("codec_ids", frame, longArrayOf(1, CODEC_GROUPS.toLong())),
                )
                // The code predictor returns 15 blocks of 2048 logits, and group j reads block
                // j-1. The frame still holds 0 for groups not yet sampled and is passed whole on
                // each of the 15 calls.
                val off = (j - 1) * CODE_PREDICTOR_VOCAB
                frame[j] = sample(FloatArray(CODE_PREDICTOR_VOCAB) { gl[off + it] }, req, rnd)
            }
            for (c in frame) codes.add(c)
            onFrame(frame)

            val res = residualEmbed(frame)
            // Leftover streaming text rows are consumed one per step; after they run out every
            // step adds tts_pad.
            val tr = if (step < trailing.size) trailing[step] else padE
            // The next Talker input is one row: the frame's summed group embedding plus that
            // step's text row.
            out = runTalker(FloatArray(h) { res[it] + tr[it] }, 1, total, past)
            past = out.present
            // total is the cache length after this step and becomes pastLen for the next call.
            total++

            if (step % PROGRESS_EVERY == 0) {
                val done = step + 1
                val of = maxOf(expectedFrames, done)
                // The denominator is never below the frames done, and the fraction is capped at
                // 0.99, so the loop never reports completion.
                onProgress((done.toFloat() / of).coerceIn(0f, 0.99f), "Generating audio - frame $done of ~$of")
            }
        }
        return Pair(codes.toIntArray(), cancelled)
    }

    private fun runTalker(inputs: FloatArray, cur: Int, pastLen: Int, past: List<FloatArray>): TalkerOut {
        val h = config!!.hiddenSize
        val total = pastLen + cur
        // The same positions repeated for each of the three position axes.
        val pos = LongArray(cur * 3) { if (cur == 1) pastLen.toLong() else (it % cur + pastLen).toLong() }
        val tensors = LinkedHashMap<String, OnnxTensor>(past.size + 3)
        try {
            val sess = talkerCache!!
            tensors["inputs_embeds"] = tensorFloatAs(sess, "inputs_embeds", inputs, longArrayOf(1, cur.toLong(), h.toLong()))
            tensors["position_ids"] = tensorLong(pos, longArrayOf(3, 1, cur.toLong()))
            // The mask covers cached and new positions alike, so its length is pastLen + cur and
            // it is all ones.
            tensors["attention_mask"] = tensorLong(LongArray(total) { 1L }, longArrayOf(1, total.toLong()))
            for (i in past.indices) {
                val kv = past[i]
                tensors[pastNames[i]] = tensorFloatAs(
                    sess, pastNames[i], kv,
                    longArrayOf(1, KV_HEADS.toLong(), (kv.size / (KV_HEADS * KV_HEAD_DIM)).toLong(), KV_HEAD_DIM.toLong()),
                )
            }
            val res = sess.run(tensors)
            try {
                // Outputs: logits, hidden state, then one present tensor per KV input.
                val present = ArrayList<FloatArray>(pastNames.size)
                // Outputs are read by position, not by name. Index 0 is the logits, index 1 the
                // hidden state, and index 2+i the present tensor fed back as pastNames[i], so the
                // graph's KV output order must match its KV input order.
                for (i in pastNames.indices) present.add(flatFloat(res[i + 2].value))
                return TalkerOut(flatFloat(res[0].value), flatFloat(res[1].value), present)
            } finally {
                res.close()
            }
        } finally {
            closeAll(tensors)
        }
    }

    /** Temperature / top-k / top-p sampling, or argmax when sampling is off. */
    private fun sample(logits: FloatArray, req: Request, rnd: Random): Int {
        // Ties keep the lowest index.
        if (!req.doSample || req.temperature <= 0.0) {
            var best = 0
            for (i in 1 until logits.size) {
                if (logits[i] > logits[best]) best = i
            }
            return best
        }
        val n = logits.size
        val p = DoubleArray(n) { logits[it] / req.temperature }
        // Top-k runs only when 1 <= topK < n. kth is the k-th largest scaled logit, so ties with
        // it survive and more than k ids can remain. For n=5 and topK=2, kth = sorted[3].
        if (req.topK in 1 until n) {
            val sorted = p.clone()
            sorted.sort()
            val kth = sorted[n - req.topK]
            for (i in 0 until n) {
                if (p[i] < kth) p[i] = NEG_INF_D
            }
        }
        var max = NEG_INF_D
        for (v in p) if (v > max) max = v
        var sum = 0.0
        for (i in 0 until n) {
            // Subtracting the max keeps exp from overflowing, and masked ids get exactly zero
            // weight.
            val e = if (p[i] == NEG_INF_D) 0.0 else exp(p[i] - max)
            p[i] = e
            sum += e
        }
        // Everything masked makes the max -inf and the sum 0; id 0 is returned then.
        if (sum <= 0.0) return 0
        for (i in 0 until n) p[i] /= sum
        // The shortest prefix of ids by falling probability whose mass reaches topP is kept and
        // renormalised; at least one id always stays. For 0.5, 0.3, 0.2 and topP 0.7, two ids stay
        // at 0.625 and 0.375.
        if (req.topP < 1.0) {
            val order = (0 until n).sortedByDescending { p[it] }
            var cum = 0.0
            var cut = 0
            while (cut < n) {
                cum += p[order[cut]]
                cut++
                if (cum >= req.topP) break
            }
            val filtered = DoubleArray(n)
            var mass = 0.0
            for (i in order.take(cut)) {
                filtered[i] = p[i]
                mass += p[i]
            }
            for (i in 0 until n) p[i] = filtered[i] / mass
        }
        // Inverse-CDF draw from rnd, so a fixed seed repeats the take.
        var r = rnd.nextDouble()
        for (i in 0 until n) {
            r -= p[i]
            if (r <= 0.0) return i
        }
        // Reached only when rounding leaves r slightly above zero after the last id.
        return n - 1
    }

    /**
     * Both branches lower the logit for penalty > 1: 2.1 becomes 2.0 and -2.1 becomes -2.205 at
     * 1.05. Ids outside the logits range are ignored.
     */
    private fun applyRepetitionPenalty(logits: FloatArray, seen: Set<Int>, penalty: Float) {
        if (penalty == 1f || seen.isEmpty()) return
        for (idx in seen) {
            if (idx >= 0 && idx < logits.size) {
                val s = logits[idx]
                logits[idx] = if (s < 0f) s * penalty else s / penalty
            }
        }
    }

    private fun tensorFloat(data: FloatArray, shape: LongArray): OnnxTensor =
        OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape)

    private fun tensorLong(data: LongArray, shape: LongArray): OnnxTensor =
        OnnxTensor.createTensor(env, LongBuffer.wrap(data), shape)

    /** A float tensor in the type the graph declares for [name] (FP16 or FP32). */
    private fun tensorFloatAs(sess: OrtSession, name: String, data: FloatArray, shape: LongArray): OnnxTensor =
        if (OrtTypes.declaredType(sess, name) == OnnxJavaType.FLOAT16) {
            // FP16 inputs get the floats converted to half bits.
            OnnxTensor.createTensor(env, ShortBuffer.wrap(Half.toHalfArray(data)), shape, OnnxJavaType.FLOAT16)
        } else {
            tensorFloat(data, shape)
        }

    private fun runFloat(sess: OrtSession, vararg feeds: Feed): FloatArray {
        val tensors = buildTensors(sess, feeds)
        try {
            val res = sess.run(tensors)
            try {
                // Only the first output is read.
                return flatFloat(res[0].value)
            } finally {
                res.close()
            }
        } finally {
            // Input tensors are closed even when run throws.
            closeAll(tensors)
        }
    }

    private fun runLong(sess: OrtSession, vararg feeds: Feed): LongArray {
        val tensors = buildTensors(sess, feeds)
        try {
            val res = sess.run(tensors)
            try {
                return flatLong(res[0].value)
            } finally {
                res.close()
            }
        } finally {
            closeAll(tensors)
        }
    }

    private fun buildTensors(sess: OrtSession, feeds: Array<out Feed>): Map<String, OnnxTensor> {
        val out = LinkedHashMap<String, OnnxTensor>(feeds.size)
        for (f in feeds) {
            out[f.name] = when (val v = f.value) {
                is FloatArray -> tensorFloatAs(sess, f.name, v, f.shape)
                is LongArray -> tensorLong(v, f.shape)
                is IntArray -> tensorLong(LongArray(v.size) { v[it].toLong() }, f.shape)
                else -> throw IllegalArgumentException("unsupported feed ${v.javaClass.simpleName}")
            }
        }
        return out
    }

    private fun closeAll(t: Map<String, OnnxTensor>) {
        for (x in t.values) {
            try {
                x.close()
            } catch (e: Exception) {
                // Best effort: keep closing the rest.
            }
        }
    }

    private class Feed(val name: String, val value: Any, val shape: LongArray)

    private class TalkerOut(val logits: FloatArray, val hidden: FloatArray, val present: List<FloatArray>)

    // ------------------------------------------------- progressive decoding

    /**
     * Vocodes the generated codes chunk by chunk: fixed-width windows of [DEC_FRAME_CHUNK] frames,
     * each preceded by up to [DEC_CONTEXT_FRAMES] context frames. Samples past the reference
     * prefix are handed to the sink as they decode; [finish] returns the whole waveform,
     * reference prefix included, for the caller to cut.
     */
    private inner class ProgressiveDecoder(refCode: IntArray) {
        private val refFrames = refCode.size / CODEC_GROUPS
        private val codes = ArrayList<Int>(refCode.size + 1024).apply {
            refCode.forEach { add(it) }
        }
        private val pieces = ArrayList<FloatArray>()
        private var emitted = 0          // samples decoded so far
        private var cursor = 0           // next frame not yet decoded
        private var refSamples = 0       // decoded length of the reference prefix
        private var perFrame = 0

        /** Append one generated frame's codes (group 0 first). */
        fun push(frame: IntArray) = frame.forEach { codes.add(it) }

        /** Decode and emit every complete chunk now available. */
        fun drain(sink: (FloatArray) -> Unit) {
            val total = codes.size / CODEC_GROUPS
            while (true) {
                val span = DecodeSchedule.complete(cursor, total, DEC_FRAME_CHUNK, DEC_CONTEXT_FRAMES)
                    ?: break
                emit(span, sink)
            }
            // Before the first full chunk exists, decode the partial tail once at least five
            // frames are there, so the first sound does not wait for a whole chunk.
            if (cursor == 0 && total in 5 until DEC_FRAME_CHUNK) {
                DecodeSchedule.tail(cursor, total, DEC_FRAME_CHUNK, DEC_CONTEXT_FRAMES)?.let { emit(it, sink) }
            }
        }

        /** Emit the remaining chunks and return every decoded sample so far (the
         *  reference prefix included). */
        fun finish(sink: (FloatArray) -> Unit): FloatArray {
            val total = codes.size / CODEC_GROUPS
            for (span in DecodeSchedule.chunks(total, DEC_FRAME_CHUNK, DEC_CONTEXT_FRAMES)) {
                if (span.start < cursor) continue
                emit(span, sink)
            }
            return concat(pieces)
        }

        private fun emit(span: DecodeSchedule.Chunk, sink: (FloatArray) -> Unit) {
            // The decoder sees reference and generated frames as one sequence; the whole list is
            // copied on each call.
            val pcm = decodeChunk(codes.toIntArray(), span)
            // Samples per frame are fixed by the first decoded piece, and the reference length in
            // samples follows from it.
            if (perFrame == 0) {
                perFrame = pcm.size / span.count
                refSamples = refFrames * perFrame
            }
            pieces += pcm
            val pieceStart = emitted
            emitted += pcm.size
            // Only samples beyond the decoded reference length reach the sink. A piece entirely
            // inside the prefix emits nothing, and one straddling it emits from the boundary on.
            val from = maxOf(pieceStart, refSamples)
            if (emitted > from) sink(pcm.copyOfRange(from - pieceStart, pcm.size))
            // cursor moves past every emitted span, so finish skips spans already emitted.
            cursor = span.start + span.count
        }
    }

    companion object {
        /**
         * Nested arrays are flattened row-major, and a ShortArray is read as FP16 bits.
         */
        private fun flatFloat(v: Any?): FloatArray = when (v) {
            is FloatArray -> v
            is ShortArray -> Half.fromHalfArray(v)
            is Array<*> -> ArrayList<Float>().apply { v.forEach { addAll(flatFloat(it).toList()) } }.toFloatArray()
            is DoubleArray -> FloatArray(v.size) { v[it].toFloat() }
            is Float -> floatArrayOf(v)
            is Double -> floatArrayOf(v.toFloat())
            else -> error("unexpected float type ${v?.javaClass}")
        }

        private fun flatLong(v: Any?): LongArray = when (v) {
            is LongArray -> v
            is Array<*> -> ArrayList<Long>().apply { v.forEach { addAll(flatLong(it).toList()) } }.toLongArray()
            is IntArray -> LongArray(v.size) { v[it].toLong() }
            is Long -> longArrayOf(v)
            is Int -> longArrayOf(v.toLong())
            else -> error("unexpected long type ${v?.javaClass}")
        }

        private fun splitRows(flat: FloatArray, h: Int): List<FloatArray> {
            // For example, 3*hidden floats become 3 rows of hidden.
            require(h > 0 && flat.size % h == 0) { "cannot split ${flat.size} floats into rows of $h" }
            return (0 until flat.size / h).map { flat.copyOfRange(it * h, (it + 1) * h) }
        }

        private fun addRows(a: List<FloatArray>, b: List<FloatArray>): List<FloatArray> {
            // Row lengths follow a; every b row must be at least that long.
            require(a.size == b.size) { "row count mismatch: ${a.size} vs ${b.size}" }
            return a.mapIndexed { i, row -> FloatArray(row.size) { k -> row[k] + b[i][k] } }
        }

        private fun concat(parts: List<FloatArray>): FloatArray {
            val out = FloatArray(parts.sumOf { it.size })
            var o = 0
            for (p in parts) { System.arraycopy(p, 0, out, o, p.size); o += p.size }
            return out
        }

        const val SAMPLE_RATE = 24_000
        const val MIN_REF_SECONDS = 3.0f

        /**
         * Used only for the encoder's capacity estimate.
         */
        const val CODEC_FRAMES_PER_SEC = 12
        /** Hard stop for generation, not a target length. */
        const val DEFAULT_MAX_FRAMES = 400
        /** Frames per decoder call. */
        const val DEC_FRAME_CHUNK = 25
        /** Context frames decoded ahead of each chunk and then dropped. */
        const val DEC_CONTEXT_FRAMES = 8
        /** Codec ids per frame. */
        const val CODEC_GROUPS = 16
        /** Logits per codec group returned by the code predictor. */
        const val CODE_PREDICTOR_VOCAB = 2048
        /** Ids at the top of the talker vocabulary that are never sampled (except end-of-speech). */
        const val CODEBOOK_RESERVED = 1024
        const val PROGRESS_EVERY = 5
        /** Frames per residual_embed call. */
        const val RESIDUAL_BLOCK_FRAMES = 64

        const val ROLE_PREFIX = "<|im_start|>assistant\n"

        /** KV tensors of talker_cache.onnx, each shaped [1, KV_HEADS, frames, KV_HEAD_DIM]. */
        const val EXPECTED_PAST_TENSORS = 56
        /**
         * Together with KV_HEAD_DIM this fixes the per-frame size used to infer each cache's
         * frames axis.
         */
        private const val KV_HEADS = 8
        private const val KV_HEAD_DIM = 128

        /**
         * Zero length gives every KV input a frames axis of 0 on the prompt pass.
         */
        private val EMPTY_KV = FloatArray(0)
        private const val NEG_INF = Float.NEGATIVE_INFINITY
        private const val NEG_INF_D = Double.NEGATIVE_INFINITY
    }
}
