/*
 * Opens the account's user center, either through UserCenterV2Manager or as a web page built from
 * the current uid, token and supported third-party logins, and later routes the page's result back
 * to the caller. The caller's UserCenterCallback is stored in callbackMap under a generated index
 * that is handed to WebManager; onCallback looks that index up, removes it and reports success or
 * failure, so openUserCenter has to run before onCallback for a result to arrive. Each public
 * method first lets m__m take over the call when its isRedirect check is true, skipping the local
 * body.
 */
package com.dalvivex.sdk.platform.module.other

import android.text.TextUtils
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.MHYCombo
import com.landaren.combo.interf.IAccountModuleInternal
import com.landaren.combo.support.ToastUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.callback.UserCenterCallback
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.module.other.passport.UserCenterV2Manager
import com.dalvivex.sdk.platform.module.web.WebManager
import java.util.concurrent.ConcurrentHashMap

class UserCenterManager {

    companion object {
        @Volatile
        private var INSTANCE: UserCenterManager? = null

        var m__m: RuntimeDirector? = null

        /**
         * Double-checked locking: INSTANCE is volatile, so only the first caller to enter the
         * synchronized block creates the instance and the others reuse it.
         */
        fun getInstance(): UserCenterManager {
            m__m?.let { _m ->
                if (_m.isRedirect(0)) {
                    return _m.invocationDispatch(0, this, ArrayHelper.EMPTY) as UserCenterManager
                }
            }
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserCenterManager().also { INSTANCE = it }
            }
        }
    }

    /**
     * Keyed by the strings from generateCallbackIndex; an entry stays here until onCallback
     * receives its index.
     */
    private val callbackMap: MutableMap<String, UserCenterCallback> = ConcurrentHashMap()

    fun openUserCenter(callback: UserCenterCallback?) {
        m__m?.let { _m ->
            if (_m.isRedirect(0)) {
                _m.invocationDispatch(
                    0, this, callback
                )
                return
            }
        }
        // When passport is off and the stored "login_status_os" flag is true, the session is
        // treated as not logged in and falls to the else branch.
        val loginViaDB: Boolean = !PassportOSHelper.isOpenPassport() && PreferenceTools.getBoolean(
            ComboApplication.getContext(), "login_status_os"
        )
        if (SdkConfig.getInstance().currentAccountEntity != null && !loginViaDB) {
            if (UserCenterV2Manager.isUserCenterV2()) {
                UserCenterV2Manager.openUserCenterV2(callback)
            } else {
                val token: String
                val uid: String
                // Accounts of type 3 get an empty uid and token in the URL.
                if (SdkConfig.getInstance().currentAccountEntity!!.type != 3) {
                    token = SdkConfig.getInstance().currentAccountEntity!!.token
                    uid = SdkConfig.getInstance().currentAccountEntity!!.uid
                } else {
                    uid = ""
                    token = ""
                }
                var supportLines = ""
                // Builds a comma list with a leading comma, e.g. ["tw","fb"] gives
                // ",twitter,facebook"; an unknown code adds an empty item, so ["tw","xx"] gives
                // ",twitter,".
                SdkConfig.getInstance().initConfig.supportOtherLogin().forEach { line ->
                    supportLines += ",${
                        when (line) {
                            "tw" -> "twitter"
                            "gl" -> "google"
                            "fb" -> "facebook"
                            else -> ""
                        }
                    }"
                }
                // Drops the leading comma, e.g. ",twitter,facebook" becomes "twitter,facebook";
                // with no login codes the string stays empty.
                if (supportLines.isNotEmpty()) {
                    supportLines = supportLines.substring(1)
                }
                // The generated index travels with the page so its result can reach onCallback.
                WebManager.getInstance().loadForCallback(
                    MDKOverSeaDomain.getUserCenterUrl(uid, token, supportLines), null, null, 2,
                    generateCallbackIndex(callback), OSTools.getString(
                        "user_center"
                    )
                )
            }
        } else {
            // Without a usable login the login state is invalidated and the callback still gets
            // onSuccess, with the text "Token Invalid".
            ToastUtils.show(OSTools.getString("login_first"))
            (MHYCombo.accountModule() as IAccountModuleInternal).invalidLoginState()
            callback?.onSuccess("Token Invalid")
        }
    }

    /**
     * The index is the callback's toString plus the current milliseconds, e.g. "Cb@1a2b" and 12345
     * give "Cb@1a2b12345"; a null callback yields "" and stores nothing, and a repeated key
     * replaces the earlier entry.
     */
    private fun generateCallbackIndex(callback: UserCenterCallback?): String {
        m__m?.let { _m ->
            if (_m.isRedirect(1)) {
                return _m.invocationDispatch(
                    1, this, callback
                ) as String
            }
        }
        return callback?.let {
            (it.toString() + System.currentTimeMillis()).also { index ->
                callbackMap[index] = it
            }
        } ?: ""
    }

    /**
     * An empty or unknown index does nothing; remove makes each stored callback fire at most once,
     * with code 0 going to onSuccess and any other code to onFailed.
     */
    fun onCallback(callbackIndex: String, code: Int, message: String) {
        m__m?.let { _m ->
            if (_m.isRedirect(2)) {
                _m.invocationDispatch(
                    2, this, callbackIndex, code, message
                )
                return
            }
        }
        if (!TextUtils.isEmpty(callbackIndex)) {
            callbackMap.remove(callbackIndex)?.also { callback ->
                if (code != 0) {
                    callback.onFailed(code, message)
                } else {
                    callback.onSuccess(message)
                }
            }
        }
    }

}
