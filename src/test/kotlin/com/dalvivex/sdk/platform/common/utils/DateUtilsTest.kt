/*
 * Checks that DateUtils formats month names in the language whose code it is given, and that a
 * string it cannot parse yields 0 instead of an error.
 */
package com.dalvivex.sdk.platform.common.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DateUtilsTest {
    private val utc = TimeZone.getTimeZone("UTC")

    @Test
    fun languageCodePicksTheMonthNamesAndUnknownCodesUseTheDeviceLocale() {
        // Fixing the default locale to English makes the EN-GB case expect English month names on
        // any machine running the test.
        Locale.setDefault(Locale.ENGLISH)
        // 2024-01-15 12:00 UTC
        val time = DateUtils.safeParse("yyyy-MM-dd HH:mm", "2024-01-15 12:00", utc)

        assertEquals(1705320000000L, time)
        assertEquals("Januar", DateUtils.safeDateFormat("MMMM", time, "de"))
        assertEquals("January", DateUtils.safeDateFormat("MMMM", time, "EN-GB"))
    }

    @Test
    fun unparsableDateGivesZero() {
        assertEquals(0L, DateUtils.safeParse("yyyy-MM-dd", "not a date", utc))
    }
}
