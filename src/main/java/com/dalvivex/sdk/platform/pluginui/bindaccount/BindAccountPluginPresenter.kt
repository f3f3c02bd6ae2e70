/*
 * Runs the screen that links a signed-in guest to an existing account. The typed name and password
 * are checked locally first. The server's risk check runs next, then a sign-in to the named
 * account, then the link of the guest to it. Each step starts only after the previous one
 * succeeds, and each request is added to compositeSubscription. Any failure reaches the caller's
 * INormalCallback with code -1, after the progress subscriber's own error handling. On success the
 * screen closes and BindManager shows the tips; close instead fails BindManager's pending
 * callback.
 */
package com.dalvivex.sdk.platform.pluginui.bindaccount

import com.dalvivex.sdk.platform.common.http.OverSeaProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity
import com.dalvivex.sdk.platform.module.bind.BindManager
import com.dalvivex.sdk.platform.pluginui.base.BasePluginPresenter
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.utils.JSONHelper
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Presenter of the bind screen (`Login.OverseaBindAccount`): signs in to an existing account with
 * the typed name and password, links the signed-in guest to it and shows the success tips.
 */
open class BindAccountPluginPresenter : BasePluginPresenter<BindAccountPluginPresenter, GuestBindPluginModel>(
    BindAccountComboUIEvent.INTERFACE_ID,
    GuestBindPluginModel()
) {

    /** Back to the choice popup. */
    open fun back() {
        // Going back re-prepares the choice popup before showing it, and unlike close it leaves
        // BindManager's bind callback waiting.
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        BindSelectComboUIEvent.prepareUI()
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaBindAccountPopup").showUI()
    }

    open fun close() {
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        BindManager.instance.callbackFailed()
    }

    /** [params] holds the inputs as "account" and "password". */
    open fun bind(params: JSONObject, callback: INormalCallback?) {
        val username = params.optString("account")
        val password = params.optString("password")
        val guest = SdkConfig.getInstance().currentAccountEntity
        val failure = when {
            // Only an account of type 3 counts as a guest here. The checks run in order, so the
            // first failing one names the toast key; for example, an empty name and an empty
            // password give "oversea_input_account".
            guest == null || guest.type != 3 -> "login_first"
            username.isEmpty() -> "oversea_input_account"
            password.isEmpty() -> "password_empty"
            else -> null
        }
        if (failure != null) {
            ReplaceableUIManager.showToast(OSTools.getString(failure))
            callback?.onFailed(-1, Exception(failure))
            return
        }
        compositeSubscription.add(
            mModel.check("login", "/shield/api/login", null, null, username)
                .subscribe(object : OverSeaProgressSubscriber<RiskyCheckEntity>() {
                    override fun call(entity: RiskyCheckEntity) {
                        // Only ACTION_NONE goes on to the sign-in, carrying the risk id. The
                        // guest!! holds because the validation above returns early when guest is
                        // null.
                        if (entity.action == "ACTION_NONE") {
                            login(guest!!.uid, username, password, entity.id, callback)
                        } else {
                            // This screen offers no man-machine check; the user signs in through the login screen instead.
                            ReplaceableUIManager.showToast(OSTools.getString("guest_bind_failed"))
                            callback?.onFailed(-1, Exception("risk check needs " + entity.action))
                        }
                    }

                    override fun handleOnError(t: Throwable) {
                        // super runs first, so the progress subscriber handles the error before
                        // the caller hears of it.
                        super.handleOnError(t)
                        callback?.onFailed(-1, Exception(t))
                    }
                })
        )
    }

    private fun login(guestId: String, username: String, password: String, riskId: String?, callback: INormalCallback?) {
        compositeSubscription.add(
            mModel.login(username, password, riskId, "", "", "")
                .subscribe(object : OverSeaProgressSubscriber<PhoneLoginEntity>() {
                    override fun getNoticeText(): String = OSTools.getString("login_request")

                    override fun call(entity: PhoneLoginEntity) {
                        val account = entity.account
                        // The uid and token come from the fresh sign-in, while guestId is the
                        // guest captured before it. The body is sent as UTF-8 JSON.
                        val body = JSONHelper.toJSONString(
                            mapOf("guest_id" to guestId, "account_id" to account.uid, "game_token" to account.token)
                        ).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                        linkGuest(body, username, guestId, account.uid, account.token, callback)
                    }

                    override fun handleOnError(t: Throwable) {
                        super.handleOnError(t)
                        callback?.onFailed(-1, Exception(t))
                    }
                })
        )
    }

    private fun linkGuest(
        body: okhttp3.RequestBody, username: String, guestId: String, aid: String?, token: String?,
        callback: INormalCallback?
    ) {
        compositeSubscription.add(
            mModel.bind(body).subscribe(object : OverSeaProgressSubscriber<Any>() {
                override fun call(t: Any) {
                    // The screen closes first, then the caller gets an empty success string, then
                    // the tips show the bound name with the guest and account ids.
                    ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                    callback?.onSuccess("")
                    BindManager.instance.bindSuccessTips(username, guestId, aid, token)
                }

                override fun handleOnError(t: Throwable) {
                    super.handleOnError(t)
                    callback?.onFailed(-1, Exception(t))
                }
            })
        )
    }
}
