package com.torvinor.framework

/**
 * Parses this text as an Int, answering [default] for null, blank or non-numeric text
 * (a decimal such as "12.0" is truncated).
 */
fun String?.toIntSafely(default: Int): Int {
    val text = this?.trim()
    if (text.isNullOrEmpty()) return default
    return text.toIntOrNull() ?: text.toDoubleOrNull()?.toInt() ?: default
}
