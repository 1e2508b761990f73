package com.zenrorio.voiceclone.tts

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Real-input DFT of a fixed size n via Bluestein's algorithm: the length-n
 * transform is computed as a circular convolution of length m (the next power
 * of two >= 2n-1), carried out with an iterative radix-2 Cooley-Tukey FFT.
 * Doubles throughout.
 */
internal class RealFft(private val n: Int) {
    val bins: Int get() = n / 2 + 1

    private val m: Int = run {
        require(n >= 2) { "DFT size must be at least 2, got $n" }
        var p = 1
        // m >= 2n-1 stops the circular convolution from aliasing. Example: n = 400 gives 799 and m
        // = 1024.
        while (p < 2 * n - 1) p = p shl 1
        p
    }
    private val levels = m.countTrailingZeroBits()

    // Radix-2 forward-transform twiddles, each computed directly from its
    // own angle.
    private val twRe = DoubleArray(m / 2)
    private val twIm = DoubleArray(m / 2)

    // Bit-reversal permutation for m.
    private val rev = IntArray(m)

    // Chirp: chirpRe/chirpIm[t] = cos/-sin(pi*(t^2 mod 2n)/n) — reduced mod
    // 2n to keep the angle small. kernelRe/kernelIm = FFT of the wrapped
    // conjugate chirp. All scratch is allocated once here and reused across
    // calls.
    private val chirpRe = DoubleArray(n)
    private val chirpIm = DoubleArray(n)
    private val kernelRe = DoubleArray(m)
    private val kernelIm = DoubleArray(m)
    private val workRe = DoubleArray(m)
    private val workIm = DoubleArray(m)
    private val convRe = DoubleArray(m)
    private val convIm = DoubleArray(m)

    init {
        for (k in 0 until m / 2) {
            val ang = (-2.0 * PI * k) / m
            twRe[k] = cos(ang)
            twIm[k] = sin(ang)
        }
        for (i in 0 until m) {
            var v = i
            var r = 0
            repeat(levels) {
                r = (r shl 1) or (v and 1)
                v = v shr 1
            }
            rev[i] = r
        }
        for (t in 0 until n) {
            // Long avoids overflow of t*t for t above 46340. Reducing mod 2n is exact because cos
            // and sin of pi*x/n repeat every 2n.
            val anchor = (t.toLong() * t % (2L * n)).toDouble()
            val ang = PI * anchor / n
            chirpRe[t] = cos(ang)
            chirpIm[t] = -sin(ang)
        }
        // kernel[j] = conj(chirp[|j|]), wrapped circularly to length m.
        for (t in 0 until n) {
            val re = chirpRe[t]
            val im = -chirpIm[t]
            kernelRe[t] += re
            kernelIm[t] += im
            // t = 0 is stored once, and other t are mirrored to m - t. Since m >= 2n-1, the
            // mirrored entries land at index n or higher and never overlap the forward ones.
            if (t != 0) {
                kernelRe[m - t] += re
                kernelIm[m - t] += im
            }
        }
        // The kernel is transformed once here, so each call costs two FFTs.
        transform(kernelRe, kernelIm, inverse = false)
    }

    /** In-place iterative radix-2 FFT of size m with twiddles from the lookup
     *  table. The inverse conjugates the twiddles and scales the result by
     *  1/m. */
    private fun transform(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        for (i in 0 until m) {
            val j = rev[i]
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= m) {
            val half = len / 2
            val step = m / len
            var base = 0
            while (base < m) {
                for (j in 0 until half) {
                    val twr = twRe[j * step]
                    // Forward and inverse use opposite twiddle signs; the convolution only needs a
                    // matched pair, and the chirps fix the DFT sign.
                    val twi = if (inverse) twIm[j * step] else -twIm[j * step]
                    val a = base + j
                    val b = a + half
                    val vr = re[b] * twr - im[b] * twi
                    val vi = re[b] * twi + im[b] * twr
                    re[b] = re[a] - vr
                    im[b] = im[a] - vi
                    re[a] += vr
                    im[a] += vi
                }
                base += len
            }
            len = len shl 1
        }
        if (inverse) {
            // Only the inverse is scaled, so a forward then inverse pass returns the input.
            val scale = 1.0 / m
            for (i in 0 until m) { re[i] *= scale; im[i] *= scale }
        }
    }

    /**
     * Power spectrum (real² + imag²) of the n samples of [signal] starting at
     * [sigOff] — bins 0..n/2, dropping the conjugate-symmetric upper half —
     * written to [out] at [outOff]. Samples past the end of [signal] are
     * treated as zero.
     */
    fun powerSpectrum(signal: FloatArray, sigOff: Int, out: DoubleArray, outOff: Int) {
        for (t in 0 until n) {
            // Only the upper end is bounds-checked, so sigOff must be non-negative.
            val s = if (sigOff + t < signal.size) signal[sigOff + t].toDouble() else 0.0
            workRe[t] = s * chirpRe[t]
            workIm[t] = s * chirpIm[t]
        }
        // The scratch is reused, so padding must be re-zeroed or the previous call's data corrupts
        // the convolution.
        for (t in n until m) { workRe[t] = 0.0; workIm[t] = 0.0 }
        transform(workRe, workIm, inverse = false)
        for (t in 0 until m) {
            val ar = workRe[t]; val ai = workIm[t]
            val br = kernelRe[t]; val bi = kernelIm[t]
            // A pointwise product of the transforms is the circular convolution with the chirp
            // kernel.
            convRe[t] = ar * br - ai * bi
            convIm[t] = ar * bi + ai * br
        }
        transform(convRe, convIm, inverse = true)
        for (k in 0 until bins) {
            // Multiplying by the chirp again completes Bluestein's identity, giving the DFT of bin
            // k.
            val re = convRe[k] * chirpRe[k] - convIm[k] * chirpIm[k]
            val im = convRe[k] * chirpIm[k] + convIm[k] * chirpRe[k]
            // Only bins entries are written; out must have outOff + n/2 + 1 slots, e.g. 201 for n
            // = 400.
            out[outOff + k] = re * re + im * im
        }
    }

    /** Power-spectrum convenience wrapper for a single full-size frame. */
    fun powerSpectrum(signal: FloatArray, out: DoubleArray) {
        require(signal.size == n) { "expected $n samples, got ${signal.size}" }
        powerSpectrum(signal, 0, out, 0)
    }
}
