package com.landaRen.support.utils

import java.util.IllegalFormatException
import java.util.Locale

/** String helpers. */
object StringUtils {
    /**
     * `String.format` that never throws: a null pattern gives "", and a pattern that does not
     * match its arguments is returned unformatted.
     */
    @JvmStatic
    fun safeFormat(format: String?, vararg args: Any?): String {
        if (format == null) return ""
        return try {
            String.format(Locale.getDefault(), format, *args)
        } catch (e: IllegalFormatException) {
            LogUtils.w("safeFormat: bad pattern $format", e)
            format
        }
    }
}
