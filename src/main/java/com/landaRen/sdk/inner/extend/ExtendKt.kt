/*
 * Adds Kotlin collection-style helpers to org.json JSONArray, each walking indices from zero up to
 * length() and reading elements with get.
 */
@file:JvmName("ExtendKt")

package com.landaRen.sdk.inner.extend

import org.json.JSONArray
import java.util.NoSuchElementException

/**
 * A null receiver counts as empty.
 */
fun JSONArray?.isNullOrEmpty() = this == null || this.length() == 0

fun JSONArray.isEmpty() = this.length() == 0

inline fun JSONArray.forEach(action: (value: Any) -> Unit) {
    for (index in 0 until this.length()) {
        action(get(index))
    }
}

inline fun JSONArray.firstOrNull(predicate: (Any) -> Boolean): Any? {
    for (index in 0 until this.length()) {
        val any = get(index)
        if (predicate(any)) return any
    }
    return null
}

/**
 * Throws NoSuchElementException whenever nothing matches, even when the array is not empty.
 */
inline fun JSONArray.first(predicate: (Any) -> Boolean): Any {
    for (index in 0 until this.length()) {
        val any = get(index)
        if (predicate(any)) return any
    }
    throw NoSuchElementException("List is empty.")
}
