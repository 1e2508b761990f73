package com.zenrorio.voiceclone

/**
 * Private to this file, and not visible to the rest of the package.
 */
private const val PREVIEW_SNAPSHOT = "tts_preview_playback.wav"
