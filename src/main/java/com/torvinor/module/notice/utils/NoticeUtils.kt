/*
 * Shared helpers for the notice module. They read role and account values from the account channel
 * and build announcement URLs by merging common query parameters into an existing query. They also
 * store the announcement URL in preferences and keep a per-day set of ids there. appendCommonQuery
 * gathers region, bundle id, platform and channel, plus lrsag and country for oversea configs, and
 * passes them to replaceOrAddQuery. The day-set helpers key their stored map by dataFormat applied
 * to the current date.
 */
package com.torvinor.module.notice.utils

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.GsonUtils
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.support.ToastUtils
import com.landaren.platform.utilities.LogRetentionHelper
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet

object NoticeUtils {
    @JvmField
    val dataFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd")
    const val ANNOUNCE_URL = "announce_url"

    val accountCountry: String?
        get() = try {
            ComboInternal.accountChannelInternal().loginData?.data?.let {
                if (it.isNotEmpty()) JSONObject(it).optString("country") else null
            }
        } catch (t: Throwable) {
            null
        }

    val packageName: String
        get() {
            val context = ComboApplication.getContext()
            // Other client types return the package name unchanged.
            var packageName = context.applicationInfo.packageName
            // client types 27 and 28 report a suffixed bundle id
            when (SDKInfo.getClientType()) {
                27 -> packageName += ".douyinios"
                28 -> packageName += ".douyinandroid"
            }
            return packageName
        }

    fun saveAnnounceUrl(context: Context?, url: String?) {
        PreferenceTools.saveString(context, ANNOUNCE_URL, url)
    }

    fun getAnnounceUrl(context: Context?): String? {
        return PreferenceTools.getString(context, ANNOUNCE_URL)
    }

    fun showToast(key: String) {
        ToastUtils.show(getString(key))
    }

    fun getString(key: String): String {
        return MultiLangManager.getString(key)
    }

    val level: String
        get() = ComboInternal.accountChannelInternal().roleLevel

    val uid: String
        get() = ComboInternal.accountChannelInternal().roleId

    val region: String
        get() = ComboInternal.accountChannelInternal().serverId

    /**
     * Null or empty input gives an empty string, while a key missing from the query gives null.
     */
    fun getUriQuery(uriStr: String?, key: String?): String? {
        if (TextUtils.isEmpty(uriStr)) {
            return ""
        }
        val uri = Uri.parse(uriStr)
        return uri.getQueryParameter(key)
    }

    /**
     * Rebuilds the query in its original key order: an existing key takes the map's value when it
     * is non-empty, else keeps its own, and is removed from the passed map. Leftover non-empty
     * entries are appended after, e.g. "?a=1&b=2" with {b:"9", c:"3"} becomes "?a=1&b=9&c=3". A
     * repeated key keeps only its first value.
     */
    fun replaceOrAddQuery(uriStr: String?, keyValyMap: MutableMap<String?, String?>?): String {
        if (TextUtils.isEmpty(uriStr)) {
            return ""
        }
        val uri: Uri = Uri.parse(uriStr)
        val uriBuilder: Uri.Builder = uri.buildUpon().clearQuery()
        for (key in uri.queryParameterNames) {
            val queryValue: String?
            if (keyValyMap != null && keyValyMap.containsKey(key)) {
                queryValue = if (TextUtils.isEmpty(keyValyMap[key])) uri.getQueryParameter(key) else keyValyMap[key]
                keyValyMap.remove(key)
            } else {
                queryValue = uri.getQueryParameter(key)
            }
            uriBuilder.appendQueryParameter(key, queryValue)
        }
        if (keyValyMap != null) {
            for ((key, value) in keyValyMap) {
                if (TextUtils.isEmpty(value)) {
                    continue
                }
                uriBuilder.appendQueryParameter(key, value)
            }
        }
        return uriBuilder.build().toString()
    }

    fun appendCommonQuery(uriStr: String?): String {
        val commonQuerys: MutableMap<String?, String?> = mutableMapOf()
        commonQuerys["region"] = region
        commonQuerys["bundle_id"] = packageName
        commonQuerys["platform"] = "android"
        commonQuerys["channel_id"] = SDKInfo.getChannelId().toString() + ""
        // Only oversea configs add lrsag, and country only when the account has a non-empty one.
        if (ConfigCenter.currentConfig().isOversea) {
            commonQuerys["lrsag"] = LogRetentionHelper.getLrsag().code.toString()
            val country = accountCountry
            if (country != null && country.length > 0) {
                commonQuerys["country"] = country
            }
        }
        // Existing query keys with the same names are overwritten by these values.
        return replaceOrAddQuery(uriStr, commonQuerys)
    }

    fun removeLastChar(url: String?): String? {
        // Strips a single trailing question mark, so "a?" becomes "a"; null comes back as null.
        if (url != null && url!!.endsWith("?")) return url!!.substring(0, url!!.length - 1)
        return url
    }

    /**
     * Reads a JSON map of day key to id list from preferences and returns only today's list as a
     * new set; an empty store or no entry for today gives an empty set.
     */
    fun getTodaySet(context: Context): Set<String?> {
        val today = dataFormat.format(Date())
        val temp: Map<String?, MutableList<String?>?>? =
            GsonUtils.toMaps<String?, MutableList<String?>?>(
                PreferenceTools.getString(context, "combo_sdk_pic_notice_no_interruptions", "no_interruptions")
            )
        if (temp.isNullOrEmpty()) {
            return LinkedHashSet()
        }
        return temp[today]?.toMutableSet() ?: LinkedHashSet()
    }

    fun updateTodaySet(context: Context, data: Set<String?>) {
        val today: String = dataFormat.format(Date())
        // The stored map is replaced by one holding only today's entry, so earlier days are
        // dropped.
        PreferenceTools.saveString(
            context,
            "combo_sdk_pic_notice_no_interruptions",
            "no_interruptions",
            GsonUtils.toString(mapOf(today to data))
        )
    }

    /**
     * Joins role id, server id and the given id with underscores, e.g. role 7, server 3, id 12
     * gives "7_3_12".
     */
    fun getPicShowValue(id: Int): String {
        return "${uid}_${region}_$id"
    }
}
