package com.zenrorio.voiceclone.audio

/** A known edit failure: [code] is the promise's reject code, the message is shown to the user. */
class EditException(val code: String, message: String) : Exception(message)
