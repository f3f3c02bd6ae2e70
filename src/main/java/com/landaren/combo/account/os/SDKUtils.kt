package com.landaren.combo.account.os

import org.json.JSONObject

/** Small text helpers of the account facade. */
object SDKUtils {

    /** The pairs as one JSON object text, plus the fields of [extra] when given. */
    fun map2JsonString(pairs: List<Pair<String, Any?>>, extra: Map<String, Any?>?): String {
        val json = JSONObject()
        pairs.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) }
        extra?.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) }
        return json.toString()
    }

    /** [text] cut to at most [maxBytes] bytes of UTF-8, never inside a character. */
    fun trimByLengthToUtf8(text: String, maxBytes: Int): String {
        if (text.toByteArray(Charsets.UTF_8).size <= maxBytes) return text
        var bytes = 0
        var end = 0
        while (end < text.length) {
            val cp = text.codePointAt(end)
            val size = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
            if (bytes + size > maxBytes) break
            bytes += size
            end += Character.charCount(cp)
        }
        return text.substring(0, end)
    }
}
