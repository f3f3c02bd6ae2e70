package com.landaren.platform.utilities

import android.net.Uri
import android.webkit.CookieManager
import java.net.URLEncoder

/** Query and cookie helpers for URLs; the fragment of a URL is kept in place. */
object URLUtils {

    private fun split(url: String): Pair<String, String> {
        val i = url.indexOf('#')
        return if (i < 0) url to "" else url.substring(0, i) to url.substring(i)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * [url] with `key=value` in its query (replacing an earlier value of [key]). When [block] is
     * given it decides: false leaves the URL as it was. A null URL gives "".
     */
    @JvmStatic
    @JvmOverloads
    fun addURLQuery(url: String?, key: String, value: String?, block: (() -> Boolean)? = null): String {
        if (url.isNullOrEmpty()) return url.orEmpty()
        if (block != null && !block()) return url
        val (base, fragment) = split(removeQueryParam(url, key))
        val sep = when {
            !base.contains('?') -> "?"
            base.endsWith("?") || base.endsWith("&") -> ""
            else -> "&"
        }
        return base + sep + enc(key) + "=" + enc(value.orEmpty()) + fragment
    }

    /** [url] with the value of [key] set to [value], only when [key] is already in its query. */
    @JvmStatic
    fun replaceQueryParamIfExist(url: String?, key: String, value: String?): String {
        if (url.isNullOrEmpty()) return url.orEmpty()
        val (base, _) = split(url)
        val query = base.substringAfter('?', "")
        val present = query.split('&').any { it.substringBefore('=') == key || it.substringBefore('=') == enc(key) }
        return if (present) addURLQuery(url, key, value) else url
    }

    private fun removeQueryParam(url: String, key: String): String {
        val (base, fragment) = split(url)
        val q = base.indexOf('?')
        if (q < 0) return url
        val kept = base.substring(q + 1).split('&').filter {
            it.isNotEmpty() && it.substringBefore('=') != key && it.substringBefore('=') != enc(key)
        }
        return base.substring(0, q + 1) + kept.joinToString("&") + fragment
    }

    /** Sets each entry as a cookie for [url]'s site in the web views' cookie store. */
    @JvmStatic
    fun setCookie(cookies: Map<String, String?>, url: String?) {
        if (url.isNullOrEmpty()) return
        val host = Uri.parse(url).host ?: return
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        cookies.forEach { (name, value) ->
            manager.setCookie(url, "$name=${value.orEmpty()}; Domain=$host; Path=/")
        }
        manager.flush()
    }
}
