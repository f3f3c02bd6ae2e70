/*
 * Builds the passport combo configuration from a JSON string resource looked up by name in the
 * application context. Top-level fields give the product, theme, Google client id and flags. The
 * entry in the "environments" array whose "enable_envs" equals ConfigCenter's current env supplies
 * the keys and the nested "abtest" settings. Returns null when the context or matching environment
 * is missing, when the environments array or abtest block is absent or empty, or when app_id or
 * app_key is empty. Any exception is logged, reported and also turned into null.
 */
package com.torvinor.module.passport.platform.os.combo.config

import com.torvinor.module.passport.platform.os.entities.ComboABTestConfigEntity
import com.torvinor.module.passport.platform.os.entities.ComboABTestSceneIds
import com.torvinor.module.passport.platform.os.entities.ComboConfigEntity
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.account.oversea.sdk.TorvoVexProducts
import com.landaren.platform.account.oversea.sdk.WebviewTheme
import org.json.JSONObject

object ComboConfigHandler {

    /**
     * Written during analyzeComboTorvoVexConfig once an environment matches, before the abtest
     * checks, so it can be set even when that call returns null; it stays unchanged on earlier
     * returns.
     */
    var twitterClientId: String? = null

    fun analyzeComboTorvoVexConfig(): ComboConfigEntity? {
        try {
            val context = ComboApplication.getContext() ?: return null
            val res = context.resources
            // An unknown resource name gives id 0, and getString then throws, which the catch
            // below turns into null.
            val resourceId = res.getIdentifier("combo_porte_os_config_json", "string", context.packageName)
            val content = res.getString(resourceId)

            if (content.isEmpty()) {
                return null
            }

            val comboConfig = JSONObject(content)

            val productName = comboConfig.optString("product")
            val product = TorvoVexProducts.fromName(productName)

            // Both flags are false when their keys are absent.
            val defaultPassPortDirectly = comboConfig.optBoolean("default_passport", false)
            val enableGeetest4 = comboConfig.optBoolean("enable_geetest4", false)

            val themeName = comboConfig.optString("webview_theme")
            val theme = WebviewTheme.fromName(themeName)

            val googleClientId = comboConfig.optString("google_client_id")

            val envsJson = comboConfig.optJSONArray("environments")
            if (envsJson == null || envsJson.length() <= 0) {
                PassportLogUtil.d("analyzeComboTorvoVexConfig. envs is empty or null. please check the combo config", )
                return null
            }

            val currentEnv = ConfigCenter.currentConfig().env.toString()
            // Non-object array items become null and are skipped by the safe call in the match
            // below.
            val envConfigs = (0 until envsJson.length()).map { idx -> envsJson.optJSONObject(idx) }
            // The env is compared as a string and the first matching entry wins, so later
            // duplicates for the same env are ignored.
            val targetEnvConfig = envConfigs.firstOrNull { o -> o?.optString("enable_envs") == currentEnv }
            targetEnvConfig ?: return null

            val twitterK = targetEnvConfig.optString("twitter_key")

            val twitterClientIdValue = targetEnvConfig.optString("twitter_client_id")
            twitterClientId = twitterClientIdValue

            val hoyolabAuthorizeKey = targetEnvConfig.optString("hoyolab_authorize_key")

            val abConfigJson = targetEnvConfig.optJSONObject("abtest")
            if (abConfigJson == null || abConfigJson.length() <= 0) {
                PassportLogUtil.d("analyzeComboTorvoVexConfig. abtest is empty or null. please check the combo config")
                return null
            }

            val appId = abConfigJson.optString("app_id")
            val appKey = abConfigJson.optString("app_key")
            // Scene ids that are missing or empty become null here, and the constructor below
            // passes them on as empty strings.
            val sceneId = abConfigJson.optString("scene_id").takeIf { it.isNotEmpty() }
            val userCenterSceneId = abConfigJson.optString("user_center_scene_id").takeIf { it.isNotEmpty() }
            val twitterLoginSceneId = abConfigJson.optString("twitter_login_scene_id").takeIf { it.isNotEmpty() }
            val experimentId = abConfigJson.optString("experiment_id")

            // Only app_id and app_key are required; experiment_id may still be empty.
            if (appId.isEmpty() || appKey.isEmpty()) { return null }

            PassportLogUtil.d("analyzeComboTorvoVexConfig success")
            val comboConfigEntity = ComboConfigEntity(
                product,
                twitterK,
                twitterClientIdValue,
                googleClientId,
                theme,
                defaultPassPortDirectly,
                hoyolabAuthorizeKey,
                enableGeetest4,
                ComboABTestConfigEntity(
                    appId,
                    appKey,
                    ComboABTestSceneIds(
                        userCenterSceneId ?: "",
                        sceneId ?: "",
                        twitterLoginSceneId ?: ""
                    ),
                    experimentId
                )
            )
            return comboConfigEntity
        } catch (e: Exception) {
            // Covers JSON parse errors and a missing resource, and also sends the error report
            // under the "passport/init" tag.
            PassportLogUtil.d("analyzeComboTorvoVexConfig error exception: $e")
            PassportLogUtil.h5LogErrorReport("analyzeComboTorvoVexConfig error exception: $e", "passport/init")
            return null
        }
    }
}
