/*
 * Parses a model directory's config.json into special token ids, vocabulary and hidden sizes, and
 * a language-to-token map. load reads the file once, and languageId then looks up a caller's
 * language name in that map.
 */
package com.zenrorio.voiceclone.tts

import java.io.File
import org.json.JSONObject

/**
 * Token ids and model sizes loaded from the model's `config.json`.
 */
data class TtsConfig(
    val ttsBos: Int,
    val ttsEos: Int,
    val ttsPad: Int,
    val codecPad: Int,
    val codecBos: Int,
    val codecEos: Int,
    val codecThink: Int,
    val codecThinkBos: Int,
    val codecThinkEos: Int,
    val codecNothink: Int,
    val vocabSize: Int,
    val hiddenSize: Int,
    /** Language name → `codec_language_id` token. */
    val languages: Map<String, Int>,
) {
    fun languageId(language: String?): Int? {
        if (language == null) return null
        val key = language.trim().lowercase()
        // Blank input, "auto" and unknown names all yield null. " English " becomes "english"
        // before lookup, so only JSON keys that are already lowercase can match.
        if (key.isEmpty() || key == "auto") return null
        return languages[key]
    }

    companion object {
        const val CONFIG_JSON = "config.json"

        fun load(dir: File): TtsConfig {
            val root = JSONObject(File(dir, CONFIG_JSON).readText())
            val tc = root.getJSONObject("talker_config")
            val langs = HashMap<String, Int>()
            // Without codec_language_id the map stays empty, so languageId returns null for every
            // name.
            tc.optJSONObject("codec_language_id")?.let { lj ->
                val it = lj.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    langs[k] = lj.getInt(k)
                }
            }
            // The tts_* ids come from the JSON root and the rest from talker_config; any missing
            // required key makes getInt throw JSONException.
            return TtsConfig(
                ttsBos = root.getInt("tts_bos_token_id"),
                ttsEos = root.getInt("tts_eos_token_id"),
                ttsPad = root.getInt("tts_pad_token_id"),
                codecPad = tc.getInt("codec_pad_id"),
                codecBos = tc.getInt("codec_bos_id"),
                codecEos = tc.getInt("codec_eos_token_id"),
                codecThink = tc.getInt("codec_think_id"),
                codecThinkBos = tc.getInt("codec_think_bos_id"),
                codecThinkEos = tc.getInt("codec_think_eos_id"),
                codecNothink = tc.getInt("codec_nothink_id"),
                vocabSize = tc.getInt("vocab_size"),
                hiddenSize = tc.getInt("hidden_size"),
                languages = langs,
            )
        }
    }
}
