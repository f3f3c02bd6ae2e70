package com.landaRen.support.utils

/** Builds one-line log messages: "what: why" plus the cause's class and message when given. */
object MessageUtils {
    @JvmStatic
    @JvmOverloads
    fun makeMessage(title: String, reason: String, t: Throwable? = null): String {
        val base = "$title: $reason"
        return if (t == null) base else "$base (${t.javaClass.simpleName}: ${t.message})"
    }
}
