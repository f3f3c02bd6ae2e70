package com.landaren.combo.account

import android.text.TextUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.interf.IChannelModule
import com.torvinor.module.platform.ProductListCallback
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.utils.PlatformTools
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The combo layer's view of one login session: whether init succeeded, the role the game
 * reported, the gate before entering the game and the order id that a payment starts with. It
 * reads the signed-in account from the channel module that AccountModule hands it.
 */
object ComboLoginManager {

    interface IWillEnterGameCallback {
        fun onSuccess()
        fun needAntiIndulgence(msg: String?)
        fun needRealName()
        fun needGuardian()
    }

    interface ICreateOrderIdCallback {
        fun onSuccess(realOrderId: String?, realAmount: Int?, foreignSerialNo: String?, encodedOid: String?)
        fun onFailure(code: Int, message: String)
    }

    interface IFetchPriceTierCallback {
        fun onSuccess(message: String?, code: Int)
        fun onFailure(message: String?, code: Int)
    }

    interface IComboLogoutCallback {
        fun onLogout()
    }

    @Volatile
    private var channel: IChannelModule? = null

    @Volatile
    private var logoutCallback: IComboLogoutCallback? = null

    /** Null until init ends; then true or false. */
    @Volatile
    var initResult: Boolean? = null
        private set

    @Volatile
    var initFailureMessage: String? = null
        private set

    /** The role params of the last enter-game call, as the game sent them. */
    @Volatile
    var enteredGameParams: String? = null
        private set

    fun setAccountModuleImpl(module: IChannelModule) {
        channel = module
    }

    fun setComboLogoutCallback(callback: IComboLogoutCallback) {
        logoutCallback = callback
    }

    /** Called by the channel when the player logs out: the session's role data ends with it. */
    fun onLogout() {
        enteredGameParams = null
        SDKData.getInstance().gameData.clear()
        SdkConfig.getInstance().gameConfig.apply { roleId = ""; region = "" }
        logoutCallback?.onLogout()
    }

    /** A successful init: the init data comes from the channel (its user centre). */
    fun initSuccess() {
        initResult = true
        initFailureMessage = null
        SDKData.getInstance().initData = SDKData.InitData(enableUserCenter = channel?.hasUserCenter() == true)
    }

    fun initFailure(message: String?) {
        initResult = false
        initFailureMessage = message
    }

    /**
     * The login answer for the game: the account id, its token and type; with [withPlatformResult]
     * also the channel's whole login result ("platform_login_result").
     */
    fun userData(withPlatformResult: Boolean): Map<String, Any?> {
        val module = channel ?: return emptyMap()
        val login = module.loginData?.data?.let { JSONObject(it) } ?: JSONObject()
        val data = linkedMapOf<String, Any?>(
            "open_id" to module.accountId,
            "combo_token" to login.optString("token"),
            "account_type" to module.accountType,
            "guest" to login.optBoolean("guest"),
            "country" to login.optString("country")
        )
        if (withPlatformResult) data["platform_login_result"] = login.toString()
        return data
    }

    /**
     * Stores the role fields of [params] ({"roleId", "serverId", "roleLevel"}, also accepted in
     * snake case); fields the game left out keep their value.
     */
    fun resolveUserData(params: String?) {
        if (params.isNullOrBlank()) return
        val json = try {
            JSONObject(params)
        } catch (e: Exception) {
            return
        }
        val game = SDKData.getInstance().gameData
        field(json, "roleId", "role_id")?.let { game.roleId = it }
        field(json, "serverId", "server_id")?.let { game.serverId = it }
        field(json, "roleLevel", "role_level")?.let { game.roleLevel = it }
        SdkConfig.getInstance().gameConfig.apply { roleId = game.roleId; region = game.serverId }
    }

    private fun field(json: JSONObject, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> json.opt(key)?.toString()?.takeIf { it.isNotEmpty() } }

    /**
     * The gate before the game session starts: a player who is not signed in may not enter; a
     * channel that requires real names sends a player without one to the real-name flow.
     */
    fun startWillEnterGame(callback: IWillEnterGameCallback) {
        val module = channel
        if (module == null || TextUtils.isEmpty(module.accountId)) {
            callback.needAntiIndulgence(PlatformTools.getString("login_failed_default_content"))
            return
        }
        if (ConfigCenter.runtimeConfig().load("real_name_required") == "true" && !module.isAccountRealName) {
            callback.needRealName()
            return
        }
        callback.onSuccess()
    }

    fun enterGameSuccess(params: String?) {
        enteredGameParams = params
    }

    /**
     * Checks the order the game asks for and names it. The platform pay client creates the server
     * order itself from these values, so the id is the game's own when it gave one, or a new one.
     */
    fun createOrderId(
        amount: Int?, gameProductId: String?, currency: String?, productName: String?,
        productDesc: String?, orderId: String?, notifyUrl: String?, priceTier: String?,
        expend: String?, extension: Map<String, String>?, goodsPlat: String?, bizMeta: String?,
        callback: ICreateOrderIdCallback
    ) {
        if (TextUtils.isEmpty(channel?.accountId)) {
            callback.onFailure(-107, "not logged in")
            return
        }
        if (TextUtils.isEmpty(gameProductId)) {
            callback.onFailure(-107, "empty product id")
            return
        }
        if (amount == null || amount < 0) {
            callback.onFailure(-107, "invalid amount: $amount")
            return
        }
        val realOrderId = if (TextUtils.isEmpty(orderId)) UUID.randomUUID().toString().replace("-", "") else orderId
        callback.onSuccess(realOrderId, amount, extension?.get("foreign_serial"), extension?.get("encode_order"))
    }

    /**
     * Prices of the price tiers the game names (params: {"currency", "data": [{product_id,
     * price_tier}]}), asked of the platform's price-tier API; [ProductListCallback] answers the
     * game with them (as login_get_product_list), so [callback] hears only params it cannot read.
     */
    fun fetchPriceTier(params: String?, callback: IFetchPriceTierCallback) {
        val json: JSONObject
        val products = try {
            json = JSONObject(params ?: "{}")
            JSONArray(json.opt("data")?.toString() ?: "[]")
        } catch (e: Exception) {
            callback.onFailure("bad params: ${e.message}", -1)
            return
        }
        val currency = Ref.ObjectRef<String>().apply { element = json.optString("currency") }
        ComboNetClient.default().requestWithUrlId("priceTierList")
            .withRequestConfig { it.post(mapOf("currency" to currency.element)) }
            .enqueue(ProductListCallback(products, currency))
    }

    /**
     * An environment switch voids the init of the old environment: the next init loads the
     * config of the new one.
     */
    fun loadConfigWhenSetEnvironment() {
        initResult = null
        initFailureMessage = null
    }
}
