package com.landaren.platform.utilities

/**
 * The log-retention flag ("lrsag") of the signed-in player: MINOR once the server says the player
 * is a minor, which makes uploads and web pages carry `lrsag=1` so their logs are kept shorter.
 */
object LogRetentionHelper {

    /** The flag values, with the code sent in queries, headers and cookies. */
    enum class Lrsag(val code: Int) {
        DEFAULT(0),
        MINOR(1);

        companion object {
            /** "0" or "1" (or the name); anything else gives null. */
            @JvmStatic
            fun fromString(value: String?): Lrsag? {
                val v = value?.trim() ?: return null
                return entries.firstOrNull { it.code.toString() == v || it.name.equals(v, ignoreCase = true) }
            }
        }
    }

    @Volatile
    var lrsag: Lrsag = Lrsag.DEFAULT
        @JvmName("lrsagValue") get
        @JvmName("lrsagValue") set

    @JvmStatic
    fun getLrsag(): Lrsag = lrsag

    @JvmStatic
    fun setLrsag(value: Lrsag) {
        lrsag = value
    }

    /** Back to DEFAULT, as at a new sign-in. */
    @JvmStatic
    fun resetLrsag() {
        lrsag = Lrsag.DEFAULT
    }

    @JvmStatic
    fun isMinor(): Boolean = lrsag == Lrsag.MINOR

    /** [url] with `lrsag=1` added when the player is a minor, otherwise unchanged. */
    @JvmStatic
    fun addLrsagQueryIfMinor(url: String): String =
        if (isMinor()) URLUtils.addURLQuery(url, "lrsag", Lrsag.MINOR.code.toString()) else url

    /** Sets the `lrsag` cookie with the current code for [url]'s site, for the page to read. */
    @JvmStatic
    fun setLrsagCookie(url: String?) {
        if (url.isNullOrEmpty()) return
        URLUtils.setCookie(mapOf("lrsag" to lrsag.code.toString()), url)
    }
}
