package com.torvinor.support.base.utils

/** Small checks. */
object Utility {
    /** Whether [value] is a whole number written in decimal digits (an optional minus sign). */
    @JvmStatic
    fun numberValid(value: String?): Boolean = !value.isNullOrEmpty() && value.matches(Regex("-?\\d+"))
}
