/*
 * Formats and parses dates with SimpleDateFormat objects cached by pattern and locale, one per
 * thread through a ThreadLocal, since a SimpleDateFormat holds mutable state. getLocale turns a
 * language string into the Locale used in the cache key. The three public methods share that
 * cache, so each sets the formatter's time zone just before use. Any failure is caught and logged,
 * giving "" when formatting and 0 when parsing.
 */
package com.dalvivex.sdk.platform.common.utils

import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

object DateUtils {
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Entries are added and never removed, so the map holds one ThreadLocal for each distinct
     * pattern and locale pair ever used.
     */
    private val dateFormatHolder = ConcurrentHashMap<Pair<String, Locale>, ThreadLocal<SimpleDateFormat>>()

    /**
     * Matches the exact string, case-sensitive, so "EN-US" or "en_US" falls to the device default;
     * "default" and unknown values read Locale.getDefault() at each call, so a changed device
     * locale gives a new cache key.
     */
    private fun getLocale(localeLanguage: String): Locale {
        m__m?.takeIf { it.isRedirect(0) }?.run {
            return invocationDispatch(0, this@DateUtils, localeLanguage) as Locale
        } ?: run {
            return when (localeLanguage) {
                Locale.ENGLISH.language -> {
                    Locale.ENGLISH
                }
                Locale.JAPANESE.language -> {
                    Locale.JAPANESE
                }
                /**
                 * 西班牙（西班牙语，**es**）
                 *
                 * 葡萄牙（葡萄牙语，**pt**）
                 *
                 * 法国（法语，**fr**）
                 *
                 * 德国（德语，**de**）
                 *
                 * 印度尼西亚（印尼语，**id**）
                 *
                 * 泰国（泰语，**th**）
                 *
                 * 越南（越南语，**vi**）
                 *
                 * 土耳其（土耳其语，**tr**）
                 *
                 * 俄罗斯（俄语，**ru**）
                 *
                 * 意大利（意大利语，**it**）
                 */
                "es" -> {
                    SPANISH
                }
                "pt" -> {
                    PORTUGUESE
                }
                Locale.FRENCH.language -> {
                    Locale.FRENCH
                }
                Locale.GERMAN.language -> {
                    // Plain "de" gives Locale.GERMANY, with its country, while "fr" gives
                    // Locale.FRENCH with none, so these keys differ from the language-only ones.
                    Locale.GERMANY
                }
                "id" -> {
                    INDONESIA
                }
                "th" -> {
                    THAILAND
                }
                "vi" -> {
                    VIETNAM
                }
                "tr" -> {
                    TURKISH
                }
                "ru" -> {
                    RUSSIAN
                }
                Locale.ITALIAN.language -> {
                    Locale.ITALIAN
                }
                Locale.KOREAN.language -> {
                    Locale.KOREAN
                }
                "en-us" -> {
                    Locale.ENGLISH
                }
                "zh-cn" -> {
                    Locale.CHINESE
                }
                "zh-tw" -> {
                    Locale.TRADITIONAL_CHINESE
                }

                "de-de" -> {
                    Locale.GERMANY
                }
                "es-es" -> {
                    SPANISH
                }
                "fr-fr" -> {
                    Locale.FRENCH
                }
                "id-id" -> {
                    INDONESIA
                }
                "it-it" -> {
                    Locale.ITALIAN
                }
                "ja-jp" -> {
                    Locale.JAPANESE
                }
                "ko-kr" -> {
                    Locale.KOREAN
                }
                "pt-pt" -> {
                    PORTUGUESE
                }
                "ru-ru" -> {
                    RUSSIAN
                }
                "th-th" -> {
                    THAILAND
                }
                "tr-tr" -> {
                    TURKISH
                }
                "vi-vn" -> {
                    VIETNAM
                }
                "default" -> {
                    Locale.getDefault()
                }
                else -> {
                    Locale.getDefault()
                }
            }
        }
    }

    /**
     * 按 pattern 格式化日期的安全封装，出错时返回空字符串
     */
    fun safeDateFormat(
        pattern: String,
        millSeconds: Long,
        localeLanguage: String = "default"
    ): String {
        m__m?.takeIf { it.isRedirect(1) }?.run {
            return invocationDispatch(1, this@DateUtils, pattern, millSeconds, localeLanguage) as String
        } ?: run {
            try {
                // The formatter is built on first get() in each thread, with a GregorianCalendar
                // for the locale, so fields are always counted on the Gregorian calendar.
                val locale = getLocale(localeLanguage)
                val key = pattern to locale
                if (dateFormatHolder[key] == null) {
                    val threadLocal = object : ThreadLocal<SimpleDateFormat>() {
                        override fun initialValue(): SimpleDateFormat {
                            return SimpleDateFormat(pattern, locale).also {
                                it.calendar = GregorianCalendar(locale)
                            }
                        }
                    }
                    dateFormatHolder[key] = threadLocal
                }
                // The device default zone is set on each call. It replaces any zone left by
                // safeDateFormatLocale or safeParse with the same pattern and locale.
                dateFormatHolder[key]?.get()?.apply {
                    timeZone = TimeZone.getDefault()
                }
                // For example, pattern "yyyy-MM-dd" with millSeconds 0 gives "1970-01-01" when the
                // device zone is UTC.
                return (dateFormatHolder[key]?.get()?.format(Date(millSeconds)) ?: "")
            } catch (t: Throwable) {
                // An invalid pattern makes get() throw from initialValue; the ThreadLocal stays
                // cached, so each later call with that pattern also returns "".
                LogUtils.d("dateFormat:format error", t)
                return ""
            }
        }
    }

    /**
     * 按语言对应的默认日期时间格式（[DateFormat.MEDIUM]）格式化日期，
     * 使用 formatTimeZone 时区，出错时返回空字符串
     */
    fun safeDateFormatLocale(
        millSeconds: Long,
        formatTimeZone: TimeZone,
        localeLanguage: String = "default"
    ): String {
        m__m?.takeIf { it.isRedirect(2) }?.run {
            return invocationDispatch(2, this@DateUtils, millSeconds, formatTimeZone, localeLanguage) as String
        } ?: run {
            try {
                val locale = getLocale(localeLanguage)
                // The pattern comes from the locale's MEDIUM date and time style, so it shares a
                // cache entry with any explicit pattern equal to it; a failed cast is caught below
                // and gives "".
                val pattern = (SimpleDateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.MEDIUM,
                    locale
                ) as SimpleDateFormat).toPattern()
                val key = pattern to locale
                if (dateFormatHolder[key] == null) {
                    val threadLocal = object : ThreadLocal<SimpleDateFormat>() {
                        override fun initialValue(): SimpleDateFormat {
                            return SimpleDateFormat(pattern, locale).also {
                                it.calendar = GregorianCalendar(locale)
                            }
                        }
                    }
                    dateFormatHolder[key] = threadLocal
                }
                dateFormatHolder[key]?.get()?.apply {
                    // The zone passed by the caller is set on every call, because safeDateFormat
                    // or safeParse may have left another zone on the same formatter.
                    timeZone = formatTimeZone
                }
                return (dateFormatHolder[key]?.get()?.format(Date(millSeconds)) ?: "")
            } catch (t: Throwable) {
                LogUtils.d("dateFormat:format error", t)
                return ""
            }
        }
    }

    /**
     * 按 pattern 和 formatTimeZone 时区解析日期，出错时返回 0
     */
    fun safeParse(
        pattern: String,
        date: String,
        formatTimeZone: TimeZone,
        localeLanguage: String = "default"
    ): Long {
        m__m?.takeIf { it.isRedirect(3) }?.run {
            return invocationDispatch(
                3,
                this@DateUtils,
                pattern,
                date,
                formatTimeZone,
                localeLanguage
            ) as Long
        } ?: run {
            try {
                val locale = getLocale(localeLanguage)
                val key = pattern to locale
                if (dateFormatHolder[key] == null) {
                    val threadLocal = object : ThreadLocal<SimpleDateFormat>() {
                        override fun initialValue(): SimpleDateFormat {
                            return SimpleDateFormat(pattern, locale).also {
                                it.calendar = GregorianCalendar(locale)
                            }
                        }
                    }
                    dateFormatHolder[key] = threadLocal
                }
                // Without this step the formatter would keep whatever zone was last set for this
                // pattern and locale in this thread.
                dateFormatHolder[key]?.get()?.apply {
                    timeZone = formatTimeZone
                }
                // A string that does not match throws and gives 0L, which is also the result for
                // the epoch itself; for example "1970-01-02" with "yyyy-MM-dd" in UTC gives
                // 86400000.
                return (dateFormatHolder[key]?.get()?.parse(date)?.time ?: 0L)
            } catch (t: Throwable) {
                LogUtils.d("dateFormat:parse error", t)
                return 0L
            }
        }
    }

    /**
     * Declared after the methods but initialized when the object is, so they are set before
     * getLocale can run.
     */
    private val SPANISH = Locale.forLanguageTag("es")

    private val PORTUGUESE = Locale.forLanguageTag("pt")

    private val RUSSIAN = Locale.forLanguageTag("ru")

    private val THAILAND = Locale.forLanguageTag("th")

    private val TURKISH = Locale.forLanguageTag("tr")

    private val INDONESIA = Locale.forLanguageTag("id")

    private val VIETNAM = Locale.forLanguageTag("vi")
}
