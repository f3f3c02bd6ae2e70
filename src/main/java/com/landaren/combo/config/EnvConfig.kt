package com.landaren.combo.config

/**
 * One environment's settings: its number, game biz, app ids, passport ids and the URL table.
 */
class EnvConfig(
    val env: Int,
    val gameBiz: String,
    val appId: Int,
    val appKey: String,
    val domainPrefix: String?,
    val horizontal: Boolean,
    val passportAppId: String,
    val passportEnv: Int,
    val isOversea: Boolean,
    private val urls: Map<String, String>
) {
    /** Same as the [isOversea] property, for callers that ask it as a function. */
    @JvmName("isOverseaArea")
    fun isOversea(): Boolean = isOversea

    /**
     * The URL configured under [key] in the settings' "urls" object; "" (and a warning) when the
     * settings do not hold that key.
     */
    fun url(key: String): String {
        val url = urls[key]
        if (url == null) {
            android.util.Log.w("ComboSDK", "ConfigCenter: no url configured for \"$key\"")
        }
        return url ?: ""
    }
}
