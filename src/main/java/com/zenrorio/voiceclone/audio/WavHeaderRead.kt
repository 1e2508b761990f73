package com.zenrorio.voiceclone.audio

/**
 * The prefix size is the byte offset where sample data starts.
 */
data class WavHeaderRead(
    val info: WavInfo,
    /** Raw bytes from `RIFF` through the `data` chunk header. */
    val prefix: ByteArray,
)
