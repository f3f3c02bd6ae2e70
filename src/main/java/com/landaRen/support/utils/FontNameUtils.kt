package com.landaRen.support.utils

import java.util.Locale

/**
 * Maps between the SDK's short language codes ("en", "ja", "zh-cn") and the lang-region names
 * that web pages use ("en-us", "ja-jp", "zh-cn").
 */
object FontNameUtils {
    private val shortToLong = linkedMapOf(
        "zh-cn" to "zh-cn", "zh-tw" to "zh-tw", "en" to "en-us", "ja" to "ja-jp", "ko" to "ko-kr",
        "fr" to "fr-fr", "de" to "de-de", "es" to "es-es", "pt" to "pt-pt", "ru" to "ru-ru",
        "id" to "id-id", "vi" to "vi-vn", "th" to "th-th", "it" to "it-it", "tr" to "tr-tr"
    )

    /** "ja" gives "ja-jp"; an unknown or empty code gives "en-us"; a lang-region name is kept. */
    @JvmStatic
    fun getNewLangName(language: String?): String {
        val lang = language?.trim()?.lowercase(Locale.ROOT)?.replace('_', '-')
        if (lang.isNullOrEmpty()) return "en-us"
        shortToLong[lang]?.let { return it }
        if (shortToLong.containsValue(lang)) return lang
        return shortToLong[lang.substringBefore('-')] ?: "en-us"
    }

    /** "ja-jp" (or "ja_JP") gives "ja"; Chinese keeps its region; unknown names give "en". */
    @JvmStatic
    fun getInternalLangName(language: String?): String {
        val lang = language?.trim()?.lowercase(Locale.ROOT)?.replace('_', '-')
        if (lang.isNullOrEmpty()) return "en"
        if (shortToLong.containsKey(lang)) return lang
        shortToLong.entries.firstOrNull { it.value == lang }?.let { return it.key }
        val base = lang.substringBefore('-')
        return if (shortToLong.containsKey(base)) base else "en"
    }
}
