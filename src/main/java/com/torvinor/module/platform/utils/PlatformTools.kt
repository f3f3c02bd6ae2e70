package com.torvinor.module.platform.utils

import com.landaren.combo.language.MultiLangManager
import com.torvinor.module.platform.data.SDKData

/**
 * Platform-layer shortcuts: texts from the language table and the channel's init answer.
 */
object PlatformTools {
    @JvmStatic
    fun getString(key: String): String = MultiLangManager.getString(key)

    @JvmStatic
    fun getInitData(): SDKData.InitData = SDKData.getInstance().initData
}
