package com.zenrorio.voiceclone.tts

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Byte-level BPE tokenizer, pure Kotlin.
 * Reads vocab.json, merges.txt and tokenizer_config.json.
 *
 * Pipeline per text: split out added/special tokens verbatim -> regex pre-tokenize ->
 * encode each piece's UTF-8 bytes through the byte->unicode alphabet -> apply
 * merges by rank -> map pieces to ids via the vocab.
 */
class BpeTokenizer private constructor(
    private val vocab: HashMap<String, Int>,
    private val merges: HashMap<Long, Int>,
    private val specials: Array<SpecialToken>,
    private val specialPattern: Pattern,
) {
    data class SpecialToken(val text: String, val id: Int)

    /**
     * If two specials share text, the later one's id wins.
     */
    private val specialIds = HashMap<String, Int>(specials.size * 2).apply {
        for (s in specials) put(s.text, s.id)
    }

    /** id -> surface form of the vocab tokens. */
    private val idToToken: Array<String?> =
        arrayOfNulls<String>(vocab.size + 1).also { arr -> for ((tok, id) in vocab) if (id in arr.indices) arr[id] = tok }

    fun stats(): String = "vocab ${vocab.size}, merges ${merges.size}, specials ${specials.size}"

    /** Encode arbitrary text to ids: added tokens matched verbatim, plain text via BPE. */
    fun encode(text: String): IntArray {
        val out = ArrayList<Int>(text.length / 2 + 8)
        var last = 0
        val m = specialPattern.matcher(text)
        while (m.find()) {
            if (m.start() > last) encodeChunk(text, last, m.start(), out)
            out.add(specialIds.getValue(m.group()))
            last = m.end()
        }
        // Encodes any text after the last special token, or the whole text when none matched.
        if (last < text.length) encodeChunk(text, last, text.length, out)
        return out.toIntArray()
    }

    /**
     * Wrap text in an assistant chat turn and encode it:
     *   <|im_start|>assistant\n {text} <|im_end|>\n
     */
    fun encodeAssistantTurn(text: String): IntArray = encode("<|im_start|>assistant\n" + text + "<|im_end|>\n")

    /**
     * Decode ids back to text. Only ids in [from, until) are looked up, and ids
     * >= firstSpecial are dropped.
     */
    fun decode(ids: IntArray, from: Int = 0, until: Int = ids.size, firstSpecial: Int = Int.MAX_VALUE): String {
        if (until <= from) return ""
        // Tokens stand for UTF-8 bytes and a character may span tokens, so the bytes are gathered
        // and decoded together.
        val bytes = ByteArrayOutputStream((until - from) * 4)
        for (i in from until until) {
            val id = ids[i]
            // Negative ids, ids at or above firstSpecial, and ids outside the table produce no
            // text.
            if (id < 0 || id >= firstSpecial || id >= idToToken.size) continue
            val tok = idToToken[id] ?: continue
            for (c in tok) {
                val b = byteOfChar(c)
                if (b >= 0) bytes.write(b) else bytes.write(c.toString().toByteArray())
            }
        }
        return bytes.toString(Charsets.UTF_8.name())
    }

    private fun encodeChunk(text: String, from: Int, to: Int, out: MutableList<Int>) {
        val matcher = PRE_TOKENIZER.matcher(text)
        // With the default opaque bounds, anchors and the (?!\S) lookahead treat the region end as
        // end of input, so pieces never cross a special token.
        matcher.region(from, to)
        while (matcher.find()) {
            val piece = matcher.group()
            if (piece.isEmpty()) continue
            for (sym in applyMerges(encodeBytes(piece))) {
                // Throws if the vocab lacks a single-byte symbol or the result of a merge.
                out.add(vocab[sym] ?: error("BPE produced a piece absent from the vocabulary"))
            }
        }
    }

    private fun encodeBytes(piece: String): Array<String> =
        piece.toByteArray(Charsets.UTF_8).map { BYTE_ALPHABET[it.toInt() and 0xFF] }.toTypedArray()

    /** Standard greedy lowest-rank merge loop over the piece's symbol list. */
    private fun applyMerges(symbols: Array<String>): List<String> {
        // A one-byte piece has nothing to merge.
        if (symbols.size < 2) return symbols.toList()
        val cur = symbols.toMutableList()
        // Symbol ids cached so the hot loop never re-hashes strings: -1 = not in vocab.
        val ids = IntArray(cur.size) { vocab[cur[it]] ?: -1 }
        while (cur.size > 1) {
            var bestRank = Int.MAX_VALUE
            var bestIdx = -1
            for (i in 0 until cur.size - 1) {
                val a = ids[i]
                val b = ids[i + 1]
                if (a < 0 || b < 0) continue
                // A lower rank means an earlier line in merges.txt. The strict < keeps the
                // leftmost pair on a tie.
                val r = merges[key(a, b)] ?: continue
                if (r < bestRank) {
                    bestRank = r
                    bestIdx = i
                }
            }
            if (bestIdx < 0) break
            cur[bestIdx] = cur[bestIdx] + cur[bestIdx + 1]
            cur.removeAt(bestIdx + 1)
            // Shift the cached ids over the removed slot, then refresh the merged one.
            System.arraycopy(ids, bestIdx + 2, ids, bestIdx + 1, ids.size - bestIdx - 2)
            // A merged string missing from the vocab gets -1, so it never merges again, and
            // encodeChunk then fails on it.
            ids[bestIdx] = vocab[cur[bestIdx]] ?: -1
        }
        return cur
    }

    companion object {
        const val VOCAB_JSON = "vocab.json"
        const val MERGES_TXT = "merges.txt"
        const val TOKENIZER_CONFIG = "tokenizer_config.json"

        /**
         * The mask stops a negative b from sign-extending over a's high half, e.g. key(1, 2) =
         * 0x0000000100000002.
         */
        fun key(a: Int, b: Int): Long = (a.toLong() shl 32) or (b.toLong() and 0xFFFFFFFFL)

        /** Pre-tokenizer split pattern; digits are grouped at most three at a time. */
        private val PRE_TOKENIZER = Pattern.compile(
            "(?:'(?:[sdmt]|ll|ve|re)|[^\\r\\n\\p{L}\\p{N}]?\\p{L}+|\\p{N}{1,3}| ?[^\\s\\p{L}\\p{N}]+[\\r\\n]*|\\s*[\\r\\n]+|\\s+(?!\\S)|\\s+)",
        )

        /** GPT-2's bytes_to_unicode: printable bytes identity, the rest shifted to U+0100+. */
        private val BYTE_ALPHABET: Array<String> = buildByteAlphabet()
        /**
         * The 68 shifted bytes end at U+0143, well inside this table. Any char outside the
         * alphabet reads as -1.
         */
        private val BYTE_OF_CHAR = IntArray(0x2FFF) { -1 }.also { arr ->
            for (b in 0 until 256) {
                val c = BYTE_ALPHABET[b][0].code
                if (c < arr.size) arr[c] = b
            }
        }

        internal fun byteOfChar(c: Char): Int {
            val code = c.code
            return if (code < BYTE_OF_CHAR.size) BYTE_OF_CHAR[code] else -1
        }

        internal fun byteAlphabetAt(index: Int): String = BYTE_ALPHABET[index]

        private fun buildByteAlphabet(): Array<String> {
            // Printable byte ranges keep their own codepoint; every other byte maps to
            // U+0100+n in ascending byte order.
            val printable = BooleanArray(256)
            for (b in 33..126) printable[b] = true   // '!' .. '~'
            for (b in 161..172) printable[b] = true  // '¡' .. '¬'
            for (b in 174..255) printable[b] = true  // '®' .. 'ÿ'
            val out = Array(256) { "" }
            var n = 0
            for (b in 0 until 256) {
                // n advances only for non-printable bytes, so byte 0 -> U+0100 and byte 32 (space)
                // -> U+0120.
                out[b] = if (printable[b]) b.toChar().toString() else (256 + n++).toChar().toString()
            }
            return out
        }

        fun load(dir: File): BpeTokenizer {
            val vocab = HashMap<String, Int>(262144)
            parseVocabJson(File(dir, VOCAB_JSON).readBytes(), vocab)
            val merges = HashMap<Long, Int>(262144)
            parseMerges(File(dir, MERGES_TXT).readBytes(), vocab, merges)
            val specials = parseSpecials(File(dir, TOKENIZER_CONFIG).readBytes())
            // One alternation that prefers the longest match at each position. With no specials it
            // would be empty and match the empty string everywhere, so `(?!)`, which never matches,
            // stands in.
            val pattern = Pattern.compile(specials.joinToString("|") { Pattern.quote(it.text) }.ifEmpty { "(?!)" })
            return BpeTokenizer(vocab, merges, specials.toTypedArray(), pattern)
        }

        /** Assemble from in-memory parts rather than files. */
        fun of(
            vocab: HashMap<String, Int>,
            merges: HashMap<Long, Int>,
            specialTextToId: Map<String, Int>,
        ): BpeTokenizer {
            // Sorted longest-first, and `(?!)` for none, for the same reasons as in load.
            val specials = specialTextToId.map { SpecialToken(it.key, it.value) }
                .sortedByDescending { it.text.length }
            val pattern = Pattern.compile(specials.joinToString("|") { Pattern.quote(it.text) }.ifEmpty { "(?!)" })
            return BpeTokenizer(vocab, merges, specials.toTypedArray(), pattern)
        }

        /** Minimal parser for a flat JSON object of string -> int. */
        internal fun parseVocabJson(bytes: ByteArray, out: HashMap<String, Int>) {
            val s = String(bytes, Charsets.UTF_8)
            var i = 0

            fun skipWs() {
                while (i < s.length && s[i].isWhitespace()) i++
            }
            fun expectChar(c: Char) {
                if (i >= s.length || s[i] != c) throw IllegalArgumentException("expected '$c' at $i, got '${s.getOrNull(i)}'")
                i++
            }
            fun readString(): String {
                expectChar('"')
                val sb = StringBuilder()
                while (i < s.length) {
                    val c = s[i]
                    when {
                        c == '"' -> { i++; return sb.toString() }
                        c == '\\' -> {
                            i++
                            when (val e = s[i]) {
                                '"', '\\', '/' -> sb.append(e)
                                'b' -> sb.append('\b')
                                'f' -> sb.append('\u000C')
                                'n' -> sb.append('\n')
                                'r' -> sb.append('\r')
                                't' -> sb.append('\t')
                                'u' -> {
                                    // Reads exactly four hex digits. The i++ below then steps past
                                    // the last one. A surrogate pair arrives as two escapes, one
                                    // char each.
                                    sb.append(s.substring(i + 1, i + 5).toInt(16).toChar())
                                    i += 4
                                }
                                else -> throw IllegalArgumentException("bad escape \\$e")
                            }
                            i++
                        }
                        else -> { sb.append(c); i++ }
                    }
                }
                throw IllegalArgumentException("unterminated string")
            }
            fun readInt(): Int {
                val start = i
                if (i < s.length && (s[i] == '-' || s[i] == '+')) i++
                while (i < s.length && s[i].isDigit()) i++
                if (start == i) throw IllegalArgumentException("expected int at $i")
                // A value outside Int range throws NumberFormatException.
                return s.substring(start, i).toInt()
            }

            expectChar('{')
            skipWs()
            if (i < s.length && s[i] == '}') return
            while (true) {
                skipWs()
                val tok = readString()
                skipWs()
                expectChar(':')
                skipWs()
                out[tok] = readInt()
                skipWs()
                // Input that ends here throws StringIndexOutOfBoundsException rather than
                // IllegalArgumentException.
                when (s[i]) {
                    ',' -> i++
                    '}' -> return
                    else -> throw IllegalArgumentException("expected , or } at $i")
                }
            }
        }

        internal fun parseMerges(bytes: ByteArray, vocab: HashMap<String, Int>, out: HashMap<Long, Int>) {
            val s = String(bytes, Charsets.UTF_8)
            var rank = 0
            var lineStart = 0
            while (lineStart < s.length) {
                var end = s.indexOf('\n', lineStart)
                if (end < 0) end = s.length
                var lineEnd = end
                // Strips the \r of a CRLF line ending.
                if (lineEnd > lineStart && s[lineEnd - 1] == '\r') lineEnd--
                if (lineEnd > lineStart) {
                    val line = s.substring(lineStart, lineEnd)
                    // The header line is skipped without taking a rank.
                    if (line.isNotEmpty() && !line.startsWith("#version")) {
                        val sp = line.indexOf(' ')
                        // A line with no space, or one starting with a space, is skipped without
                        // taking a rank. b keeps everything after the first space.
                        if (sp > 0) {
                            val a = line.substring(0, sp)
                            val b = line.substring(sp + 1)
                            val ia = vocab[a]
                            val ib = vocab[b]
                            // Rank advances even when a side is missing from the vocab,
                            // so every other pair keeps its index.
                            if (ia != null && ib != null) out[key(ia, ib)] = rank
                            rank++
                        }
                    }
                }
                lineStart = end + 1
            }
        }

        internal fun parseSpecials(bytes: ByteArray): List<SpecialToken> {
            val cfg = JSONObject(String(bytes, Charsets.UTF_8))
            val dec = cfg.optJSONObject("added_tokens_decoder") ?: return emptyList()
            val out = ArrayList<SpecialToken>(dec.length())
            val keys = dec.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                val entry = dec.optJSONObject(id) ?: continue
                val content = entry.optString("content", "")
                // Entries with empty content are dropped. A non-numeric key gets id -1.
                if (content.isNotEmpty()) out.add(SpecialToken(content, id.toIntOrNull() ?: -1))
            }
            // Longest first, so a token that is a prefix of another cannot shadow it.
            return out.sortedByDescending { it.text.length }
        }
    }
}
