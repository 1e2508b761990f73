package com.zenrorio.voiceclone.chat

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import com.zenrorio.voiceclone.tts.BpeTokenizer
import com.zenrorio.voiceclone.tts.Half
import java.io.File
import java.nio.Buffer
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer
import java.util.Random
import kotlin.math.exp

/**
 * On-device text generation over an int8 decoder-with-past ONNX graph. Loads the graph once
 * and decodes autoregressively, sampling each token in-process from the graph's *logits* output.
 *
 * Thread safety: all session access is serialized with the [synchronized] methods, and every
 * multi-step operation holds the lock for its whole duration, so [close]ing from another thread
 * can't free a session mid-iteration.
 */
class ChatPipeline(
    /** Directory holding the tokenizer and model files. */
    private val modelsDir: File,
    private val threads: Int = 4,
) {
    private val env: OrtEnvironment by lazy { OrtEnvironment.getEnvironment() }

    private var session: OrtSession? = null
    private var tokenizer: BpeTokenizer? = null

    /** `past_key_values.{i}.{key|value}` input names, ordered by [kvIndex]. */
    private var pastNames: List<String> = emptyList()

    /** Non-logits output names (`present.{i}.{key|value}`), same order as [pastNames]. */
    private var presentOrder: List<String> = emptyList()
    /**
     * -1 means no session is loaded.
     */
    private var logitsIndex: Int = -1

    /** Files that must be present in [modelsDir]. */
    fun requiredFiles(): List<String> = listOf(
        "vocab.json",
        "merges.txt",
        "tokenizer_config.json",
        MODEL,
    )

    /** Required files still missing (empty = installed). */
    fun missingFiles(): List<String> = requiredFiles().filter { !File(modelsDir, it).isFile }

    @Synchronized
    private fun ensureLoaded() {
        // Loading is idempotent. It runs again only after [close] has cleared the session.
        if (session != null) return
        val missing = missingFiles()
        // This fails with the list of absent files before any model or tokenizer work starts.
        require(missing.isEmpty()) { "Chat model files missing: ${missing.joinToString(", ")}" }

        tokenizer = BpeTokenizer.load(modelsDir)
        val opts = sessionOptions()
        var s: OrtSession? = null
        try {
            s = env.createSession(File(modelsDir, MODEL).absolutePath, opts)
            // The sort is numeric on the layer index, so layer 10 follows layer 9. `sortedBy` is
            // stable, so key and value keep their declared order within a layer. Pairing with
            // [presentOrder] by `zip` relies on both lists sharing that order.
            pastNames = s.inputInfo.map { it.key }.filter { it.startsWith(PAST_PREFIX) }.sortedBy { kvIndex(it) }
            require(pastNames.size == EXPECTED_KV) {
                "$MODEL exposed ${pastNames.size} KV inputs, expected $EXPECTED_KV"
            }
            val outputs = s.outputInfo.map { it.key }
            logitsIndex = outputs.indexOf("logits")
            require(logitsIndex >= 0) { "$MODEL has no 'logits' output" }
            presentOrder = outputs.indices
                .filter { it != logitsIndex }
                .map { outputs[it] }
                .sortedBy { kvIndex(it) }
            require(presentOrder.size == EXPECTED_KV) {
                "$MODEL returned ${presentOrder.size} KV presents, expected $EXPECTED_KV"
            }
            // The session is published only after every check passes, so a failed check leaves it
            // null and the next call retries loading.
            session = s
        } catch (e: Throwable) {
            // A session that failed a check is closed here, since it was never published.
            s?.close()
            throw e
        } finally {
            // The options are needed only while the session is created and are closed whether or
            // not creation succeeds.
            opts.close()
        }
    }

    /** `past_key_values.3.key` / `present.3.key` -> 3. */
    private fun kvIndex(name: String): Int =
        name.substringAfter("past_key_values.", name.substringAfter("present.", ""))
            .substringBefore('.').toIntOrNull() ?: 0

    @Synchronized
    fun close() {
        // Close errors are swallowed so that the state below is always reset.
        try { session?.close() } catch (_: Exception) {}
        session = null
        tokenizer = null
        pastNames = emptyList()
        presentOrder = emptyList()
        logitsIndex = -1
    }

    /** Result of one [generate] call. */
    data class Result(
        /** Generated text. */
        val text: String,
        /** Tokens sampled before the end-of-turn token (or the max). */
        val tokens: Int,
        /** Prompt length in tokens. */
        val promptTokens: Int,
        /** Wall time for prefill + generation. */
        val seconds: Float,
        /** True when generation stopped at the token cap instead of an end-of-turn. */
        val truncated: Boolean,
    )

    /**
     * Sampled generation. [onToken] fires after each decoded token with the running
     * partial text. Returns the final text.
     */
    @Synchronized
    fun generate(
        prompt: String,
        maxTokens: Int = DEFAULT_MAX_TOKENS,
        temperature: Double = DEFAULT_TEMPERATURE,
        topK: Int = DEFAULT_TOP_K,
        topP: Double = DEFAULT_TOP_P,
        seed: Long = 0,
        onToken: (tokenId: Int, partialText: String) -> Unit = { _, _ -> },
    ): Result {
        ensureLoaded()
        val tok = tokenizer!!
        val promptIds = tok.encode(prompt)
        require(promptIds.isNotEmpty()) { "Prompt tokenized to nothing" }

        val started = System.nanoTime()
        val rnd = Random(seed)
        // Shape [1, 8, 0, 128] is a cache with zero past positions, which prefill requires.
        val emptyShape = longArrayOf(1, KV_HEADS.toLong(), 0, KV_HEAD_DIM.toLong())

        val prefillInputs = LinkedHashMap<String, OnnxTensor>()
        // The latest result owns the KV cache, so the catch path closes it too.
        var live: OrtSession.Result? = null
        val result = try {
            // ---- Prefill: full prompt, empty cache ----
            prefillInputs["input_ids"] = tensorLong(promptIds)
            prefillInputs["position_ids"] = tensorLong(LongArray(promptIds.size) { it.toLong() })
            prefillInputs["attention_mask"] = tensorLong(LongArray(promptIds.size) { 1L })
            for (name in pastNames) {
                prefillInputs[name] = tensorFloat(FloatArray(0), emptyShape)
            }
            var current = session!!.run(prefillInputs).also { live = it }
            closeAll(prefillInputs.values)
            // Emptied so that neither the catch path nor the end closes these tensors again.
            prefillInputs.clear()

            val generated = ArrayList<Int>(maxTokens)
            var totalLen = promptIds.size
            // Cleared only when an end-of-turn token is sampled. With maxTokens of 0 the result is
            // empty and counts as truncated.
            var truncated = true
            for (step in 0 until maxTokens) {
                val logits = readLastPositionLogits(current[logitsIndex] as OnnxTensor)
                val next = sample(logits, temperature, topK, topP, rnd)
                when (next) {
                    IM_END_ID, END_OF_TEXT_ID -> {
                        truncated = false
                        break
                    }
                }
                generated.add(next)
                onToken(next, tok.decode(generated.toIntArray(), firstSpecial = IM_START_ID))
                // On the last allowed step there is no extra decode pass, since its logits would
                // never be read. `truncated` stays true here.
                if (step == maxTokens - 1) break

                // ---- Decode step: just the new token ----
                val decodeInputs = LinkedHashMap<String, OnnxTensor>(EXPECTED_KV + 3)
                decodeInputs["input_ids"] = tensorLong(longArrayOf(next.toLong()))
                // The new token's position equals the number of tokens already cached. For a
                // 10-token prompt the first decode uses position 10 with a mask of 11 ones.
                decodeInputs["position_ids"] = tensorLong(longArrayOf(totalLen.toLong()))
                decodeInputs["attention_mask"] = tensorLong(LongArray(totalLen + 1) { 1L })
                for ((slot, present) in pastNames.zip(presentOrder)) {
                    // The cache tensors are borrowed from the previous result and are never closed
                    // on their own. Closing `previous` below frees them, so they must not also be
                    // closed with the step's own tensors.
                    decodeInputs[slot] = current[present].get() as OnnxTensor
                }
                val previous = current
                current = try {
                    session!!.run(decodeInputs).also { live = it }
                } finally {
                    // The cache tensors belong to the previous result, which is closed as a whole.
                    closeAll(
                        listOf(
                            decodeInputs.getValue("input_ids"),
                            decodeInputs.getValue("position_ids"),
                            decodeInputs.getValue("attention_mask"),
                        )
                    )
                }
                closeResult(previous)
                totalLen += 1
            }
            closeResult(current)
            Result(
                text = tok.decode(generated.toIntArray(), firstSpecial = IM_START_ID),
                tokens = generated.size,
                promptTokens = promptIds.size,
                seconds = (System.nanoTime() - started) / 1_000_000_000f,
                truncated = truncated,
            )
        } catch (e: Throwable) {
            live?.let { closeResult(it) }
            closeAll(prefillInputs.values)
            throw e
        }
        closeAll(prefillInputs.values)
        return result
    }

    /**
     * Sample one token id from [logits] (raw, length = vocab) with temperature, top-K,
     * then top-P filtering. `temperature <= 0` leaves the logits unscaled. Non-finite logits
     * get zero weight so a single NaN can't poison the whole row.
     */
    internal fun sample(logits: FloatArray, temperature: Double, topK: Int, topP: Double, rnd: Random): Int {
        val n = logits.size
        // Temperature scaling.
        if (temperature > 0.0) {
            // This scales the caller's array in place. At 0.6, every logit is multiplied by about
            // 1.667.
            val invT = (1.0 / temperature).toFloat()
            for (i in 0 until n) logits[i] *= invT
        }
        // Max for a stable softmax (skip non-finite).
        var maxV = Float.NEGATIVE_INFINITY
        for (v in logits) if (v > maxV) maxV = v
        // NaN fails the `>` test and is skipped. A row that is all NaN or -Inf, or holds +Inf,
        // yields token 0.
        if (!maxV.isFinite()) return 0 // pathological row

        val exps = DoubleArray(n)
        var sum = 0.0
        for (i in 0 until n) {
            val v = logits[i]
            if (v.isFinite()) {
                // Subtracting the max makes the largest weight exactly 1, so `exp` can't overflow.
                val e = exp((v - maxV).toDouble())
                exps[i] = e
                sum += e
            }
        }
        if (sum <= 0.0) return 0

        // Top-K: keep the K largest probabilities.
        val k = if (topK < 1 || topK >= n) n else topK
        val topIdx = selectTopK(exps, k)

        // Top-P (nucleus): among the top-K sorted desc (topIdx already sorted desc), keep the
        // smallest prefix whose cumulative probability reaches top-P.
        val keep: Int = if (topP > 0.0 && topP < 1.0) {
            var cumulative = 0.0
            var cut = topIdx.size
            for (i in 0 until topIdx.size) {
                cumulative += exps[topIdx[i]]
                // The prefix is measured against the full-vocab sum, not the top-K sum. With
                // probabilities 0.5, 0.3, 0.2, topP 0.7 keeps 2 and 0.95 keeps 3.
                if (cumulative / sum >= topP) { cut = i + 1; break }
            }
            cut
        } else topIdx.size

        // Draw from the renormalized kept set.
        var keptSum = 0.0
        for (i in 0 until keep) keptSum += exps[topIdx[i]]
        if (keptSum <= 0.0) return topIdx[0]
        var r = rnd.nextDouble() * keptSum
        for (i in 0 until keep) {
            r -= exps[topIdx[i]]
            if (r <= 0.0) return topIdx[i]
        }
        // This is reached only when rounding leaves `r` slightly above zero after the loop.
        return topIdx[keep - 1]
    }

    /** Indices of the [k] largest values in [values], sorted descending by value. */
    private fun selectTopK(values: DoubleArray, k: Int): IntArray {
        // Insertion-based selection avoids allocating/sorting the whole vocab.
        var idx = IntArray(k)
        val vals = DoubleArray(k) { Double.NEGATIVE_INFINITY }
        var count = 0
        for (i in values.indices) {
            val v = values[i]
            // While filling, every value is taken. After that, a value enters only if it beats the
            // smallest kept value, which it overwrites at slot k-1.
            if (count < k || v > vals[k - 1]) {
                var pos = if (count < k) count else k - 1
                // bubble up into sorted position (descending)
                while (pos > 0 && vals[pos - 1] < v) {
                    vals[pos] = vals[pos - 1]; idx[pos] = idx[pos - 1]; pos--
                }
                vals[pos] = v; idx[pos] = i
                if (count < k) count++
            }
        }
        // This trims the result when [values] holds fewer than [k] entries.
        if (count < k) idx = idx.copyOf(count)
        return idx
    }

    // ---- ORT helpers -----------------------------------------------------------

    private fun sessionOptions(): OrtSession.SessionOptions =
        OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(threads)
            setInterOpNumThreads(1)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setCPUArenaAllocator(false)
            setMemoryPatternOptimization(false)
        }

    private fun tensorLong(data: LongArray): OnnxTensor =
        OnnxTensor.createTensor(env, LongBuffer.wrap(data), longArrayOf(1, data.size.toLong()))

    private fun tensorLong(data: IntArray): OnnxTensor = tensorLong(LongArray(data.size) { data[it].toLong() })

    /** Float tensor, stored as FLOAT16 when the session's first input is declared that way. */
    private fun tensorFloat(data: FloatArray, shape: LongArray): OnnxTensor {
        // The element type follows the first declared input. With no session, or any type but
        // FLOAT16, a float32 tensor is built.
        val declared = (session?.inputInfo?.values?.firstOrNull()?.info as? TensorInfo)?.type
        return if (declared == OnnxJavaType.FLOAT16) {
            OnnxTensor.createTensor(env, ShortBuffer.wrap(Half.toHalfArray(data)), shape, OnnxJavaType.FLOAT16)
        } else {
            OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape)
        }
    }

    private fun OnnxTensor.readFloats(): FloatArray {
        val fb = floatBuffer
        return FloatArray(fb.remaining()).also { fb.get(it) }
    }

    /** Read the last logits row, tolerating either [1, T, V] or [T, V] export layouts. */
    private fun readLastPositionLogits(t: OnnxTensor): FloatArray {
        val data = t.floatBuffer
        val total = data.remaining()
        val shape = t.info.shape
        val vocab = lastPositionRow(shape, total)
        // The buffer is repositioned only when it holds more than one row. Otherwise the whole
        // buffer is read.
        if (vocab in 1 until total) {
            // Position the buffer at the last row and read `vocab`.
            (data as Buffer).position(total - vocab)
            return FloatArray(vocab).also { data.get(it) }
        }
        return FloatArray(total).also { data.get(it) }
    }

    private fun closeAll(t: Collection<OnnxTensor>) {
        for (x in t) try { x.close() } catch (_: Exception) {}
    }
    private fun closeResult(r: OrtSession.Result) {
        try { r.close() } catch (_: Exception) {}
    }

    companion object {
        /** File name of the int8 decoder-with-past model. */
        const val MODEL = "model_int8.onnx"

        const val EXPECTED_KV = 56

        /** KV cache dims. */
        const val KV_HEADS = 8
        const val KV_HEAD_DIM = 128

        const val PAST_PREFIX = "past_key_values."

        const val IM_START_ID = 151644
        const val IM_END_ID = 151645
        const val END_OF_TEXT_ID = 151643
        const val DEFAULT_MAX_TOKENS = 160
        const val DEFAULT_TEMPERATURE = 0.6
        const val DEFAULT_TOP_K = 20
        const val DEFAULT_TOP_P = 0.95

        /** `<|im_end|>` and `<|endoftext|>` terminate generation. */
        val EOS_IDS = intArrayOf(IM_END_ID, END_OF_TEXT_ID)
        /**
         * This is the same pair that ends the loop in [generate].
         */
        fun isTerminalId(id: Int): Boolean = id in EOS_IDS

        /** `<think>` / `</think>` token ids. */
        const val THINK_ID = 151667
        const val END_THINK_ID = 151668

        /**
         * Width of the last logits row given the output tensor [shape] and total float count:
         * the product of the dims after the first two for rank >= 3, the last dim for rank 2,
         * otherwise [totalFloats].
         */
        internal fun lastPositionRow(shape: LongArray?, totalFloats: Int): Int {
            var vocab = totalFloats
            if (shape != null) {
                if (shape.size >= 3) {
                    // For example, shape [1, 7, 1000] with 7000 floats gives a row width of 1000,
                    // so reading starts at float 6000.
                    val inner = (2 until shape.size).fold(1L) { acc, i -> acc * shape[i] }
                    // A product outside 1..totalFloats, such as one from a dynamic -1 dim, falls
                    // back to the full buffer.
                    if (inner in 1..totalFloats) vocab = inner.toInt()
                } else if (shape.size == 2 && shape[1] in 1..totalFloats.toLong()) {
                    vocab = shape[1].toInt()
                }
            }
            return vocab
        }
    }
}
