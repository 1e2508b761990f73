package com.zenrorio.voiceclone.audio

/** Format and data size of a PCM WAV, with its duration derived from them. */
data class WavInfo(
    val sampleRate: Int,
    val channels: Int,
    val bitsPerSample: Int,
    val byteRate: Int,
    val dataBytes: Long,
) {
    /**
     * Reports 0.0 instead of dividing when byteRate is zero or negative.
     */
    val seconds: Double get() = if (byteRate > 0) dataBytes.toDouble() / byteRate else 0.0
}
