package com.dalvivex.sdk.platform.module.login.passport

import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.language.MultiLangManager

/** The loading toast around a passport request made from a native screen (not a web page). */
class PassportNativeProgressHelper {
    private var showing = false

    fun showProgressWithLoading(noticeText: String? = null) {
        val text = if (noticeText.isNullOrEmpty()) MultiLangManager.getString("phone_message_request") else noticeText
        ReplaceableUIManager.showToastWithLoading(text)
        showing = true
    }

    fun hideProgressWithLoading() {
        if (!showing) return
        showing = false
        ReplaceableUIManager.closeToastWithLoading()
    }
}
