package com.dalvivex.sdk.platform.common.utils

import com.landaren.combo.language.MultiLangManager

/** Texts of the platform SDK's screens, looked up in the current language table by key. */
object OSTools {
    /** The text for [key], or the key itself when the table lacks it. */
    @JvmStatic
    fun getString(key: String): String = MultiLangManager.getString(key)
}
