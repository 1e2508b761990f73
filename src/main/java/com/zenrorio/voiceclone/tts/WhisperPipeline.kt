package com.zenrorio.voiceclone.tts

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer

/**
 * Speech-to-text with a Whisper encoder and a merged KV-cache decoder, run through ONNX Runtime.
 * Sessions are created for each call and closed afterwards; the mel filters and the vocabulary
 * are cached until [close].
 */
class WhisperPipeline(
    private val modelsDir: File,
    private val context: Context,
    private val threads: Int = 4,
) {
    companion object {
        const val VOCAB_JSON = "vocab.json"
        const val ENCODER = "encoder_model_int8.onnx"
        const val DECODER = "decoder_model_merged_int8.onnx"
        const val FILTER_ASSET = "whisper_mel_filters.json"

        /** Everything a downloaded Whisper model must contain to transcribe. */
        val REQUIRED_FILES = listOf(VOCAB_JSON, ENCODER, DECODER)

        // Whisper language special-token ids: <|<lang>|> = 50259 + index.
        private val LANG_TO_ID = mapOf(
            "en" to 50259, "zh" to 50260, "de" to 50261, "es" to 50262, "ru" to 50263, "ko" to 50264,
            "fr" to 50265, "ja" to 50266, "pt" to 50267, "tr" to 50268, "pl" to 50269, "ca" to 50270,
            "nl" to 50271, "ar" to 50272, "sv" to 50273, "it" to 50274, "id" to 50275, "hi" to 50276,
            "fi" to 50277, "vi" to 50278, "he" to 50279, "uk" to 50280, "el" to 50281, "ms" to 50282,
            "cs" to 50283, "ro" to 50284, "da" to 50285, "hu" to 50286, "ta" to 50287, "no" to 50288,
            "th" to 50289, "ur" to 50290, "hr" to 50291, "bg" to 50292, "lt" to 50293, "la" to 50294,
            "mi" to 50295, "ml" to 50296, "cy" to 50297, "sk" to 50298, "te" to 50299, "fa" to 50300,
            "lv" to 50301, "bn" to 50302, "sr" to 50303, "az" to 50304, "sl" to 50305, "kn" to 50306,
            "et" to 50307, "mk" to 50308, "br" to 50309, "eu" to 50310, "is" to 50311, "hy" to 50312,
            "ne" to 50313, "mn" to 50314, "bs" to 50315, "kk" to 50316, "sq" to 50317, "sw" to 50318,
            "gl" to 50319, "mr" to 50320, "pa" to 50321, "si" to 50322, "km" to 50323, "sn" to 50324,
            "yo" to 50325, "so" to 50326, "af" to 50327, "oc" to 50328, "ka" to 50329, "be" to 50330,
            "tg" to 50331, "sd" to 50332, "gu" to 50333, "am" to 50334, "yi" to 50335, "lo" to 50336,
            "uz" to 50337, "fo" to 50338, "ht" to 50339, "ps" to 50340, "tk" to 50341, "nn" to 50342,
            "mt" to 50343, "sa" to 50344, "lb" to 50345, "my" to 50346, "bo" to 50347, "tl" to 50348,
            "mg" to 50349, "as" to 50350, "tt" to 50351, "haw" to 50352, "ln" to 50353, "ha" to 50354,
            "ba" to 50355, "jw" to 50356, "su" to 50357,
        )

        /** Default cap on generated tokens. */
        const val DEFAULT_MAX_TOKENS = 180

        /** Generated-token n-grams this long never repeat. */
        const val NO_REPEAT_NGRAM = 4

        /**
         * Past and hidden-state tensors are shaped from these values, so they must match the
         * model's dimensions.
         */
        const val ENC_DIM = 384
        const val KV_HEADS = 6
        const val KV_DIM = 64
        const val PAST_PREFIX = "past_key_values."

        /** Number of `past_key_values.*` inputs the decoder must expose. */
        const val EXPECTED_KV = 16

        /** ISO 639-1 language code -> its Whisper special-token id (`<|en|>` = 50259, …). */
        fun languages(): Map<String, Int> = LANG_TO_ID

        /** Inverse of [languages] — a token id's ISO 639-1 code, or null for an unknown id. */
        fun langNameFor(id: Int): String? = LANG_TO_ID.entries.firstOrNull { it.value == id }?.key
    }

    /** One transcription. [language] is null when the detected token id maps to no known language. */
    data class Result(
        val text: String,
        val language: String?,
        val tokens: Int,
        val seconds: Float,
    )

    /**
     * language is null when the detected id has no entry in LANG_TO_ID.
     */
    private data class DecodeOut(val ids: IntArray, val language: String?)

    /** Tiny growable int array — avoids boxing token ids in the decode loop. */
    private class IntArrayList(capacity: Int) {
        /**
         * maxOf keeps the initial size at 8 or more, which also covers a zero or negative
         * maxTokens.
         */
        private var data = IntArray(maxOf(8, capacity))
        var size = 0
            private set

        fun add(v: Int) {
            // Capacity doubles when full, so repeated adds stay amortised O(1).
            if (size == data.size) data = data.copyOf(data.size * 2)
            data[size++] = v
        }

        operator fun get(i: Int): Int = data[i]

        fun toIntArray(): IntArray = data.copyOf(size)
    }

    private val env by lazy { OrtEnvironment.getEnvironment() }

    private var filters: FloatArray? = null
    private var vocab: WhisperText? = null

    /** The files still missing — empty when the models dir is ready to transcribe. */
    fun missingFiles(): List<String> = requiredFiles().filter { !File(modelsDir, it).isFile }

    fun requiredFiles(): List<String> = REQUIRED_FILES

    /**
     * Transcribe [wav], reporting progress through [onProgress]. Calls are serialized.
     */
    @Synchronized
    fun transcribe(
        wav: File,
        maxTokens: Int = DEFAULT_MAX_TOKENS,
        noRepeatNgram: Int = NO_REPEAT_NGRAM,
        onProgress: (fraction: Float, message: String) -> Unit = { _, _ -> },
    ): Result {
        // Checked before any audio is read, so a broken model dir fails fast.
        val missing = missingFiles()
        require(missing.isEmpty()) { "Whisper model files missing: ${missing.joinToString(", ")}" }

        onProgress(0.02f, "Reading audio")
        val pcm24 = Wav.readMonoFloat24k(wav)
        require(pcm24.isNotEmpty()) { "Recording is empty" }
        // Wav.SAMPLE_RATE is the source rate of pcm24.
        val pcm16 = WhisperMel.toSampleRate(pcm24, Wav.SAMPLE_RATE)

        // Filters and vocabulary load on first use and stay cached until close(). Sessions are
        // never cached.
        val filt = filters ?: loadFilters().also { filters = it }
        val voc = vocab ?: loadVocab().also { vocab = it }

        onProgress(0.08f, "Building spectrogram")
        val features = WhisperMel.logMel(pcm16, filt)

        val opts = sessionOptions()
        var enc: OrtSession? = null
        var dec: OrtSession? = null
        val t0 = System.nanoTime()
        try {
            enc = env.createSession(File(modelsDir, ENCODER).absolutePath, opts)
            dec = env.createSession(File(modelsDir, DECODER).absolutePath, opts)

            // The shape fixes features at 1×80×3000 = 240,000 values.
            val encInputs = mapOf("input_features" to tensorAs(enc, "input_features", features, longArrayOf(1, WhisperMel.N_MELS.toLong(), WhisperMel.N_FRAMES.toLong())))
            val hiddenStates = try {
                // The hidden states are copied to a heap array before use closes the result, so
                // they outlive it.
                enc.run(encInputs).use { readFloats(it.get(0) as OnnxTensor) }
            } finally {
                // The encoder input tensors are closed even if the run throws.
                closeAll(encInputs.values)
            }
            // Positions come from the flat size. For example, 576,000 floats / 384 = 1,500.
            val encLen = hiddenStates.size / ENC_DIM

            onProgress(0.3f, "Recognising speech")
            val out = decodeLoop(dec, hiddenStates, encLen, maxTokens, noRepeatNgram) { p ->
                onProgress(0.3f + 0.65f * p, "Recognising speech")
            }
            // The token count covers kept content ids only. The seconds cover session creation
            // through decoding, not audio reading or the spectrogram.
            return Result(voc.decode(out.ids), out.language, out.ids.size,
                (System.nanoTime() - t0) / 1e9f)
        } finally {
            // The decoder is closed before the encoder, and the options are closed only after both
            // sessions.
            closeQuietly(dec)
            closeQuietly(enc)
            opts.close()
        }
    }

    /** Drop the cached filters and vocabulary; they are reloaded on the next transcribe. */
    @Synchronized
    fun close() {
        // Only the cached data is dropped. The next transcribe reloads it.
        filters = null
        vocab = null
    }

    /**
     * KV-cached greedy decode: detect the language, prefill the forced prefix, then feed one token
     * per step with the decoder K/V of the previous step and the encoder K/V of the prefill.
     */
    private fun decodeLoop(
        dec: OrtSession,
        hiddenStates: FloatArray,
        encLen: Int,
        maxTokens: Int,
        noRepeatNgram: Int,
        onProgress: (Float) -> Unit,
    ): DecodeOut {
        // Maps each `present.*` output to the `past_key_values.*` input it feeds back into.
        val neededPast = mutableMapOf<String, String>()
        for (k in dec.inputInfo.keys) {
            // For example, "past_key_values.0.decoder.key" maps to "present.0.decoder.key".
            if (k.startsWith(PAST_PREFIX)) neededPast["present.${k.removePrefix(PAST_PREFIX)}"] = k
        }
        // Each past input must have a matching present output, so the count is checked before
        // decoding starts.
        require(neededPast.size == EXPECTED_KV) { "decoder_model_merged exposed ${neededPast.size} KV inputs, expected $EXPECTED_KV" }

        val outIds = dec.outputInfo.keys.toList()
        val logitsIdx = outIds.indexOf("logits")
        require(logitsIdx >= 0) { "decoder_model_merged has no 'logits' output" }

        // Step 0 (no cache): the last-position logits choose the language, then a 4-token prefill
        // /forced-prefix seeds the cache and yields the first content token's logits.
        val prefill: OrtSession.Result
        val lang: Int = run {
            val r = runDecoder(dec, hiddenStates, encLen, intArrayOf(WhisperText.START_OF_TRANSCRIPT), usesPast = false, encPast = null, decPast = null, neededPast = neededPast)
            try {
                detectLanguage(logitsOf(r, logitsIdx))
            } finally {
                closeQuietly(r)
            }
        }
        // `prefill` intentionally stays open — its cache is the starting past for the first decode step.

        prefill = runDecoder(dec, hiddenStates, encLen,
            intArrayOf(WhisperText.START_OF_TRANSCRIPT, lang, WhisperText.TRANSCRIBE, WhisperText.NO_TIMESTAMPS), usesPast = false, encPast = null, decPast = null, neededPast = neededPast)

        var cache = prefill
        val out = IntArrayList(maxTokens)
        var logits = logitsOf(cache, logitsIdx)
        try {
            var step = 0
            // Every step counts toward maxTokens, kept or not. If maxTokens is zero or negative,
            // no tokens are produced.
            while (step < maxTokens) {
                val next = pickToken(logits, out, noRepeatNgram)
                if (next == WhisperText.END_OF_TEXT) break
                // Ids above 50257 are fed back to the decoder and use up a step, but they are
                // never kept in the output or in the n-gram history.
                if (next < WhisperText.FIRST_SPECIAL) out.add(next)
                step++
                onProgress(step / maxTokens.toFloat())

                val r = runDecoder(dec, hiddenStates, encLen, intArrayOf(next),
                    usesPast = true, encPast = prefill, decPast = cache, neededPast = neededPast)
                // Close the previous step's result only after this run, because its present
                // tensors were passed in as this step's past inputs. The prefill is never closed
                // here, since every step still reads its encoder K/V.
                if (cache !== prefill) closeQuietly(cache)
                cache = r
                logits = logitsOf(r, logitsIdx)
            }
        } finally {
            // If the loop ended on the prefill itself, this is skipped so the prefill is closed
            // only once, by the next line.
            if (cache !== prefill) closeQuietly(cache)
            closeQuietly(prefill)
        }
        return DecodeOut(out.toIntArray(), langNameFor(lang))
    }

    /**
     * Run one decoder step. [usesPast] picks the graph branch: `false` = uncached step (zero-filled
     * KV: empty for the `.decoder.` half, [encLen] long for the rest), `true` = cached step (KV fed
     * straight from the `present` tensors of [decPast] for `.decoder.` inputs and of [encPast]
     * otherwise). The returned `Result` owns native memory; caller closes it.
     */
    private fun runDecoder(
        dec: OrtSession,
        hiddenStates: FloatArray,
        encLen: Int,
        tokens: IntArray,
        usesPast: Boolean,
        encPast: OrtSession.Result?,
        decPast: OrtSession.Result?,
        neededPast: Map<String, String>,
    ): OrtSession.Result {
        // The 3 fixed inputs plus EXPECTED_KV (16) past inputs make 19.
        val owned = ArrayList<OnnxTensor>(19)
        try {
            val inputs = LinkedHashMap<String, OnnxTensor>(19)

            val ids = tensorLong(LongArray(tokens.size) { tokens[it].toLong() }, longArrayOf(1, tokens.size.toLong()))
            inputs["input_ids"] = ids; owned.add(ids)

            // The encoder output is fed on every step, cached or not.
            val ehs = tensorAs(dec, "encoder_hidden_states", hiddenStates, longArrayOf(1, encLen.toLong(), ENC_DIM.toLong()))
            inputs["encoder_hidden_states"] = ehs; owned.add(ehs)

            // use_cache_branch is a one-element BOOL tensor.
            val ucb = OnnxTensor.createTensor(env, ByteBuffer.wrap(byteArrayOf(if (usesPast) 1 else 0)),
                longArrayOf(1), OnnxJavaType.BOOL)
            inputs["use_cache_branch"] = ucb; owned.add(ucb)

            for ((presentName, pastName) in neededPast) {
                if (usesPast) {
                    // Feed each `.decoder.`/`.encoder.` present straight back as the matching past.
                    val src = (if (pastName.contains(".decoder.")) decPast else encPast)
                        ?: throw IllegalArgumentException("cached step is missing the source for $pastName")
                    val pastTensor = src.get(presentName).get() as OnnxTensor
                    // Not added to owned, so the finally block leaves it open.
                    inputs[pastName] = pastTensor // owned by the source Result — do NOT close
                } else {
                    // Zero-filled past K/V, built at the input's declared dtype.
                    val isDecoder = pastName.contains(".decoder.")
                    // On the uncached branch the decoder half has zero length and the encoder half
                    // spans encLen. With encLen = 1500 that is 1×6×1500×64 = 576,000 zeros.
                    val len = if (isDecoder) 0 else encLen
                    val zeros = FloatArray(len * KV_HEADS * KV_DIM)
                    val t = tensorAs(dec, pastName, zeros, longArrayOf(1, KV_HEADS.toLong(), len.toLong(), KV_DIM.toLong()))
                    inputs[pastName] = t
                    owned.add(t)
                }
            }
            return dec.run(inputs)
        } finally {
            closeAll(owned)
        }
    }

    /** Last position's `vocab` logits, fp32. The merged graph returns the whole `(B,L,V)` tensor. */
    private fun logitsOf(result: OrtSession.Result, logitsIdx: Int): FloatArray {
        val t = result.get(logitsIdx) as OnnxTensor
        val shape = t.info.shape
        val vocab = shape[shape.size - 1].toInt() // the last dimension is the vocabulary size
        val flat = readFloats(t)
        // Uncached runs return every position, so only the last row is kept. For example, a
        // 4-token prefill gives 4×V floats, of which the final V are taken.
        return if (flat.size > vocab) flat.copyOfRange(flat.size - vocab, flat.size) else flat
    }

    /** Argmax over the language-token id range [`<|en|>`..`<|su|>`]. */
    private fun detectLanguage(logits: FloatArray): Int {
        var best = WhisperText.LANG_FIRST
        var bv = Float.NEGATIVE_INFINITY
        // minOf keeps the scan inside shorter logits. If there are fewer than 50260 logits, the
        // loop is empty and 50259 is returned.
        for (i in WhisperText.LANG_FIRST..minOf(WhisperText.LANG_LAST, logits.size - 1)) {
            if (logits[i] > bv) {
                bv = logits[i]; best = i
            }
        }
        return best
    }

    /**
     * Pick the next token: ban any token that would repeat an already-emitted [noRepeatNgram]-gram,
     * then greedy argmax. [logits] is mutated in place.
     */
    private fun pickToken(logits: FloatArray, out: IntArrayList, noRepeatNgram: Int): Int {
        val v = logits.size
        // No-repeat ban, with noRepeatNgram = 4 and out = [a,b,c,d,a,b,c]: the suffix [a,b,c]
        // matches at i = 0, so d is banned. A value of 1 or less turns the ban off.
        if (noRepeatNgram > 1 && out.size >= noRepeatNgram - 1) {
            val suffix = out.size - (noRepeatNgram - 1)
            for (i in 0..out.size - noRepeatNgram) {
                var match = true
                for (j in 0 until noRepeatNgram - 1) {
                    if (out[i + j] != out[suffix + j]) {
                        match = false; break
                    }
                }
                if (match) {
                    val banned = out[i + noRepeatNgram - 1]
                    // A banned id outside the logits range is ignored rather than indexed.
                    if (banned in 0 until v) logits[banned] = Float.NEGATIVE_INFINITY
                }
            }
        }
        // Ties go to the lowest id. If every logit is banned or NaN, 0 is returned.
        var arg = 0
        var bv = Float.NEGATIVE_INFINITY
        for (i in 0 until v) if (logits[i] > bv) {
            bv = logits[i]; arg = i
        }
        return arg
    }

    // ---- loading & helpers -------------------------------------------------------------------

    private fun loadFilters(): FloatArray =
        context.assets.open(FILTER_ASSET).use { WhisperMel.parseFilters(it.readBytes()) }

    private fun loadVocab(): WhisperText = WhisperText.load(File(modelsDir, VOCAB_JSON).readBytes())

    private fun sessionOptions(): OrtSession.SessionOptions = OrtSession.SessionOptions().apply {
        setIntraOpNumThreads(threads)
        // Intra-op parallelism uses threads, while inter-op work stays on a single thread.
        setInterOpNumThreads(1)
        setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        setCPUArenaAllocator(false)
        setMemoryPatternOptimization(false)
    }

    private fun tensorLong(data: LongArray, shape: LongArray): OnnxTensor =
        OnnxTensor.createTensor(env, LongBuffer.wrap(data), shape)

    /** Create a float tensor matching [name]'s declared element type (fp16 on fp16 graphs, else fp32). */
    private fun tensorAs(sess: OrtSession, name: String, data: FloatArray, shape: LongArray): OnnxTensor =
        if (OrtTypes.declaredType(sess, name) == OnnxJavaType.FLOAT16)
            /**
             * fp16 inputs are converted from the float data before the tensor is created.
             */
            OnnxTensor.createTensor(env, ShortBuffer.wrap(Half.toHalfArray(data)), shape, OnnxJavaType.FLOAT16)
        else
            OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape)

    /**
     * Expects an fp32 tensor. The values are copied out, so the array stays valid after the tensor
     * is closed.
     */
    private fun readFloats(t: OnnxTensor): FloatArray =
        t.floatBuffer.let { b -> FloatArray(b.remaining()).also { b.get(it) } }

    private fun closeAll(ts: Collection<OnnxTensor>) {
        for (t in ts) closeQuietly(t)
    }

    /**
     * Close failures are swallowed so that one failure doesn't stop the remaining closes in a
     * finally block.
     */
    private fun closeQuietly(x: Any?) {
        if (x is AutoCloseable) try {
            x.close()
        } catch (_: Exception) {
        }
    }
}
