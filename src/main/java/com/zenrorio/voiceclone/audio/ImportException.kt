package com.zenrorio.voiceclone.audio

/** A known import failure: [code] is the promise's reject code, the message is shown to the user. */
class ImportException(val code: String, message: String) : Exception(message)
