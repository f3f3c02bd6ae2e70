package com.torvinor.module.ua.data.source.remote

import com.torvinor.module.ua.UAContext
import com.torvinor.module.ua.data.MarketingAgreementInfoEntity
import com.torvinor.module.ua.data.UserAgreementInfoEntity
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter

/**
 * The user-agreement server. Its base URL is the settings' "uaApi" URL (ending in "/"); every call
 * is a JSON POST answered in the `{retcode, message, data}` envelope:
 * - [PATH_COMPARE] `{app_id, language, major, minimum}` → [UserAgreementInfoEntity]
 * - [PATH_MARKETING_INFO] `{app_id, uid, token, country_code}` → [MarketingAgreementInfoEntity]
 * - [PATH_MARKETING_OPERATE] `{agreement_id, agreement_version, operation, token, uid}` → empty data
 */
object UAServerApi {
    const val PATH_COMPARE = "agreement/compareVersion"
    const val PATH_MARKETING_INFO = "agreement/marketing/info"
    const val PATH_MARKETING_OPERATE = "agreement/marketing/operate"

    /** Asks whether the version major.minimum of this app's agreement is still the current one. */
    fun compareProtocolVersion(major: Long, minimum: Long, callback: ComboResponseCallback<UserAgreementInfoEntity>) {
        post(PATH_COMPARE, mapOf(
            "app_id" to UAContext.appId,
            "language" to UAContext.language,
            "major" to major,
            "minimum" to minimum,
        ), callback)
    }

    /** Fetches the marketing agreements offered to the account [uid]. */
    fun getAgreementInfo(uid: String, token: String, countryCode: String, callback: ComboResponseCallback<MarketingAgreementInfoEntity>) {
        post(PATH_MARKETING_INFO, mapOf(
            "app_id" to UAContext.appId,
            "uid" to uid,
            "token" to token,
            "country_code" to countryCode,
        ), callback)
    }

    /** Records the user's marketing choice ("operation": ACCEPT or DENY). */
    fun operateAgreement(params: Map<String, String>, callback: ComboResponseCallback<Any>) {
        post(PATH_MARKETING_OPERATE, params, callback)
    }

    private fun <T> post(path: String, body: Map<String, Any?>, callback: ComboResponseCallback<T>) {
        ComboNetClient.default()
            .requestUrl(ConfigCenter.currentConfig().url("uaApi") + path)
            .withRequestConfig { it.post(body) }
            .enqueue(callback)
    }
}
