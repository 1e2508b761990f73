package com.zenrorio.voiceclone.tts

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo

/**
 * ORT session-introspection helpers.
 *
 * At runtime the loaded model's own declared element types are read from its
 * metadata rather than assumed.
 *
 *   - [declaredType] / [isHalf]: the tensor element type a named input is
 *     declared to take, so loaders/feed logic can branch on what the model
 *     actually is.
 *   - [describeInputs]: a one-liner of every input's declared type/shape.
 */
internal object OrtTypes {
    /** The element type a named input is DECLARED to take, or null if it isn't
     *  declared as a tensor (or the name is unknown). */
    fun declaredType(sess: OrtSession, name: String): OnnxJavaType? =
        (sess.inputInfo[name]?.info as? TensorInfo)?.type

    /** True iff a named input is declared FLOAT16. */
    fun isHalf(sess: OrtSession, name: String): Boolean =
        declaredType(sess, name) == OnnxJavaType.FLOAT16

    /** One-liner of every input's declared element type + shape, for diagnosing
     *  interface mismatches from a log dump. */
    @Throws(OrtException::class)
    fun describeInputs(sess: OrtSession): String =
        sess.inputInfo.entries.joinToString("; ") { (name, _) ->
            val t = declaredType(sess, name) ?: "non-tensor"
            "$name=$t${runCatching { sess.inputInfo[name]?.info?.toString() }.getOrNull() ?: "?"}"
        }
}
