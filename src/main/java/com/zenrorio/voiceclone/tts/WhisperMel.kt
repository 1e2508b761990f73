package com.zenrorio.voiceclone.tts

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import org.json.JSONArray

/**
 * The Whisper log-mel front end.
 *
 * This turns 16 kHz audio into the `[N_MELS][N_FRAMES]` float32 log-mel
 * spectrogram the encoder takes, following the reference pipeline:
 *
 *  - power spectrum of a periodic Hann(400), hop 160, centre-padded with zeros;
 *  - the last frame is dropped;
 *  - `mel = mel_filters @ power`;
 *  - `log10(max(mel, 1e-10))`;
 *  - `max(x, max(x) - 8)`;
 *  - `(x + 4) / 4`.
 */
object WhisperMel {

    const val SAMPLE_RATE = 16000

    /** 16 kHz x 30 s. Shorter audio is right-padded with zeros, longer is cut. */
    const val N_SAMPLES = 480000

    /** Frames per window. */
    const val N_FRAMES = 3000

    /** Mel coefficients per frame. */
    const val N_MELS = 80

    /** Power-spectrum bins per frame: `N_FFT / 2 + 1`. */
    const val N_BINS = 201

    /**
     * 400 samples is 25 ms at 16 kHz, so each frame gives N_FFT / 2 + 1 = 201 power bins.
     */
    const val N_FFT = 400
    /**
     * 160 samples is a 10 ms step, and 3000 frames x 160 = 480000 = N_SAMPLES.
     */
    const val HOP = 160

    /** Frames the STFT produces before the last one is dropped. */
    private const val N_FRAMES_RAW = 3001

    /**
     * `(x + 4) / 4` maps Whisper's working range `[-8, 0]` — 8 decades below
     * the peak — onto `[-1, 1]`.
     */
    private val LOG_OFFSET = 4.0
    private val LOG_SCALE = 4.0
    private val LOG_SPAN = 8.0
    /**
     * log10(1e-10) = -10, the value every silent or near-silent mel cell takes.
     */
    private val LOG_FLOOR = log10(1e-10)

    /** Periodic Hann(400): `0.5 - 0.5 * cos(2πn / 400)`. */
    private val HANN = DoubleArray(N_FFT) { n ->
        0.5 - 0.5 * cos(2.0 * PI * n / N_FFT)
    }

    /**
     * Parse the mel filterbank JSON: [N_MELS] rows of [N_BINS] weights,
     * flattened row-major.
     *
     * The shape is checked on the way through — a filterbank of the wrong
     * size would otherwise parse cleanly and be quietly wrong.
     */
    fun parseFilters(json: ByteArray): FloatArray {
        val text = String(json, Charsets.UTF_8)
        val root = JSONArray(text)
        require(root.length() == N_MELS) {
            "mel filterbank has ${root.length()} rows, expected $N_MELS"
        }
        // The weight for mel m, bin k sits at m * N_BINS + k, so mel 1, bin 0 is at index 201.
        val out = FloatArray(N_MELS * N_BINS)
        for (m in 0 until N_MELS) {
            val row = root.getJSONArray(m)
            require(row.length() == N_BINS) {
                "mel filter $m has ${row.length()} bins, expected $N_BINS"
            }
            val base = m * N_BINS
            for (k in 0 until N_BINS) out[base + k] = row.getDouble(k).toFloat()
        }
        return out
    }

    /**
     * 16 kHz mono -> `[N_MELS][N_FRAMES]` log-mel.
     *
     * Pass [filters] already parsed with [parseFilters].
     */
    fun logMel(pcm16k: FloatArray, filters: FloatArray): FloatArray {
        // Only the total length (80 x 201 = 16080) is checked here, so the values must be in the
        // row-major layout parseFilters produces.
        require(filters.size == N_MELS * N_BINS) {
            "filterbank is ${filters.size} values, expected ${N_MELS * N_BINS}"
        }

        // Centre-pad by n_fft / 2 with zeros. With the waveform truncated to
        // N_SAMPLES, this yields exactly N_FRAMES_RAW frames.
        val padded = FloatArray(N_SAMPLES + N_FFT)
        // Shorter input leaves zeros after it. Empty input leaves every frame silent, so each
        // output value is (4 - 10) / 4 = -1.5.
        val n = minOf(pcm16k.size, N_SAMPLES)
        // The copy starts at offset 200, so frame 0 is centred on sample 0.
        System.arraycopy(pcm16k, 0, padded, N_FFT / 2, n)

        val melRaw = FloatArray(N_FRAMES_RAW * N_MELS)
        val fft = RealFft(N_FFT)
        // The mel loop reads N_BINS entries of mag, so fft.bins must be at least N_BINS.
        val mag = DoubleArray(fft.bins)
        val windowed = FloatArray(N_FFT)

        for (frame in 0 until N_FRAMES_RAW) {
            // Frame f reads padded[160f, 160f + 400). The last raw frame, 3000, starts at 480000
            // and ends exactly at padded.size.
            val start = frame * HOP

            // A frame of exact zeros has an exactly-zero spectrum, so skip the
            // FFT and write the log floor directly.
            var energy = 0.0f
            for (i in 0 until N_FFT) {
                val v = padded[start + i]
                windowed[i] = v
                energy += v * v
            }
            val row = frame * N_MELS
            // The skip leaves windowed unscaled, which is harmless because the next frame rewrites
            // every entry before use.
            if (energy == 0.0f) {
                for (m in 0 until N_MELS) {
                    melRaw[row + m] = LOG_FLOOR.toFloat()
                }
                continue
            }
            for (i in 0 until N_FFT) windowed[i] = (windowed[i] * HANN[i]).toFloat()

            fft.powerSpectrum(windowed, 0, mag, 0)

            for (m in 0 until N_MELS) {
                var s = 0.0f
                val f = m * N_BINS
                for (k in 0 until N_BINS) {
                    // Each product is taken in double and narrowed, while the sum accumulates in
                    // float.
                    s += (filters[f + k] * mag[k]).toFloat()
                }
                // This is the same 1e-10 cut as the clamp, so every value at or below it lands on
                // -10.
                melRaw[row + m] = if (s > 1e-10f) {
                    log10(s.toDouble()).toFloat()
                } else {
                    // log10(1e-10)
                    LOG_FLOOR.toFloat()
                }
            }
        }

        // The dynamic-range clip: within LOG_SPAN of the max over the kept
        // frames (the last raw frame is not scanned).
        val count = N_FRAMES * N_MELS
        var peak = Float.NEGATIVE_INFINITY
        for (i in 0 until count) if (melRaw[i] > peak) peak = melRaw[i]
        // For example, a peak of -1.5 gives a floor of -9.5, so outputs span (4 - 9.5) / 4 =
        // -1.375 to (4 - 1.5) / 4 = 0.625.
        val floor = peak - LOG_SPAN.toFloat()

        // Drop the last frame and transpose [frame][mel] -> [mel][frame].
        // (x + 4) / 4 is applied after the global max.
        val out = FloatArray(count)
        for (frame in 0 until N_FRAMES) {
            val row = frame * N_MELS
            for (m in 0 until N_MELS) {
                val v = max(melRaw[row + m], floor)
                // The output is mel-major: mel m, frame t sits at m * 3000 + t.
                out[m * N_FRAMES + frame] = (LOG_OFFSET.toFloat() + v) / LOG_SCALE.toFloat()
            }
        }

        return out
    }

    /**
     * Resample [pcm] from [fromRate] to [SAMPLE_RATE], or return it as is when
     * it is already at that rate.
     */
    fun toSampleRate(pcm: FloatArray, fromRate: Int): FloatArray =
        if (fromRate == SAMPLE_RATE) pcm else Wav.resample(pcm, fromRate, SAMPLE_RATE)

    internal fun naturalLog(x: Double): Double = ln(x)
}
