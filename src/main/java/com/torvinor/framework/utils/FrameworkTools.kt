package com.torvinor.framework.utils

import com.torvinor.framework.toIntSafely

/**
 * Small conversions the framework handlers share.
 */
object FrameworkTools {
    @JvmStatic
    fun stringToIntSafely(value: String?, default: Int): Int = value.toIntSafely(default)
}
