package com.landaren.combo.language

import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import java.util.Locale

/**
 * The SDK's texts by key. Each language is a table in the assets (`combo_lang/<lang>.json`,
 * English shipped with the SDK); a key missing from the chosen language falls back to English.
 */
object MultiLangManager {

    const val DEFAULT_LANGUAGE = "en"
    private const val DIR = "combo_lang"

    @Volatile
    var language: String = DEFAULT_LANGUAGE
        private set

    private val tables = HashMap<String, Map<String, String>>()

    /** Chooses the language (e.g. "en", "ja", "zh-cn"); an unknown one reads English. */
    fun setLanguage(lang: String?) {
        language = lang?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: DEFAULT_LANGUAGE
    }

    /** The text for [key]; the key itself when no table holds it. */
    fun getString(key: String): String = getStringOrDefault(key, null) ?: key

    fun getStringOrDefault(key: String, default: String?): String? =
        table(language)[key] ?: table(DEFAULT_LANGUAGE)[key] ?: default

    @Synchronized
    private fun table(lang: String): Map<String, String> {
        tables[lang]?.let { return it }
        val context = ComboApplication.getContext() ?: return emptyMap()
        val map = HashMap<String, String>()
        try {
            val json = JSONObject(context.assets.open("$DIR/$lang.json").bufferedReader().use { it.readText() })
            json.keys().forEach { map[it] = json.optString(it) }
        } catch (e: java.io.IOException) {
            // no table for this language: it reads the default one
        }
        tables[lang] = map
        return map
    }
}
