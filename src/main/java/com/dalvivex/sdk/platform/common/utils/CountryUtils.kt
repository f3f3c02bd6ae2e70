package com.dalvivex.sdk.platform.common.utils

import java.util.Locale
import java.util.MissingResourceException

/** The device's country as the order server takes it (ISO 3166 alpha-3, e.g. "USA"). */
object CountryUtils {
    /** Null when the device locale names no country or one without an alpha-3 code. */
    @JvmStatic
    fun getCountry(): String? = try {
        Locale.getDefault().isO3Country.takeIf { it.isNotEmpty() }
    } catch (e: MissingResourceException) {
        null
    }
}
