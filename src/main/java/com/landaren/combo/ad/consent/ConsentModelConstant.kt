package com.landaren.combo.ad.consent

import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder

/** Fixed parts of the consent config request. */
internal object ConsentModelConstant {
    /** The dynamic-config key under which the server keeps the consent banner settings. */
    const val CONFIG_KEY = "consent_banner"

    /** A GET for this app's consent settings: `?app_id=&client_type=&key=`. */
    val dynamicConfigRequestConfig: (OkHttpRequestBuilder) -> OkHttpRequestBuilder = { builder ->
        builder.get().queries(
            "app_id" to ConfigCenter.currentConfig().appId,
            "client_type" to SDKInfo.clientType,
            "key" to CONFIG_KEY,
        )
    }
}
