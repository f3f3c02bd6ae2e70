package com.torvinor.module.ua.constants

import android.net.Uri
import com.landaren.combo.config.ConfigCenter

/**
 * Where the agreement pages live: the settings' "uaWebPage" URL of the environment last set with
 * [setEnv] (the current one until then), with the page's parameters in its query.
 */
object UADomain {
    private var env: Int? = null
    private var gameBiz: String? = null

    fun setEnv(env: Int, gameBiz: String?) {
        this.env = env
        this.gameBiz = gameBiz
    }

    /** The page of agreement [type] (1 user agreement, 2 privacy policy) for this app and language. */
    fun getAgreementUrl(type: Int, appId: String, lang: String, gameVersion: String, gameBiz: String): String {
        val config = env?.let { ConfigCenter.loadConfig(it, this.gameBiz) } ?: ConfigCenter.currentConfig()
        return Uri.parse(config.url("uaWebPage")).buildUpon()
            .appendQueryParameter("type", type.toString())
            .appendQueryParameter("app_id", appId)
            .appendQueryParameter("lang", lang)
            .appendQueryParameter("game_version", gameVersion)
            .appendQueryParameter("game_biz", gameBiz)
            .build().toString()
    }
}
