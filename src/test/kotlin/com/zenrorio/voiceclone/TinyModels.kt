/*
 * Writes small ONNX models and tokenizer files to disk for tests. Each model has the input and
 * output names, element types and ranks the pipelines use, but its arithmetic is simple enough to
 * predict. tts, chat and whisper each write a tokenizer with writeTokenizer, then build graphs
 * with a fresh Graph. In each Graph, op and the initializer helpers append nodes and weights to
 * one GraphProto builder, and save writes that builder as a model file. Weights come from
 * fixed-seed Random instances, so every run gets the same values. The chat and whisper decoders
 * pick their next token through chainLogits, which makes it a known function of the current one.
 */
package com.zenrorio.voiceclone

import ai.onnx.proto.OnnxMl.AttributeProto
import ai.onnx.proto.OnnxMl.GraphProto
import ai.onnx.proto.OnnxMl.ModelProto
import ai.onnx.proto.OnnxMl.NodeProto
import ai.onnx.proto.OnnxMl.OperatorSetIdProto
import ai.onnx.proto.OnnxMl.TensorProto
import ai.onnx.proto.OnnxMl.TensorShapeProto
import ai.onnx.proto.OnnxMl.TypeProto
import ai.onnx.proto.OnnxMl.ValueInfoProto
import com.google.protobuf.ByteString
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random
import org.json.JSONObject

/**
 * Tiny stand-ins for the downloaded models: ONNX graphs with the input and output names, dtypes
 * and ranks that the pipelines feed and read, small weights, and a small byte-level BPE tokenizer.
 */
object TinyModels {
  /**
   * Element type codes from the ONNX TensorProto data types, used both for declared inputs and for
   * the Cast "to" attribute.
   */
  private const val FLOAT = 1
  private const val INT64 = 7
  private const val BOOL = 9

  /** Qwen TTS: the eight graphs, config.json and the tokenizer, in the layout QwenTtsPipeline reads. */
  fun tts(dir: File, hidden: Int = 8): File {
    // With a fixed seed the random weights repeat on every run, and the order of the floats calls
    // below decides which draws each weight gets.
    val rnd = Random(7)
    val vocab = 3072
    // writeTokenizer returns 264 (256 byte tokens plus 8 merged prefixes of "assistant"). So the
    // specials take 264 to 266, and the config ids become 267, 268 and 269.
    val textVocab = writeTokenizer(dir, listOf("<|im_start|>", "<|im_end|>", "<|endoftext|>"), 264)
    dir.resolve("config.json").writeText(
      JSONObject().put("tts_bos_token_id", textVocab + 3).put("tts_eos_token_id", textVocab + 4).put("tts_pad_token_id", textVocab + 5)
        .put("talker_config", JSONObject().put("codec_pad_id", 2148).put("codec_bos_id", 2149).put("codec_eos_token_id", EOS)
          .put("codec_think_id", 2151).put("codec_think_bos_id", 2152).put("codec_think_eos_id", 2153).put("codec_nothink_id", 2154)
          .put("vocab_size", vocab).put("hidden_size", hidden).put("codec_language_id", JSONObject().put("english", 2160)))
        .toString(),
    )
    // Gather picks rows of a [rows, hidden] table, so ids of shape [1, n] give embeds of [1, n,
    // hidden]; every id must be below rows.
    fun embedding(file: String, rows: Int, ids: String, vararg dims: Any) = Graph().run {
      input(ids, INT64, *dims)
      output(op("Gather", floats(rnd, rows.toLong(), hidden.toLong()), ids, out = "embeds"))
      save(dir.resolve(file))
    }
    // textVocab + 6 = 270 rows cover every byte, merge, special and config id up to 269.
    embedding("text_embed.onnx", textVocab + 6, "text_ids", 1L, "n")
    embedding("codec_embed.onnx", vocab, "codec_ids", 1L, "n")
    Graph().run {
      input("codec_ids", INT64, "n", 16L)
      val rows = op("Gather", floats(rnd, vocab.toLong(), hidden.toLong()), "codec_ids")
      // At opset 13, ReduceSum takes its axes as an input tensor while ReduceMean takes them as an
      // attribute, hence the two styles here. This sums [n, 16, hidden] over the 16 codes to [n,
      // hidden].
      output(op("ReduceSum", rows, longs(1), attrs = mapOf("keepdims" to 0L), out = "embeds"))
      save(dir.resolve("residual_embed.onnx"))
    }
    Graph().run {
      input("talker_hidden", FLOAT, 1L, hidden.toLong()); input("codec_ids", INT64, 1L, 16L)
      // The MatMul gives [1, 15 * 2048 = 30720], which the Reshape splits into 15 rows of 2048
      // logits.
      val m = op("MatMul", "talker_hidden", floats(rnd, hidden.toLong(), 15L * 2048))
      output(op("Reshape", m, longs(1, 15, 2048), out = "logits"))
      save(dir.resolve("code_predictor.onnx"))
    }
    Graph().run {
      input("inputs_embeds", FLOAT, 1L, "cur", hidden.toLong())
      input("position_ids", INT64, 3L, 1L, "cur"); input("attention_mask", INT64, 1L, "total")
      val past = (0 until 56).map { "past_$it" }
      // There are 56 cache inputs of [1, 8, past, 128]. Each present_i below is its past with the
      // new rows appended, so the past length grows by cur per call.
      past.forEach { input(it, FLOAT, 1L, 8L, "past", 128L) }
      // End-of-speech is never likely, so a take runs to maxNewFrames.
      val bias = FloatArray(vocab).also { it[EOS] = -1e4f }
      output(op("Add", op("MatMul", "inputs_embeds", floats(rnd, hidden.toLong(), vocab.toLong())), floats(bias, vocab.toLong()), out = "logits"))
      output(op("Tanh", "inputs_embeds", out = "hidden"))
      // Sums each embedding over its hidden axis and spreads that single value over 8 heads and
      // 128 dims, giving [1, 8, cur, 128].
      val new = newRows("inputs_embeds", 8, 128, fromFloats = true, sumAxis = 2)
      past.forEachIndexed { i, p -> output(op("Concat", p, new, attrs = mapOf("axis" to 2L), out = "present_$i")) }
      save(dir.resolve("talker_cache.onnx"))
    }
    Graph().run {
      input("audio", FLOAT, 1L, 1L, 24000L)
      // The 24000 samples split into 32 chunks of 750. The mean absolute value of each chunk
      // becomes one code, and the 32 codes fill a [1, 2, 16] grid.
      val mean = op("ReduceMean", op("Abs", op("Reshape", "audio", longs(1, 32, 750))), attrs = mapOf("axes" to listOf(2L), "keepdims" to 0L))
      val codes = op("Cast", op("Mul", mean, floats(floatArrayOf(20000f), 1)), attrs = mapOf("to" to INT64.toLong()))
      // Mod 2048 keeps every code in 0..2047: a chunk averaging 0.05 gives 1000, while 0.2 gives
      // 4000, which wraps to 1952.
      output(op("Reshape", op("Mod", codes, longs(2048)), longs(1, 2, 16), out = "codes"))
      save(dir.resolve("tok_encoder.onnx"))
    }
    Graph().run {
      input("audio_codes", INT64, 1L, 25L, 16L)
      val level = op("ReduceMean", op("Cast", "audio_codes", attrs = mapOf("to" to FLOAT.toLong())), attrs = mapOf("axes" to listOf(2L), "keepdims" to 1L))
      // One frame is 480 samples at 24 kHz, that is 20 ms, of a 220 Hz sine scaled down by 4096.
      val sine = FloatArray(480) { kotlin.math.sin(it * 2 * Math.PI * 220 / 24000).toFloat() / 4096f }
      // Each of the 25 frames is that sine times the mean of its 16 codes, so codes up to 2047
      // keep the amplitude below 0.5. The frames are laid end to end as 12000 samples.
      output(op("Reshape", op("Mul", level, floats(sine, 1, 1, 480)), longs(1, 25L * 480), out = "audio_values"))
      save(dir.resolve("tok_decoder.onnx"))
    }
    Graph().run {
      input("audio", FLOAT, 1L, "n")
      val mean = op("ReduceMean", "audio", attrs = mapOf("axes" to listOf(1L), "keepdims" to 1L))
      // The embedding is an affine function of the clip's mean sample ([1, 1] times [1, hidden]
      // plus [1, hidden]), so clips differ only through that mean.
      output(op("Add", op("Mul", mean, floats(rnd, 1, hidden.toLong())), floats(rnd, 1, hidden.toLong()), out = "embedding"))
      save(dir.resolve("speaker_encoder.onnx"))
    }
    return dir
  }

  /**
   * Chat decoder-with-past: each token is followed by the next byte value, and `z` by
   * `<|im_end|>`, so "…w" is answered "xyz".
   */
  fun chat(dir: File): File {
    // The specials take 151643 to 151645, so the 151646-wide logits below reach <|im_end|>.
    writeTokenizer(dir, listOf("<|endoftext|>", "<|im_start|>", "<|im_end|>"), 151643)
    Graph().run {
      input("input_ids", INT64, 1L, "n"); input("position_ids", INT64, 1L, "n"); input("attention_mask", INT64, 1L, "t")
      // 28 layers of key and value give 56 cache inputs and outputs, each [1, 8, p, 128].
      val names = (0 until 28).flatMap { listOf("$it.key", "$it.value") }
      names.forEach { input("past_key_values.$it", FLOAT, 1L, 8L, "p", 128L) }
      output(chainLogits("input_ids", 151646, mapOf('z'.code to 151645)))
      val new = newRows("input_ids", 8, 128)
      names.forEach { output(op("Concat", "past_key_values.$it", new, attrs = mapOf("axis" to 2L), out = "present.$it")) }
      save(dir.resolve("model_int8.onnx"))
    }
    return dir
  }

  /** Whisper: detects English, then transcribes "uvwxyz" and ends. */
  fun whisper(dir: File): File {
    writeTokenizer(dir, emptyList(), 0)
    val rnd = Random(11)
    Graph().run {
      input("input_features", FLOAT, 1L, 80L, 3000L)
      val m = op("ReduceMean", op("Reshape", "input_features", longs(1, 80, 30, 100)), attrs = mapOf("axes" to listOf(3L), "keepdims" to 0L))
      // Each of the 80 bands is averaged over 30 blocks of 100 frames, transposed to [1, 30, 80]
      // and projected to [1, 30, 384].
      output(op("MatMul", op("Transpose", m, attrs = mapOf("perm" to listOf(0L, 2L, 1L))), floats(rnd, 80, 384), out = "last_hidden_state"))
      save(dir.resolve("encoder_model_int8.onnx"))
    }
    Graph().run {
      input("input_ids", INT64, 1L, "n"); input("encoder_hidden_states", FLOAT, 1L, "e", 384L); input("use_cache_branch", BOOL, 1L)
      // 4 layers times decoder and encoder times key and value give 16 cache entries of [1, 6, p,
      // 64].
      val names = (0 until 4).flatMap { l -> listOf("decoder", "encoder").flatMap { s -> listOf("$l.$s.key", "$l.$s.value") } }
      names.forEach { input("past_key_values.$it", FLOAT, 1L, 6L, "p", 64L) }
      // Beyond the id + 1 rule, 50258 is followed by 50259, 50363 by 'u', and 'z' by 50257.
      output(chainLogits("input_ids", 51865, mapOf(50258 to 50259, 50363 to 'u'.code, 'z'.code to 50257)))
      val new = newRows("input_ids", 6, 64)
      names.forEach {
        val past = "past_key_values.$it"
        // Decoder entries grow by the new rows each step, while encoder entries pass through
        // unchanged.
        output(if (".decoder." in past) op("Concat", past, new, attrs = mapOf("axis" to 2L), out = "present.$it") else op("Identity", past, out = "present.$it"))
      }
      save(dir.resolve("decoder_model_merged_int8.onnx"))
    }
    return dir
  }

  /**
   * Used both as codec_eos_token_id in config.json and as the logit the talker bias pushes down,
   * so the two agree.
   */
  private const val EOS = 2150

  /** Byte tokens (id = byte value), merges that make "assistant" one token, and [specials] from [firstSpecial]. */
  private fun writeTokenizer(dir: File, specials: List<String>, firstSpecial: Int): Int {
    dir.mkdirs()
    val vocab = JSONObject()
    var shifted = 256
    for (b in 0 until 256) {
      // This is the GPT-2 byte-to-unicode map. Printable bytes stand for themselves, and the other
      // 68 take characters from 256 upward in byte order, so all 256 keys are distinct and each id
      // is the byte value.
      val printable = b in 33..126 || b in 161..172 || b in 174..255
      vocab.put((if (printable) b else shifted++).toChar().toString(), b)
    }
    val word = "assistant"
    val merges = StringBuilder("#version: 0.2\n")
    // For n = 2..9, one merge joins the prefix of length n - 1 with the next letter, and the
    // merged prefix gets id 256 + n - 2: "as" is 256 and "assistant" is 263.
    for (n in 2..word.length) {
      merges.append(word.substring(0, n - 1)).append(' ').append(word[n - 1]).append('\n')
      vocab.put(word.substring(0, n), 256 + n - 2)
    }
    dir.resolve("vocab.json").writeText(vocab.toString())
    dir.resolve("merges.txt").writeText(merges.toString())
    val added = JSONObject()
    // Specials go only into added_tokens_decoder, not vocab.json, so the returned size leaves them
    // out.
    specials.forEachIndexed { i, s -> added.put((firstSpecial + i).toString(), JSONObject().put("content", s)) }
    dir.resolve("tokenizer_config.json").writeText(JSONObject().put("added_tokens_decoder", added).toString())
    return vocab.length()
  }

  private class Graph {
    private val g = GraphProto.newBuilder().setName("tiny")
    /**
     * One counter names both node outputs t<n> and initializers w<n>, so generated names never
     * repeat within a graph. Names passed as out must avoid these forms.
     */
    private var count = 0

    fun input(name: String, type: Int, vararg dims: Any) { g.addInput(info(name, type, dims)) }
    fun output(name: String) { g.addOutput(ValueInfoProto.newBuilder().setName(name)) }

    /**
     * The default out is evaluated only when no name is given, so named outputs do not advance
     * count.
     */
    fun op(type: String, vararg inputs: String, attrs: Map<String, Any> = emptyMap(), out: String = "t${count++}"): String {
      val n = NodeProto.newBuilder().setOpType(type).addAllInput(inputs.toList()).addOutput(out)
      // A Long becomes an INT attribute. Any other value must be a List of Longs and becomes INTS,
      // or the casts throw; this is why the Int type codes are passed with toLong.
      for ((k, v) in attrs) n.addAttribute(
        when (v) {
          is Long -> AttributeProto.newBuilder().setName(k).setType(AttributeProto.AttributeType.INT).setI(v)
          else -> AttributeProto.newBuilder().setName(k).setType(AttributeProto.AttributeType.INTS).addAllInts((v as List<*>).map { it as Long })
        },
      )
      g.addNode(n)
      return out
    }

    /**
     * Uniform weights in [-0.5, 0.5) for the product of dims. At least one dim is needed, since
     * reduce throws on an empty array.
     */
    fun floats(rnd: Random, vararg dims: Long) = floats(FloatArray(dims.reduce(Long::times).toInt()) { rnd.nextFloat() - 0.5f }, *dims)
    fun floats(values: FloatArray, vararg dims: Long): String {
      // ONNX raw_data is little-endian, 4 bytes per float.
      val b = ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN)
      values.forEach { b.putFloat(it) }
      return init(FLOAT, dims, b.array())
    }
    fun longs(vararg values: Long): String {
      val b = ByteBuffer.allocate(values.size * 8).order(ByteOrder.LITTLE_ENDIAN)
      values.forEach { b.putLong(it) }
      // Always a 1-D INT64 tensor of values.size, the form that shapes, axes and single-value
      // operands take here.
      return init(INT64, longArrayOf(values.size.toLong()), b.array())
    }

    /** Rows of a new KV entry, [1, heads, n, dim], from [source] ([1, n] ids or [1, n, h] embeddings). */
    fun newRows(source: String, heads: Long, dim: Long, fromFloats: Boolean = false, sumAxis: Long = 0): String {
      // On the id path, [1, n] is cast and unsqueezed to [1, n, 1]. On the float path, ReduceSum
      // keeps its axis by default, so [1, n, h] also becomes [1, n, 1]. Both then become [1, 1, n,
      // 1], which Expand broadcasts to [1, heads, n, dim].
      val column = if (fromFloats) op("ReduceSum", source, longs(sumAxis)) else op("Unsqueeze", op("Cast", source, attrs = mapOf("to" to FLOAT.toLong())), longs(2))
      return op("Expand", op("Unsqueeze", column, longs(1)), longs(1, heads, 1, dim))
    }

    /** Logits [1, n, vocab] peaking at each id's successor: id + 1, or the id that [next] names. */
    fun chainLogits(ids: String, vocab: Int, next: Map<Int, Int>): String {
      // Ids stay exact as floats, since float32 holds every integer up to 2^24, well above 151645.
      var target = op("Add", op("Cast", ids, attrs = mapOf("to" to FLOAT.toLong())), floats(floatArrayOf(1f), 1))
      // Each Where swaps in the mapped successor where the id matches; a later entry overrides an
      // earlier one.
      for ((from, to) in next) target = op("Where", op("Equal", ids, longs(from.toLong())), floats(floatArrayOf(to.toFloat()), 1), target)
      // [1, n, 1] minus the row 0..vocab-1 broadcasts to [1, n, vocab] distances.
      val distance = op("Abs", op("Sub", op("Unsqueeze", target, longs(2)), floats(FloatArray(vocab) { it.toFloat() }, vocab.toLong())))
      // Multiplied by -10, the target scores 0 and every other id at most -10: for id 119 ('w')
      // the peak is 120 ('x').
      return op("Mul", distance, floats(floatArrayOf(-10f), 1), out = "logits")
    }

    fun save(file: File) {
      file.parentFile.mkdirs()
      // IR version 8 with default-domain opset 13, whose axes conventions the nodes above follow.
      file.writeBytes(
        ModelProto.newBuilder().setIrVersion(8).setProducerName("tiny").setGraph(g)
          .addOpsetImport(OperatorSetIdProto.newBuilder().setDomain("").setVersion(13)).build().toByteArray(),
      )
    }

    private fun init(type: Int, dims: LongArray, raw: ByteArray): String {
      val name = "w${count++}"
      g.addInitializer(TensorProto.newBuilder().setName(name).setDataType(type).addAllDims(dims.toList()).setRawData(ByteString.copyFrom(raw)))
      return name
    }

    private fun info(name: String, type: Int, dims: Array<out Any>): ValueInfoProto {
      val shape = TensorShapeProto.newBuilder()
      // Long dims are fixed sizes, and anything else is taken as a String naming a symbolic dim;
      // an Int would throw, hence the 1L literals.
      for (d in dims) shape.addDim(if (d is Long) TensorShapeProto.Dimension.newBuilder().setDimValue(d) else TensorShapeProto.Dimension.newBuilder().setDimParam(d as String))
      return ValueInfoProto.newBuilder().setName(name)
        .setType(TypeProto.newBuilder().setTensorType(TypeProto.Tensor.newBuilder().setElemType(type).setShape(shape))).build()
    }
  }
}
