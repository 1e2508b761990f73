/*
 * Converts between IEEE binary32 and binary16 bit patterns by moving the sign bit, rebiasing the
 * exponent from 127 to 15 and shifting the mantissa between 23 and 10 bits. toHalf rounds to
 * nearest-even and handles NaN, overflow, subnormals and underflow separately. fromHalf
 * renormalizes half subnormals. The array helpers hold no state.
 */
package com.zenrorio.voiceclone.tts

/**
 * IEEE 754 binary16 ("half"/FP16) <-> binary32 ("float") conversion.
 *
 * Pure Kotlin; the scalar conversions operate on primitives only.
 */
object Half {
    /** Convert one binary32 float to binary16 (round-to-nearest-even). */
    fun toHalf(f: Float): Short {
        val x = java.lang.Float.floatToRawIntBits(f)

        val sign = (x ushr 16) and 0x8000
        val exp16 = ((x ushr 23) and 0xFF) - 127 + 15
        val mant = x and 0x007FFFFF

        // NaN also has exponent 0xFF, so it must be caught before the overflow test; its payload
        // is replaced by a quiet NaN.
        if ((x and 0x7FFFFFFF) > 0x7F800000) {
            return (sign or 0x7E00).toShort()
        }
        if (exp16 >= 0x1F) {
            return (sign or 0x7C00).toShort()
        }
        if (exp16 <= 0) {
            // Below this even rounding cannot reach the smallest subnormal, so the result is a
            // signed zero.
            if (exp16 < -10) {
                return sign.toShort()
            }
            // Subnormal result: shift the full significand (implicit bit included) into place.
            val full = mant or 0x00800000
            // For example, exp16 = 0 gives shift 14, putting the implicit bit at bit 9.
            val shift = 14 - exp16
            var mant2 = full shr shift
            val half = 1 shl (shift - 1)
            val rest = ((half shl 1) - 1) and full
            // A carry up to 0x400 lands in the exponent field as the smallest normal half.
            if (rest > half || (rest == half && (mant2 and 1) == 1)) {
                mant2++
            }
            return (sign or mant2).toShort()
        }
        // For example, 1.0f has exp16 15 and mantissa 0, giving 0x3C00.
        val mant16 = mant shr 13
        var half = (exp16 shl 10) or mant16
        val roundBit = mant and 0x00001000
        val stickyBits = mant and 0x00000FFF
        // A carry out of the mantissa raises the exponent: 65520f rounds up to 0x7C00, infinity.
        if (roundBit != 0 && (stickyBits != 0 || (half and 1) == 1)) {
            half++
        }
        return (sign or half).toShort()
    }

    /** Convert one binary16 to binary32. */
    fun fromHalf(h: Short): Float {
        val bits = h.toInt() and 0xFFFF
        val sign = (bits and 0x8000) shl 16
        val exp16 = (bits and 0x7C00) ushr 10
        var mant16 = bits and 0x03FF

        if (exp16 == 0) {
            if (mant16 == 0) return java.lang.Float.intBitsToFloat(sign)
            var e = -1
            do {
                // For example, mant16 = 1 takes ten shifts, so e = 9 and the exponent field is
                // 103, meaning 2^-24.
                e++
                mant16 = mant16 shl 1
            } while ((mant16 and 0x0400) == 0)
            mant16 = mant16 and 0x03FF
            val exp32 = 127 - 15 - e shl 23
            return java.lang.Float.intBitsToFloat(sign or exp32 or (mant16 shl 13))
        } else if (exp16 == 0x1F) {
            return java.lang.Float.intBitsToFloat(sign or 0x7F800000 or (mant16 shl 13))
        }
        val exp32 = (exp16 - 15 + 127) shl 23
        return java.lang.Float.intBitsToFloat(sign or exp32 or (mant16 shl 13))
    }

    /** fp32 -> fp16 -> fp32 round-trip is NOT exact. */
    fun toHalfArray(src: FloatArray): ShortArray {
        val out = ShortArray(src.size)
        for (i in src.indices) {
            out[i] = toHalf(src[i])
        }
        return out
    }

    fun fromHalfArray(src: ShortArray): FloatArray {
        val out = FloatArray(src.size)
        for (i in src.indices) {
            out[i] = fromHalf(src[i])
        }
        return out
    }
}
