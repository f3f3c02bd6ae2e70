// Stand-in for the user-agreement server and the consent part of the dynamic client config.
package com.landaren.stub.server

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Paths (relative to the stand-in's base URL; the settings' "uaApi" URL is `<base>ua/`, and the
 * url id "getDynamicClientConfig" is `<base>combo/getDynamicClientConfig`):
 * - POST ua/agreement/compareVersion `{app_id, language, major, minimum}`: the app's current
 *   agreement and whether the client's version differs from it.
 * - POST ua/agreement/marketing/info `{uid, token, country_code}`: the marketing agreement with
 *   the reason to show it (new / updated since the account's last answer / no change); an empty
 *   token is refused with retcode -100.
 * - POST ua/agreement/marketing/operate `{agreement_id, agreement_version, operation, token, uid}`:
 *   records ACCEPT or DENY for the account.
 * - GET combo/getDynamicClientConfig: whether the consent banner is on, and the region.
 */
object UaRoutes {
    const val MARKETING_AGREEMENT_ID = 1001L

    /** Current agreement version per app id; apps not listed are at 1.0. */
    val agreementVersions = ConcurrentHashMap<String, Pair<Long, Long>>()

    @Volatile
    var marketingVersion = 1L

    /** Each account's last marketing answer: version answered and "ACCEPT" or "DENY". */
    val marketingAnswers = ConcurrentHashMap<String, Pair<Long, String>>()

    @Volatile
    var consentBannerEnabled = true

    @Volatile
    var consentRegion = "EU"

    fun install() {
        StandInServer.route("POST", "ua/agreement/compareVersion") { request ->
            val body = StandInServer.bodyJson(request)
            val appId = body.str("app_id")
            val (major, minimum) = agreementVersions[appId] ?: (1L to 0L)
            val modified = body.long("major") != major || body.long("minimum") != minimum
            StandInServer.ok(JsonObject().apply {
                addProperty("is_modified", modified)
                add("user_agreement", JsonObject().apply {
                    addProperty("app_id", appId.toLongOrNull() ?: 0L)
                    addProperty("language", body.str("language"))
                    addProperty("major", major)
                    addProperty("minimum", minimum)
                })
            })
        }
        StandInServer.route("POST", "ua/agreement/marketing/info") { request ->
            val body = StandInServer.bodyJson(request)
            if (body.str("token").isEmpty()) return@route StandInServer.envelope(-100, "token invalid")
            val answered = marketingAnswers[body.str("uid")]
            val reason = when {
                answered == null -> "NEW_AGREEMENT"
                answered.first < marketingVersion -> "AGREEMENT_UPDATE"
                else -> "NO_CHANGE"
            }
            StandInServer.ok(mapOf("agreements" to listOf(mapOf(
                "agreement_id" to MARKETING_AGREEMENT_ID,
                "agreement_version" to marketingVersion,
                "reason" to reason,
                "title" to "I agree to receive news and offers.",
                "url" to "${StandInServer.baseUrl}ua/pages/marketing",
            ))))
        }
        StandInServer.route("POST", "ua/agreement/marketing/operate") { request ->
            val body = StandInServer.bodyJson(request)
            val operation = body.str("operation")
            when {
                body.str("token").isEmpty() -> StandInServer.envelope(-100, "token invalid")
                body.long("agreement_id") != MARKETING_AGREEMENT_ID -> StandInServer.envelope(-1, "unknown agreement")
                operation != "ACCEPT" && operation != "DENY" -> StandInServer.envelope(-1, "unknown operation")
                else -> {
                    marketingAnswers[body.str("uid")] = body.long("agreement_version") to operation
                    StandInServer.ok()
                }
            }
        }
        StandInServer.route("GET", "combo/getDynamicClientConfig") { _ ->
            StandInServer.ok(mapOf("enable_consent_banner" to consentBannerEnabled, "region_code" to consentRegion))
        }
    }

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun JsonObject.long(key: String): Long = str(key).toLongOrNull() ?: 0L
}
