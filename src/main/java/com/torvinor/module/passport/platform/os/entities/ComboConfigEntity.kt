package com.torvinor.module.passport.platform.os.entities

import com.landaren.platform.account.oversea.sdk.TorvoVexProducts
import com.landaren.platform.account.oversea.sdk.WebviewTheme

/** The passport settings read from the `combo_porte_os_config_json` resource for the current env. */
data class ComboConfigEntity(
    val product: TorvoVexProducts,
    val twitterKey: String,
    val twitterClientId: String,
    val googleClientId: String,
    val theme: WebviewTheme,
    val defaultPassport: Boolean,
    val communityAuthorizeKey: String,
    val enableGeetest4: Boolean,
    val abTestConfig: ComboABTestConfigEntity,
)
