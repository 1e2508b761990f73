package com.zenrorio.voiceclone.tts

import java.io.ByteArrayOutputStream

/**
 * Whisper text out: token ids to a transcript.
 *
 * The vocabulary is byte-level BPE, so an id is not a string but the bytes
 * its token names, read through the inverse of GPT-2's `bytes_to_unicode`
 * map: printable bytes map to themselves, and the 68 others are shifted up
 * by 256 (space becomes `Ġ`, newline `Ċ`, byte 0 `Ā`).
 *
 * The shifted code points are assigned in ascending order to the ascending
 * non-printable bytes, so the inverse map falls out of a single pass over
 * the 256 byte values.
 */
class WhisperText private constructor(
    /** Indexed by token id, sized by the highest id the file defines. */
    private val tokenToText: Array<String?>,
) {
    /**
     * This is the number of table slots, which is the highest id plus one, not the number of
     * tokens.
     */
    val size: Int get() = tokenToText.size

    /**
     * Decode `ids[from until until]` into text, skipping negative ids, ids
     * beyond the table, and everything from [FIRST_SPECIAL] up.
     */
    fun decode(ids: IntArray, from: Int = 0, until: Int = ids.size): String {
        // until must not be below from, because a negative capacity makes the ByteArrayOutputStream
        // constructor throw.
        // Tokens stand for UTF-8 bytes and a character may span tokens, so the bytes are gathered
        // and decoded together.
        val bytes = ByteArrayOutputStream((until - from) * 4)
        for (i in from until until) {
            val id = ids[i]
            // END_OF_TEXT equals FIRST_SPECIAL, so end-of-text and every later control id produce
            // no text.
            if (id < 0 || id >= FIRST_SPECIAL || id >= tokenToText.size) continue
            val token = tokenToText[id] ?: continue
            // Map each char back to the byte it stands for; chars outside the
            // byte alphabet pass through unchanged.
            for (ch in token) {
                val b = byteOf[ch.code]
                if (b < 0) bytes.write(ch.toString().toByteArray()) else bytes.write(b)
            }
        }
        return bytes.toString(Charsets.UTF_8.name())
    }

    companion object {
        /** The first id that is not a plain BPE token. */
        const val FIRST_SPECIAL = 50257
        const val END_OF_TEXT = 50257
        const val START_OF_TRANSCRIPT = 50258
        /**
         * LANG_FIRST..LANG_LAST is an inclusive span of 99 ids.
         */
        const val LANG_FIRST = 50259
        const val LANG_LAST = 50357
        const val TRANSCRIBE = 50359
        const val NO_TIMESTAMPS = 50363

        // Internal code point -> byte value (-1 where none), the inverse of
        // GPT-2's bytes_to_unicode.
        private val byteOf: IntArray = IntArray(12287) { -1 }.also {
            val kept = BooleanArray(256)
            // 94 + 12 + 82 = 188 bytes keep their own code point, and the remaining 68 are
            // shifted.
            for (b in 33..126) kept[b] = true
            for (b in 161..172) kept[b] = true
            for (b in 174..255) kept[b] = true
            var shift = 256
            for (b in 0..255) {
                // shift advances only on non-kept bytes, in ascending order. Byte 0 -> 256,
                // newline 10 -> 266, space 32 -> 288 ('Ġ'), and byte 173 -> 323, the last one.
                if (kept[b]) it[b] = b else { it[shift] = b; shift++ }
            }
        }

        /** The 0-255 value a BPE token char stands for, or -1 if it stands for none. */
        internal fun byteValueOf(c: Char): Int = if (c.code < byteOf.size) byteOf[c.code] else -1

        /** Parse `vocab.json` (the HF byte-level BPE vocab), a single linear pass. */
        internal fun parseVocabJson(bytes: ByteArray): Array<String?> {
            val s = String(bytes, Charsets.UTF_8)
            var i = 0
            var maxId = -1
            // Token -> id.
            val forward = HashMap<String, Int>(1 shl 16)

            // A deliberately tiny scanner, good for vocab.json and no other
            // JSON. Its only strings are BPE tokens with standard escapes.
            fun skipWs() { while (i < s.length && s[i].isWhitespace()) i++ }
            fun expect(c: Char) {
                // Whitespace before the expected char is skipped, so any JSON whitespace may
                // separate tokens.
                skipWs(); require(i < s.length && s[i] == c) { "malformed vocab.json: expected '$c' at offset $i" }; i++
            }
            fun readString(): String {
                expect('"')
                val sb = StringBuilder(16)
                while (true) {
                    require(i < s.length) { "vocab.json ends inside a string" }
                    val c = s[i++]
                    if (c == '"') break
                    // Unescaped chars, including the shifted code points, are kept as they are.
                    if (c != '\\') { sb.append(c); continue }
                    require(i < s.length) { "vocab.json ends inside an escape" }
                    // Any other char after a backslash, such as a quote, backslash or slash, is
                    // appended as itself.
                    when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                        'u' -> {
                            require(i + 4 <= s.length) { "truncated \\u escape" }
                            // This reads exactly four hex digits, and a non-hex digit makes toInt
                            // throw. A surrogate pair arrives as two escapes, each appended as one
                            // char, so the pair comes out whole.
                            sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4
                        }
                        else -> sb.append(e)
                    }
                }
                return sb.toString()
            }
            fun readInt(): Int {
                skipWs(); val astart = i; if (i < s.length && (s[i] == '-' || s[i] == '+')) i++
                while (i < s.length && s[i].isDigit()) i++
                require(i > astart) { "malformed vocab.json: expected an int at offset $astart" }
                // A value outside the Int range makes toInt throw NumberFormatException.
                return s.substring(astart, i).toInt()
            }

            expect('{')
            skipWs()
            // An empty object yields a zero-size table, so decode returns "" for any ids.
            if (i < s.length && s[i] == '}') return arrayOfNulls(0) // empty vocab
            while (true) {
                val tok = readString(); expect(':'); val id = readInt()
                // put returns the earlier id when a token is already present, so a repeated token
                // is rejected.
                require(forward.put(tok, id) == null) { "vocab.json repeats token $tok" }
                if (id > maxId) maxId = id
                skipWs()
                // After a comma, readString requires a quote, so a trailing comma before '}'
                // fails.
                if (i < s.length && s[i] == ',') { i++; continue }
                expect('}'); break
            }

            // Invert into an id-indexed table; decode() filters the special ids.
            val table = arrayOfNulls<String>(maxId + 1)
            for ((tok, id) in forward) table[id] = tok
            return table
        }

        /** Build from `vocab.json` bytes. */
        fun load(vocabJson: ByteArray): WhisperText = WhisperText(parseVocabJson(vocabJson))

        /** Wrap an already-parsed table. */
        internal fun of(table: Array<String?>) = WhisperText(table)
    }
}
