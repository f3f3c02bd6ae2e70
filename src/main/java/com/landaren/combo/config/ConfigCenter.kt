package com.landaren.combo.config

import com.torvinor.openapi.ComboApplication
import org.json.JSONArray
import org.json.JSONObject

/**
 * The host's settings for the SDK. The host app ships them as the asset `combo_settings.json`
 * (read through ComboApplication's context), or hands them in with [load]. Shape:
 *
 * ```
 * { "env": 2, "oversea": true, "game": "...", "client_type": 2,
 *   "game_biz": "...", "app_id": 1, "app_key": "...", "passport_app_id": "...",
 *   "passport_env": 2, "domain_prefix": "", "horizontal": true,
 *   "urls": { "loadConfig": "http://127.0.0.1:8080/...", "sdkTrackingUrl": "...", ... },
 *   "extensions": { "channel_id": "1", "sub_channel_id": "1", "channel_version": "..." },
 *   "switches": { "list_goods_work_mode": 1, ... },
 *   "webview_config": { "inner_open_ab_test_config": [ ... ] },
 *   "environments": [ { "env": 1, ...any of the per-environment keys above... } ] }
 * ```
 * Top-level per-environment keys are the defaults; an "environments" entry with the same "env"
 * overrides them (its "urls" are merged key by key).
 */
object ConfigCenter {

    const val SETTINGS_ASSET = "combo_settings.json"

    private var settings: JSONObject? = null
    private var current: EnvConfig? = null

    /** Takes the settings from a JSON text; the current environment becomes the settings' "env". */
    @Synchronized
    fun load(json: String) {
        val parsed = JSONObject(json)
        settings = parsed
        current = buildEnvConfig(parsed, parsed.optInt("env", 0), null)
    }

    /** Whether settings were loaded, from [load] or from the host's asset. */
    fun hasSettings(): Boolean = settings() != null

    /** The environment number the host's settings start in. */
    fun defaultEnv(): Int = settings()?.optInt("env", 0) ?: 0

    @Synchronized
    fun currentConfig(): EnvConfig {
        current?.let { return it }
        val s = settings() ?: return buildEnvConfig(JSONObject(), 0, null)
        return buildEnvConfig(s, s.optInt("env", 0), null).also { current = it }
    }

    @JvmOverloads
    fun loadConfig(env: Int, gameBiz: String? = null): EnvConfig =
        buildEnvConfig(settings() ?: JSONObject(), env, gameBiz)

    /** Switches the current environment (and game biz). */
    @Synchronized
    fun setEnv(env: Int, gameBiz: String?) {
        current = loadConfig(env, gameBiz)
    }

    fun prodConfig(): ProdConfig = ProdConfig(toMap(settings()?.optJSONObject("switches")))

    fun packageConfig(): PackageConfig = PackageConfig(settings()?.optJSONObject("webview_config") ?: JSONObject())

    fun runtimeConfig(): RuntimeConfig = RuntimeConfig(settings() ?: JSONObject())

    @Synchronized
    private fun settings(): JSONObject? {
        settings?.let { return it }
        val context = ComboApplication.getContext() ?: return null
        val text = try {
            context.assets.open(SETTINGS_ASSET).bufferedReader().use { it.readText() }
        } catch (e: java.io.IOException) {
            return null
        }
        return JSONObject(text).also { settings = it }
    }

    private fun buildEnvConfig(s: JSONObject, env: Int, gameBiz: String?): EnvConfig {
        val override = s.optJSONArray("environments")?.let { list ->
            (0 until list.length()).map { list.optJSONObject(it) }.firstOrNull { it?.optInt("env", Int.MIN_VALUE) == env }
        } ?: JSONObject()
        fun pick(key: String): Any? = if (override.has(key)) override.opt(key) else s.opt(key)
        val urls = LinkedHashMap<String, String>()
        listOf(s.optJSONObject("urls"), override.optJSONObject("urls")).forEach { obj ->
            obj?.keys()?.forEach { key -> urls[key] = obj.optString(key) }
        }
        return EnvConfig(
            env = env,
            gameBiz = gameBiz ?: pick("game_biz")?.toString() ?: "",
            appId = pick("app_id")?.toString()?.toIntOrNull() ?: 0,
            appKey = pick("app_key")?.toString() ?: "",
            domainPrefix = pick("domain_prefix")?.toString(),
            horizontal = pick("horizontal") as? Boolean ?: true,
            passportAppId = pick("passport_app_id")?.toString() ?: "",
            passportEnv = pick("passport_env")?.toString()?.toIntOrNull() ?: env,
            isOversea = pick("oversea") as? Boolean ?: true,
            urls = urls
        )
    }

    internal fun toMap(obj: JSONObject?): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        obj?.keys()?.forEach { key ->
            map[key] = when (val v = obj.opt(key)) {
                JSONObject.NULL -> null
                is JSONObject -> toMap(v)
                is JSONArray -> (0 until v.length()).map { v.opt(it) }
                else -> v
            }
        }
        return map
    }

    /**
     * The product switches (the settings' "switches"): values keep their JSON types (Boolean,
     * Int, Double, String, ...).
     */
    class ProdConfig(val config: Map<String, Any?>) {
        @JvmName("configMap")
        fun getConfig(): Map<String, Any?> = config
    }

    /** Package-level settings: the web view configuration. */
    class PackageConfig(private val webView: JSONObject) {
        fun webViewConfig(): JSONObject = webView
    }

    /** Run-time facts about the game package: client type, game code and channel extensions. */
    class RuntimeConfig(private val s: JSONObject) {
        fun load(key: String): String? = s.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()

        fun game(): String = s.optString("game", "")

        fun extensionValue(key: String): String? =
            s.optJSONObject("extensions")?.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()
    }
}
