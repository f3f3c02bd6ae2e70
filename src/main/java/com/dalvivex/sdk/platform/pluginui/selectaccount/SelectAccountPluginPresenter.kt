/*
 * Drives the account-list login screen, where the user picks a saved account, removes one, or
 * signs in with another account. On creation it registers the screen's elements and click handlers
 * with the interface's element manager. Two fields hold the shared state: the selected account and
 * the text of the operate button (Unfold, Fold or Delete). Handlers change these fields and push
 * only the changed elements back through updateUI. Entering the game either hands off to the
 * passport helper or verifies the account here, and an age check can continue the login, open an
 * age-gate dialog that loads a ticket, or show a pending dialog.
 */
package com.dalvivex.sdk.platform.pluginui.selectaccount

import android.text.TextUtils
import android.view.View
import com.torvinor.module.platform.CommonUIManager
import com.torvinor.module.platform.utils.PlatformTools
import com.torvinor.openapi.ComboApplication
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.dialog.OneButtonDialog
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.ComboElement
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.views.OneButtonDialogView
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.db.dao.AccountEntityDao
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.common.http.AgeGateLoginProgressSubscriber
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.http.OverSeaProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.entity.GuestLoginEntity
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginProcessor
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginTicketProcessor
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.module.login.passport.AuthLoginManager
import com.dalvivex.sdk.platform.module.login.passport.AuthState
import com.dalvivex.sdk.platform.module.login.passport.PassportLoginHelper
import com.dalvivex.sdk.platform.pluginui.base.BasePluginPresenter
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passes this screen's interface id and a new model to the base presenter; startVerifyByPassport
 * later casts that model (mModel) to ApiContract.GuestLogin.
 */
class SelectAccountPluginPresenter :
    BasePluginPresenter<SelectAccountPluginPresenter, SelectAccountPluginModel>(
        INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN,
        SelectAccountPluginModel()
    ) {

    /**
     * Null until onCreate picks the first non-third-party account. A list row selection replaces
     * it, a delete through the operate button sets it back to null, and deleting the selected row
     * from the list replaces it with the first remaining account.
     */
    private var selectedAccount: AccountEntity? = null
    /**
     * Serves both as the operate button's displayed text and as the switch value in
     * onClickOperateButton, so any new state string must be handled in both places.
     */
    private var operateButtonState: String = OPERATE_BUTTON_STATE__UNFOLD

    /**
     * Each method of the class first asks the companion's m__m whether its own index is
     * redirected; if so, the call goes to invocationDispatch and that result is returned instead.
     * With no account selected, an empty string is passed on to getAccountIcon.
     */
    private fun getSelectedAccountIcon(): String {
        if (m__m?.isRedirect(0) == true) {
            return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
        }
        return getAccountIcon(selectedAccount?.icon.orEmpty())
    }

    /**
     * Returns an empty string rather than null when no account is selected, so the element
     * registered in onCreate always receives a string.
     */
    private fun getSelectedAccountText(): String {
        if (m__m?.isRedirect(1) == true) {
            return m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String
        }
        return selectedAccount?.getTipsAccount(true).orEmpty()
    }

    /**
     * Returns the field unchanged; the overload taking a count, at the end of the class, is the
     * one that derives a state.
     */
    private fun getOperateButtonState(): String {
        if (m__m?.isRedirect(2) == true) {
            return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String
        }
        return operateButtonState
    }

    /**
     * Compares the stored icon path with the resolved paths of the guest and email images. A match
     * gives Guest or Email; any other path gives UserName. The result is the label that the icon
     * elements and list rows carry.
     */
    private fun getAccountIcon(icon: String): String {
        if (m__m?.isRedirect(3) == true) {
            return m__m?.invocationDispatch(3, this, icon) as String
        }
        return when (icon) {
            Icon.getIconPath("sdk/img/login_method_guest_default.png") -> LOGIN_METHOD__GUEST
            Icon.getIconPath("sdk/img/login_method_email_default.png") -> LOGIN_METHOD__EMAIL
            else -> LOGIN_METHOD__USERNAME
        }
    }

    /**
     * Cycles the button through its states. Unfold becomes Fold and shows the list; Fold becomes
     * Unfold and hides it. In both cases only the operate button element is pushed to updateUI.
     * Delete opens a confirm dialog instead. For example, one tap on Unfold shows the list and
     * sets the button text to Fold; a second tap hides the list and sets it back to Unfold.
     */
    private fun onClickOperateButton() {
        if (m__m?.isRedirect(5) == true) {
            m__m?.invocationDispatch(5, this, *ArrayHelper.EMPTY)
            return
        }
        val iue = ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN)
        when (operateButtonState) {
            OPERATE_BUTTON_STATE__UNFOLD -> {
                operateButtonState = OPERATE_BUTTON_STATE__FOLD
                showAccountList()
                val elements = iue.elementsManager()
                val operateAccountButtonElement = elements.getElement(OPERATE_ACCOUNT_BUTTON_ELEMENT_NAME)
                operateAccountButtonElement.setText(operateButtonState)
                val elementCollection: MutableList<ComboElement> = ArrayList()
                elementCollection.add(operateAccountButtonElement)
                iue.updateUI(elementCollection)
            }
            OPERATE_BUTTON_STATE__FOLD -> {
                operateButtonState = OPERATE_BUTTON_STATE__UNFOLD
                hideAccountList()
                val elements = iue.elementsManager()
                val operateAccountButtonElement = elements.getElement(OPERATE_ACCOUNT_BUTTON_ELEMENT_NAME)
                operateAccountButtonElement.setText(operateButtonState)
                val elementCollection: MutableList<ComboElement> = ArrayList()
                elementCollection.add(operateAccountButtonElement)
                iue.updateUI(elementCollection)
            }
            OPERATE_BUTTON_STATE__DELETE -> {
                // Delete is set only when the non-third-party account count is exactly 1, so
                // confirming here removes the last listed account. This screen then closes and the
                // account-login interface opens in its place.
                CommonUIManager.showDefaultConfirm(
                    PlatformTools.getString("delete_account_notice"),
                    PlatformTools.getString("cancel"),
                    PlatformTools.getString("delete_ensure"),
                    object : CommonUIManager.IConfirmAction {
                        override fun onLeftButtonClick(jsonObject: JSONObject?, normalCallback: INormalCallback?) {
                            ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__COMMON_CONFIRM).closeUI()
                        }

                        override fun onRightButtonClick(jsonObject: JSONObject?, normalCallback: INormalCallback?) {
                            // The uid is read for tracking before the account is deleted and the
                            // field cleared, because after those two steps it is no longer
                            // available.
                            MDKOSTracker.trackAccountList(ACCOUNT_LIST__DELETE_ACCOUNT, selectedAccount?.uid.orEmpty())
                            ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__COMMON_CONFIRM).closeUI()
                            PassportOSHelper.deleteAccount(selectedAccount)
                            // Cleared so that no later handler on this presenter acts on the
                            // deleted account.
                            selectedAccount = null
                            ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                            ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLOGIN).showUI()
                        }

                        override fun onBackPressed() {
                            ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__COMMON_CONFIRM).closeUI()
                        }
                    })
            }
        }
    }

    /**
     * Builds the list element's payload, shaped as {items_action_index:10001,
     * items_delete_action_index:10002, items:[{item_data:"..."}]}. Rows are added only when more
     * than one non-third-party account exists, so a count of 0 or 1 yields an empty items array.
     * Row positions follow getAccountListExcludeThirdParty order, which is the same list the
     * select and delete handlers index into by item_index.
     */
    private fun getAccountList(): String {
        if (m__m?.isRedirect(6) == true) {
            return m__m?.invocationDispatch(6, this, *ArrayHelper.EMPTY) as String
        }
        val ret = JsonObject()
        // These two attribute names are also the keys under which onCreate registers the select
        // and delete sub-invocations.
        ret.addProperty(ACTION_INDEX_ATTRIBUTE_NAME, ACCOUNT_LIST_ACTIVE_INVOCATION_INDEX)
        ret.addProperty(DELETE_ACTION_INDEX_ATTRIBUTE_NAME, ACCOUNT_LIST_DELETE_ACTIVE_INVOCATION_INDEX)
        val accountItemArray = JsonArray()
        if (PassportOSHelper.getAccountListCountExcludeThirdParty() > 1) {
            PassportOSHelper.getAccountListExcludeThirdParty()?.forEach {
                val accountItemData = JsonObject()
                // ┌- account_icon
                // ┝- account_text
                // └- account_last_login_time
                accountItemData.addProperty(
                    ACCOUNT_ICON_ATTRIBUTE_NAME,
                    getAccountIcon(it.icon)
                )
                accountItemData.addProperty(
                    ACCOUNT_TEXT_ATTRIBUTE_NAME,
                    it.getTipsAccount(true)
                )
                accountItemData.addProperty(
                    ACCOUNT_LAST_LOGIN_TIME_ATTRIBUTE_NAME,
                    it.loginNotice
                )
                val accountItem = JsonObject()
                // item_data is stored as a JSON-encoded string, not a nested object, so whatever
                // reads it has to parse the string a second time.
                accountItem.addProperty(ITEM_DATA_ATTRIBUTE_NAME, accountItemData.toString())
                accountItemArray.add(accountItem)
            }
        }
        ret.add(ITEMS_ATTRIBUTE_NAME, accountItemArray)
        return ret.toString()
    }

    /**
     * Sets the auth state to Other before closing the screen and reporting the cancelled login to
     * LoginManager.
     */
    private fun onClickCloseButton() {
        if (m__m?.isRedirect(7) == true) {
            m__m?.invocationDispatch(7, this, *ArrayHelper.EMPTY)
            return
        }
        AuthLoginManager.authSate = AuthState.Other
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        LoginManager.getInstance().loginCancel()
        MDKOSTracker.trackAccountList(ACCOUNT_LIST__CLOSE)
    }

    /**
     * The tracking call runs right after the verification request is started, not when its result
     * arrives. A null selection reaches startVerify, which simply returns for null.
     */
    private fun onClickEnterGameButton() {
        if (m__m?.isRedirect(8) == true) {
            m__m?.invocationDispatch(8, this, *ArrayHelper.EMPTY)
            return
        }
        if (PassportOSHelper.isOpenPassport()) {
            startVerifyByPassport(selectedAccount)
        } else {
            startVerify(selectedAccount)
        }
        MDKOSTracker.trackAccountList(ACCOUNT_LIST__ENTER_GAME, selectedAccount?.uid)
    }

    /**
     * Public, and bound to both "another account" buttons: the one on the main view and the one
     * inside the expanded list.
     */
    fun onClickLoginOtherAccountButton() {
        if (m__m?.isRedirect(9) == true) {
            m__m?.invocationDispatch(9, this, *ArrayHelper.EMPTY)
            return
        }
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLOGIN).showUI()
        MDKOSTracker.trackAccountList(ACCOUNT_LIST__LOGIN_OTHER_ACCOUNT)
    }

    /**
     * Expects {"item_index": n} as an Int. A missing key does nothing; a non-Int value or an
     * out-of-range index throws, and the throw is caught and logged. For example, item_index 1
     * selects the second listed account, refreshes the icon and text elements, resets the button
     * to Unfold and hides the list.
     */
    private fun onSelectAccountItem(jsonObject: JSONObject?) {
        if (m__m?.isRedirect(10) == true) {
            m__m?.invocationDispatch(10, this, jsonObject)
            return
        }
        jsonObject?.run {
            // ┌- item_index
            if (has(INDEX_ATTRIBUTE_NAME)) {
                try {
                    val index = get(INDEX_ATTRIBUTE_NAME) as Int
                    selectedAccount = PassportOSHelper.getAccountListExcludeThirdParty()?.get(index)
                    val iue = ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN)
                    val elements = iue.elementsManager()

                    val accountIconElement = elements.getElement(ACCOUNT_ICON_ELEMENT_NAME)
                    accountIconElement.text = getAccountIcon(selectedAccount!!.icon)

                    val accountTextElement = elements.getElement(ACCOUNT_TEXT_ELEMENT_NAME)
                    accountTextElement.text = selectedAccount!!.getTipsAccount(true)

                    val operateAccountButtonElement = elements.getElement(OPERATE_ACCOUNT_BUTTON_ELEMENT_NAME)
                    // Reset to Unfold because the list is hidden just below, so the next tap on
                    // the button expands it again.
                    operateButtonState = OPERATE_BUTTON_STATE__UNFOLD
                    operateAccountButtonElement.text = operateButtonState

                    val elementCollection: MutableList<ComboElement> = ArrayList()
                    elementCollection.add(accountIconElement)
                    elementCollection.add(accountTextElement)
                    elementCollection.add(operateAccountButtonElement)
                    iue.updateUI(elementCollection)

                    hideAccountList()
                    MDKOSTracker.trackAccountList(ACCOUNT_LIST__SELECT_ACCOUNT, selectedAccount?.uid.orEmpty())
                } catch (t: Throwable) {
                    LogUtils.e("onSelectAccountItem", t)
                }
            }
        }
    }

    /**
     * Only asks for confirmation here. Cancel and back both close the dialog and report
     * onFailed(-1) to the list's callback, so the list learns that nothing was removed. Confirm
     * closes the dialog and passes the captured index to doConfirmDeleteAccountItem.
     */
    private fun onDeleteAccountItem(jsonObject: JSONObject?, iNormalCallback: INormalCallback?) {
        if (m__m?.isRedirect(11) == true) {
            m__m?.invocationDispatch(11, this, jsonObject, iNormalCallback)
            return
        }
        jsonObject?.run {
            // ┌- item_index
            if (has(INDEX_ATTRIBUTE_NAME)) {
                try {
                    val index = get(INDEX_ATTRIBUTE_NAME) as Int
                    CommonUIManager.showDefaultConfirm(
                        PlatformTools.getString("delete_account_notice"),
                        PlatformTools.getString("cancel"),
                        PlatformTools.getString("delete_ensure"),
                        object : CommonUIManager.IConfirmAction {
                            override fun onLeftButtonClick(
                                jsonObject: JSONObject?,
                                normalCallback: INormalCallback?
                            ) {
                                ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__COMMON_CONFIRM).closeUI()
                                iNormalCallback?.onFailed(-1, Exception())
                            }

                            override fun onRightButtonClick(
                                jsonObject: JSONObject?,
                                normalCallback: INormalCallback?
                            ) {
                                ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__COMMON_CONFIRM).closeUI()
                                doConfirmDeleteAccountItem(index, iNormalCallback)
                            }

                            override fun onBackPressed() {
                                ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__COMMON_CONFIRM).closeUI()
                                iNormalCallback?.onFailed(-1, Exception())
                            }
                        })
                } catch (t: Throwable) {
                    LogUtils.e("onDeleteAccountItem", t)
                }
            }
        }
    }

    /**
     * Deletes the row's account, picks a new selection if the deleted account was the selected
     * one, and recomputes the button state from the new count. It then refreshes four elements,
     * including a rebuilt list payload. For example, with three accounts, deleting the selected
     * one at index 0 selects the first remaining account, sets the button to Unfold and leaves two
     * rows. With two accounts, deleting one sets the button to Delete and the rebuilt list has no
     * rows.
     */
    private fun doConfirmDeleteAccountItem(index: Int, iNormalCallback: INormalCallback?) {
        if (m__m?.isRedirect(12) == true) {
            m__m?.invocationDispatch(12, this, index, iNormalCallback)
            return
        }
        try {
            // The index is resolved against the account list as it stands when the user confirms,
            // not when the row was tapped.
            val willDeleteAccount = PassportOSHelper.getAccountListExcludeThirdParty()?.get(index)
            // 开始删除
            PassportOSHelper.deleteAccount(willDeleteAccount)
            MDKOSTracker.trackAccountList(ACCOUNT_LIST__DELETE_ACCOUNT, willDeleteAccount?.uid.orEmpty())
            // TextUtils.equals treats two nulls as equal, so the selection is also re-picked when
            // both uids are null.
            if (TextUtils.equals(selectedAccount?.uid, willDeleteAccount?.uid)) {
                // 如果删除的是被选中账号，需要更新选中账号
                selectedAccount = PassportOSHelper.getFirstAccountExcludeThirdParty()
            }
            val iue = ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN)
            operateButtonState = getOperateButtonState(PassportOSHelper.getAccountListCountExcludeThirdParty())
            val elements = iue.elementsManager()

            val accountIconElement = elements.getElement(ACCOUNT_ICON_ELEMENT_NAME)
            accountIconElement.text = getAccountIcon(
                selectedAccount?.icon.orEmpty()
            )

            val accountTextElement = elements.getElement(ACCOUNT_TEXT_ELEMENT_NAME)
            accountTextElement.text = selectedAccount?.getTipsAccount(true)

            val operateAccountButtonElement = elements.getElement(OPERATE_ACCOUNT_BUTTON_ELEMENT_NAME)
            operateAccountButtonElement.text = operateButtonState

            val accountListElement = elements.getElement(ACCOUNT_LIST_ELEMENT_NAME)
            accountListElement.text = getAccountList()

            val elementCollection: MutableList<ComboElement> = ArrayList()
            elementCollection.add(accountIconElement)
            elementCollection.add(accountTextElement)
            elementCollection.add(operateAccountButtonElement)
            elementCollection.add(accountListElement)
            iue.updateUI(elementCollection)
            // Success is reported before the list is hidden. Any exception above reports
            // onFailed(-1) and is logged instead, and an account already deleted by then stays
            // deleted.
            iNormalCallback?.onSuccess("")
            hideAccountList()
        } catch (t: Throwable) {
            iNormalCallback?.onFailed(-1, Exception())
            LogUtils.e("doConfirmDeleteAccountItem:index:$index", t)
        }
    }

    /**
     * Sends message 1 with a JSON array naming the list element and the list's other-account
     * button. hideAccountList sends the same array with message 2.
     */
    private fun showAccountList() {
        if (m__m?.isRedirect(13) == true) {
            m__m?.invocationDispatch(13, this, *ArrayHelper.EMPTY)
            return
        }
        val iue = ReplaceableUIManager.getInterfaceEvent(interfaceId)
        val invisibleElement = JSONArray()
        invisibleElement.put(ACCOUNT_LIST_ELEMENT_NAME)
        invisibleElement.put(ACCOUNT_LIST_LOGIN_OTHER_ACCOUNT_BUTTON_ELEMENT_NAME)
        // 1: make the listed elements visible
        iue.notifyMessage(
            1,
            invisibleElement.toString()
        )
    }

    private fun hideAccountList() {
        if (m__m?.isRedirect(14) == true) {
            m__m?.invocationDispatch(14, this, *ArrayHelper.EMPTY)
            return
        }
        val iue = ReplaceableUIManager.getInterfaceEvent(interfaceId)
        val invisibleElement = JSONArray()
        invisibleElement.put(ACCOUNT_LIST_ELEMENT_NAME)
        invisibleElement.put(ACCOUNT_LIST_LOGIN_OTHER_ACCOUNT_BUTTON_ELEMENT_NAME)
        // 2: hide the listed elements
        iue.notifyMessage(2, invisibleElement.toString())
    }

    /**
     * Hands the account, the model cast to ApiContract.GuestLogin, the subscription set and this
     * interface id to the passport helper, together with a lambda that closes this interface.
     */
    private fun startVerifyByPassport(accountEntity: AccountEntity?) {
        if (m__m?.isRedirect(15) == true) {
            m__m?.invocationDispatch(15, this, accountEntity)
            return
        }
        PassportLoginHelper.selectUIVerifyLogin(
            accountEntity,
            mModel as ApiContract.GuestLogin,
            compositeSubscription,
            interfaceId
        ) { ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI() }
    }

    /**
     * Returns at once for a null account. The account's country is added as a common tracking
     * parameter before any request is made.
     */
    private fun startVerify(accountEntity: AccountEntity?) {
        if (m__m?.isRedirect(16) == true) {
            m__m?.invocationDispatch(16, this, accountEntity)
            return
        }
        accountEntity ?: return
        LoginTrackerHelper.addCountryCommonParam(accountEntity.country)
        val accountEntityDaoImpl: AccountEntityDao = AccountEntityDaoImpl()
        // 3: guest account
        if (accountEntity.type == 3) {
            val params = HashMap<String, Any>()
            params["client"] = SDKInfo.clientType

            params["device"] = SdkConfig.getInstance().gameConfig.deviceId

            val extParams = HashMap<String, Any>()
            extParams["g_version"] = SDKInfo.getCallerInfo().gameVersion

            // The base parameters (client, device) and the extra parameters (g_version) are passed
            // separately to completeSign, which produces the signed request body.
            val body = HttpCompleteUtils.completeSign(params.toMutableMap(), extParams)

            compositeSubscription.add(
                mModel.guestLogin(body).subscribe(
                    object :
                        OverSeaProgressSubscriber<GuestLoginEntity>() {
                        // On success the screen closes, and the returned guest is saved through
                        // the DAO and stored as the current account. loginResult is then called
                        // with its uid, token and country.
                        override fun call(guestLoginEntity: GuestLoginEntity) {
                            ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                            val newGuestEntity = guestLoginEntity.obtainGuest()
                            SdkConfig.getInstance().currentAccountEntity =
                                accountEntityDaoImpl.saveGuestAccountEntity(newGuestEntity)
                            //1、保存用户数据, 调用本地接口进行登录
                            LoginManager.getInstance().loginResult(
                                newGuestEntity.uid,
                                newGuestEntity.token,
                                true,
                                newGuestEntity.country
                            )
                        }

                        // A failure only stores true under login_status_os; the screen stays open
                        // and no tracking is recorded for this branch.
                        override fun handleOnError(e: Throwable) {
                            PreferenceTools.saveBoolean(
                                ComboApplication.getContext(),
                                "login_status_os",
                                true
                            )
                        }
                    }
                )
            )
        } else {
            // Other account types are verified by sending the stored uid and token to
            // verifyTokenV2.
            val token = accountEntity.token
            val aid = accountEntity.uid
            compositeSubscription.add(
                mModel.verifyTokenV2(aid, token).subscribe(object :
                    AgeGateLoginProgressSubscriber<PhoneLoginEntity>() {
                    // Supplies the localized token_invalid string as the API-exception text for
                    // this subscriber.
                    override fun getAPIExceptionShow(): String {
                        return OSTools.getString("token_invalid")
                    }

                    // Hands the headers and the response to AgeValidator.ageCheck, with the
                    // reactivate and device-grant flags treated as false when data is null. The
                    // processor then calls exactly one of the continuations below. Those
                    // continuations use baseResponse.data with !!, so they expect data to be
                    // present.
                    override fun call0(baseResponse: BaseResponse<PhoneLoginEntity>, headers: Headers) {
                        // Captured because inside the anonymous processor, this refers to the
                        // processor, while errors must go to the subscriber's onError.
                        val subscriber = this
                        AgeValidator.ageCheck(headers, baseResponse, baseResponse.data?.isReactivateRequired == true, baseResponse.data?.isDeviceGrantRequired == true, accountEntity, object :
                            IAgeLoginProcessor {
                            override fun continueLoginProcess(ageEntity: AgeEntity?) {
                                onVerifyProcessContinue(accountEntity, baseResponse.data!!, ageEntity)
                            }

                            override fun continueErrorProcess(e: Throwable) {
                                subscriber.onError(e)
                            }

                            // Storing the account in tempAccountEntity first lets the ticket
                            // status 2 branch of onLoadTicketContinue finish the login after the
                            // dialog.
                            override fun continueShowAgeGateDialog(agePayloadToken: String, payloadExpiredAt: String) {
                                // ! 在展示弹窗前记录Login
                                onVerifyProcessBeforeAgeGate(accountEntity, baseResponse.data!!)
                                showAgeGateDialog(agePayloadToken, payloadExpiredAt)
                            }

                            // When the pending dialog is dismissed, AgeGateLifecycleManager is
                            // told to handle the ban UI for this interface id.
                            override fun continueShowMaPendingDialog() {
                                MDKOSTracker.trackLogin(1, 4)
                                showMaPendingDialog(onDialogDismiss = {
                                    AgeGateLifecycleManager.handleNeedAgeVerifyBanUI(interfaceId)
                                })
                            }

                            // This path does not start a third-party registration; it records a
                            // failed login and shows the unknown-host toast.
                            override fun continueThirdPartyRegister(thirdPartyToken: String) {
                                MDKOSTracker.trackAccountList(ACCOUNT_LIST__LOGIN_RESULT__FAIL, accountEntity.uid)
                                ReplaceableUIManager.showToast(MultiLangManager.getString("http_unknow_host"))
                            }
                        })
                    }

                    // Every error records a failed login. Only an APIException marked
                    // token-invalid also deletes the local record by id, stores true under
                    // login_status_os, and swaps this screen for the account-login interface.
                    override fun handleOnError(e: Throwable) {
                        MDKOSTracker.trackAccountList(ACCOUNT_LIST__LOGIN_RESULT__FAIL, accountEntity.uid)
                        if (e is APIException && e.isTokenInvalid) {
                            // 当服务器验证token失败后，需要删除本地token
                            accountEntityDaoImpl.deleteById(accountEntity.id)
                            PreferenceTools.saveBoolean(
                                ComboApplication.getContext(),
                                "login_status_os",
                                true
                            )
                            ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN)
                                .closeUI()
                            ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLOGIN)
                                .showUI()
                        }
                    }
                })
            )
        }
    }

    /**
     * Converts the response account and copies type, loginAccount and id from the local entity, so
     * the result keeps the local record's identity. afterLogin then receives the response's
     * reactivate, device-grant and real-name flags together with the age entity.
     */
    private fun onVerifyProcessContinue(
        accountEntity: AccountEntity,
        phoneLoginEntity: PhoneLoginEntity,
        ageEntity: AgeEntity?
    ) {
        if (m__m?.isRedirect(17) == true) {
            m__m?.invocationDispatch(
                17,
                this,
                accountEntity, phoneLoginEntity, ageEntity
            )
            return
        }

        MDKOSTracker.trackAccountList(ACCOUNT_LIST__LOGIN_RESULT__SUCCESS, accountEntity.uid)
        val account = phoneLoginEntity.getAccount().toAccount()
        account.type = accountEntity.type
        account.loginAccount = accountEntity.loginAccount
        account.id = accountEntity.id

        LoginManager.getInstance().afterLogin(
            phoneLoginEntity.isReactivateRequired,
            phoneLoginEntity.isDeviceGrantRequired,
            phoneLoginEntity.isVnRealNameRequired,
            true,
            account,
            ageEntity,
            interfaceId,
            null
        )
    }

    /**
     * Performs the same conversion as onVerifyProcessContinue but only stores the result in
     * tempAccountEntity, without calling afterLogin.
     */
    private fun onVerifyProcessBeforeAgeGate(
        accountEntity: AccountEntity,
        phoneLoginEntity: PhoneLoginEntity
    ) {
        if (m__m?.isRedirect(18) == true) {
            m__m?.invocationDispatch(18, this, accountEntity, phoneLoginEntity)
            return
        }

        MDKOSTracker.trackAccountList(ACCOUNT_LIST__LOGIN_RESULT__SUCCESS, accountEntity.uid)
        val account = phoneLoginEntity.getAccount().toAccount()
        account.type = accountEntity.type
        account.loginAccount = accountEntity.loginAccount
        account.id = accountEntity.id
        SdkConfig.getInstance().tempAccountEntity = account
    }

    /**
     * Public. Requests the age ticket for the payload token; a successful response is checked by
     * ageCheckTicket before onLoadTicketContinue runs. On error the base handling runs first. Only
     * an APIException closes the confirm dialog and clears isShowAgeGateDialog; other errors leave
     * the dialog open.
     */
    fun loadTicket(payload: String) {
        if (m__m?.isRedirect(19) == true) {
            m__m?.invocationDispatch(19, this, payload)
            return
        }

        compositeSubscription.add(
            mModel.ageLoadTicket(payload).subscribe(object :
                AgeGateLoginProgressSubscriber<AgeTicketEntity>() {
                override fun call0(t: BaseResponse<AgeTicketEntity>, headers: Headers) {
                    // Captured for the same reason as in startVerify: inside the processor, this
                    // no longer refers to the subscriber.
                    val subscriber = this
                    AgeValidator.ageCheckTicket(headers, t, object : IAgeLoginTicketProcessor {
                        override fun continueLoginTicketProcess() {
                            onLoadTicketContinue(payload, t)
                        }

                        override fun continueErrorProcess(e: Throwable) {
                            subscriber.onError(e)
                        }
                    })
                }

                override fun handleOnError(t: Throwable?) {
                    super.handleOnError(t)
                    MDKOSTracker.traceAgeGate(2, 13)
                    if (t is APIException) {
                        ReplaceableUIManager.closeUserInterface(INTERFACE_ID__COMMON_CONFIRM)
                        LoginManager.getInstance().isShowAgeGateDialog = false
                    }
                }
            })
        )
    }

    /**
     * Sets isShowAgeGateDialog before showing the confirm. Cancel closes the dialog and clears the
     * flag. Next starts loadTicket without closing the dialog; it is closed later by
     * onLoadTicketContinue or by the APIException path in loadTicket. Back is a no-op, so the
     * dialog cannot be dismissed with the back key.
     */
    private fun showAgeGateDialog(agePayloadToken: String, payloadExpiredAt: String) {
        if (m__m?.isRedirect(20) == true) {
            m__m?.invocationDispatch(20, this, agePayloadToken, payloadExpiredAt)
            return
        }

        LoginManager.getInstance().isShowAgeGateDialog = true

        val confirmAction = object : CommonUIManager.IConfirmAction {
            override fun onLeftButtonClick(jsonObject: JSONObject?, normalCallback: INormalCallback?) {
                ReplaceableUIManager.closeUserInterface(INTERFACE_ID__COMMON_CONFIRM)
                LoginManager.getInstance().isShowAgeGateDialog = false
                MDKOSTracker.traceAgeGate(2, 4)
            }

            override fun onRightButtonClick(jsonObject: JSONObject?, normalCallback: INormalCallback?) {
                loadTicket(agePayloadToken)
                MDKOSTracker.traceAgeGate(2, 3)
            }

            override fun onBackPressed() {
            }
        }
        CommonUIManager.showDefaultConfirm(
            AgeValidator.getValidationTips(payloadExpiredAt).toString(),
            OSTools.getString("combo_platform_cancel"),
            OSTools.getString("next"),
            confirmAction
        )
        MDKOSTracker.traceAgeGate(2, 2)
    }

    /**
     * The dialog variable is declared before construction so both listeners can dismiss it. Either
     * the close icon or the button dismisses it, traces the event and invokes onDialogDismiss.
     * Because cancelable is set to false, those listeners are the only ways to dismiss it.
     */
    fun showMaPendingDialog(onDialogDismiss: () -> Unit) {
        if (m__m?.isRedirect(21) == true) {
            m__m?.invocationDispatch(21, this, onDialogDismiss)
            return
        }

        var oneButtonDialog: OneButtonDialog? = null
        oneButtonDialog =
            OneButtonDialog(ComboApplication.getCurrentActivity(), object :
                OneButtonDialogView.OnClickListener {
                override fun onClick() {
                    oneButtonDialog?.dismiss()
                    MDKOSTracker.traceAgeGateBan(0, 2)
                    onDialogDismiss.invoke()
                }
            }, object : OneButtonDialogView.OnTitleClickListener {
                override fun onClick(view: View?, which: Int) {
                    oneButtonDialog?.dismiss()
                    MDKOSTracker.traceAgeGateBan(0, 2)
                    onDialogDismiss.invoke()
                }
            }, "",
                Icon.getIconPath("sdk/img/nav_close_default.png"),
                OSTools.getString("account_age_gate_unavailable_description"),
                OSTools.getString("account_age_gate_unavailable_confirm")
            )
        oneButtonDialog?.show()
        oneButtonDialog?.setCanceledOnTouchOutside(false)
        oneButtonDialog?.setCancelable(false)
        MDKOSTracker.traceAgeGateBan(0, 1)
    }

    /**
     * The button state and the selection must be set before any registration, because the initial
     * texts come from getOperateButtonState() and getSelectedAccountIcon/Text. For example, one
     * account gives Delete, while zero or two accounts give Unfold.
     */
    override fun onCreate() {
        if (m__m?.isRedirect(22) == true) {
            m__m?.invocationDispatch(22, this, *ArrayHelper.EMPTY)
            return
        }
        super.onCreate()
        val iue = ReplaceableUIManager
            .getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN)
        val elements = iue.elementsManager()

        operateButtonState = getOperateButtonState(PassportOSHelper.getAccountListCountExcludeThirdParty())
        selectedAccount = PassportOSHelper.getFirstAccountExcludeThirdParty()
        // ┌- 打开账号选择显示
        MDKOSTracker.trackAccountList(ACCOUNT_LIST__OPEN)

        // ┌- 注册 - 左侧账号Icon
        elements.registerElement(
            ComboElementFactory.baseElement(ACCOUNT_ICON_ELEMENT_NAME, { _, _ -> }, getSelectedAccountIcon(), true, null)
        )
        // ┌- 注册 - 账号提示文案
        elements.registerElement(
            ComboElementFactory.baseElement(ACCOUNT_TEXT_ELEMENT_NAME, { _, _ -> }, getSelectedAccountText(), true, null)
        )
        // ┌- 注册 - 关闭按钮
        elements.registerElement(
            ComboElementFactory.baseElement(CLOSE_BUTTON_ELEMENT_NAME, { _, _ ->
                onClickCloseButton()
            }, "", true, null)
        )
        // ┌- 注册 - 展开/收起/删除账号按钮
        elements.registerElement(
            ComboElementFactory.baseElement(OPERATE_ACCOUNT_BUTTON_ELEMENT_NAME, { _, _ ->
                onClickOperateButton()
            }, getOperateButtonState(), true, null)
        )
        // ┌- 注册 - 进入游戏按钮
        elements.registerElement(
            ComboElementFactory.baseElement(
                ENTER_GAME_BUTTON_ELEMENT_NAME,
                { _, _ ->
                    onClickEnterGameButton()
                },
                OSTools.getString("enter_game"),
                true,
                null
            )
        )
        // ┌- 注册 - 其他账号登录按钮
        elements.registerElement(
            ComboElementFactory.baseElement(
                LOGIN_OTHER_ACCOUNT_BUTTON_ELEMENT_NAME,
                { _, _ ->
                    onClickLoginOtherAccountButton()
                },
                OSTools.getString("another_account"),
                true,
                null
            )
        )
        // ┌- 注册 - 账号列表
        val accountListElement = ComboElementFactory.baseElement(
            ACCOUNT_LIST_ELEMENT_NAME, { jsonObject, _ ->
                onSelectAccountItem(jsonObject)
            }, getAccountList(), true, null
        )
        // Before registration, the list element is given type 1 and two sub-invocations, keyed by
        // the same attribute names that getAccountList writes. Row selection is routed to
        // onSelectAccountItem, and row deletion to onDeleteAccountItem together with the list's
        // callback.
        accountListElement.type = 1
        accountListElement.subInvocations[ACTION_INDEX_ATTRIBUTE_NAME] =
            { jsonObject, _ ->
                onSelectAccountItem(jsonObject)
            }
        accountListElement.subInvocations[DELETE_ACTION_INDEX_ATTRIBUTE_NAME] =
            { jsonObject, iNormalCallback ->
                onDeleteAccountItem(jsonObject, iNormalCallback)
            }
        // Registered only after its type and sub-invocations are set, so the registered element
        // already carries both row handlers.
        elements.registerElement(accountListElement)
        // ┌- 注册 - 账号列表 - 其他账号登录按钮
        elements.registerElement(
            ComboElementFactory.baseElement(
                ACCOUNT_LIST_LOGIN_OTHER_ACCOUNT_BUTTON_ELEMENT_NAME,
                { _, _ ->
                    onClickLoginOtherAccountButton()
                },
                OSTools.getString("another_account"),
                true,
                null
            )
        )
    }

    /**
     * Branches on the ticket's status; t.data is cast to a non-null AgeTicketEntity. Status 1 with
     * a ticket id opens the date picker. Statuses 3, 4, 10 and 11 open the age-gate web page and
     * mark the gate as blocked. Status 2 finishes the login with tempAccountEntity. Status 1
     * without a ticket id, or any other status, shows an error toast and reopens a login
     * interface.
     */
    private fun onLoadTicketContinue(
        cachedToken: String,
        t: BaseResponse<AgeTicketEntity>
    ) {
        if (m__m?.isRedirect(23) == true) {
            m__m?.invocationDispatch(23, this, cachedToken, t)
            return
        }

        val ageTicketEntity = t.data as AgeTicketEntity
        LoginTrackerHelper.ageTicketId = ageTicketEntity.ticketId
        when (ageTicketEntity.status) {
            1 -> {
                if (ageTicketEntity.ticketId != null) {
                    // The route chosen depends on the account count: for example, 2 accounts go to
                    // SelectUiActivity and 0 go to AccountLoginActivity.
                    val nextRoute = if (PassportOSHelper.getAccountListCountExcludeThirdParty() > 0) {
                        "com.dalvivex.sdk.platform.module.login.SelectUiActivity"
                    } else {
                        "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
                    }
                    MDKOSRouter.goToAgeGateDatePicker(nextRoute, cachedToken, ageTicketEntity.ticketId!!)
                } else {
                    ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                    // Reopens the account list when countByTypes(2, 3) is above zero and the
                    // account-login interface otherwise; the else branch below repeats this
                    // choice.
                    if (AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                        ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN).showUI()
                    } else {
                        ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLOGIN).showUI()
                    }
                    //Track TICKET_FAILED
                    MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
                }
            }
            3, 4, 10, 11 -> {
                openUrl(cachedToken)
                AgeGateLifecycleManager.onAgeGateBlocked()
                MDKOSTracker.traceAgeGate(2, 12, LoginTrackerHelper.ageTicketId)
            }
            // Relies on tempAccountEntity having been stored by onVerifyProcessBeforeAgeGate
            // before the dialog was shown. The flags are passed as false, with the account-login
            // interface and activity as targets.
            2 -> {
                LoginManager.getInstance().afterLogin(
                    false,
                    false,
                    false,
                    true,
                    SdkConfig.getInstance().tempAccountEntity,
                    null,
                    INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLOGIN,
                    "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
                )
                //Track DIRECT LOGIN
                MDKOSTracker.traceAgeGate(2, 11, LoginTrackerHelper.ageTicketId)
            }
            else -> {
                ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                if (AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                    ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN).showUI()
                } else {
                    ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLOGIN).showUI()
                }
                //Track TICKET_FAILED
                MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
            }
        }
        // Runs after every status branch, so the confirm dialog is always closed and
        // isShowAgeGateDialog cleared once a ticket has been handled.
        ReplaceableUIManager.closeUserInterface(INTERFACE_ID__COMMON_CONFIRM)
        LoginManager.getInstance().isShowAgeGateDialog = false
    }

    /**
     * Builds the URL from the payload token via MDKOverSeaDomain.getAgeGateUrl and opens it
     * through LoginManager.showWeb with an empty second argument.
     */
    private fun openUrl(payload: String) {
        if (m__m?.isRedirect(24) == true) {
            m__m?.invocationDispatch(24, this, payload)
            return
        }
        LoginManager.getInstance().showWeb(MDKOverSeaDomain.getAgeGateUrl(payload), "")
    }

    /**
     * A count of exactly 1 gives Delete and any other count gives Unfold; for example 0 gives
     * Unfold, 1 gives Delete and 3 gives Unfold.
     */
    private fun getOperateButtonState(accountCount: Long): String {
        if (m__m?.isRedirect(4) == true) {
            return m__m?.invocationDispatch(4, this, accountCount) as String
        }
        return if (accountCount == 1L) OPERATE_BUTTON_STATE__DELETE else OPERATE_BUTTON_STATE__UNFOLD
    }

    companion object {
        /**
         * Null unless assigned, in which case every isRedirect check is false and each method runs
         * its own body. Once assigned, each method checks its own index, numbered from 0 to 24.
         */
        @JvmField
        var m__m: RuntimeDirector? = null

        // ============================= INACCESSIBLE FIELDS ======================================
        private const val OPERATE_BUTTON_STATE__DELETE = "Delete"
        /**
         * These strings are both compared in onClickOperateButton and shown as the button's text,
         * so changing one changes both the logic and the display.
         */
        private const val OPERATE_BUTTON_STATE__FOLD = "Fold"
        private const val OPERATE_BUTTON_STATE__UNFOLD = "Unfold"
        private const val LOGIN_METHOD__GUEST = "Guest"
        private const val LOGIN_METHOD__EMAIL = "Email"
        private const val LOGIN_METHOD__USERNAME = "UserName"

        /**
         * Action codes passed to MDKOSTracker.trackAccountList; each handler reports one of them.
         */
        private const val ACCOUNT_LIST__OPEN = 1
        private const val ACCOUNT_LIST__SELECT_ACCOUNT = 2
        private const val ACCOUNT_LIST__DELETE_ACCOUNT = 3
        private const val ACCOUNT_LIST__ENTER_GAME = 4
        private const val ACCOUNT_LIST__LOGIN_RESULT__SUCCESS = 5
        private const val ACCOUNT_LIST__LOGIN_RESULT__FAIL = 6
        private const val ACCOUNT_LIST__LOGIN_OTHER_ACCOUNT = 7
        private const val ACCOUNT_LIST__CLOSE = 8

        // =============================== UI DATA ================================================
        private const val INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN = "Login.OverseaAccountListLogin"
        private const val INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLOGIN = "Login.OverseaAccountLogin"
        /**
         * Every element name is the list interface id followed by a suffix, so each one is scoped
         * to this screen's interface.
         */
        private const val ACCOUNT_ICON_ELEMENT_NAME =
            "$INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN.AccountIcon"
        private const val ACCOUNT_TEXT_ELEMENT_NAME =
            "$INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN.AccountText"
        private const val CLOSE_BUTTON_ELEMENT_NAME =
            "$INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN.CloseButton"
        private const val OPERATE_ACCOUNT_BUTTON_ELEMENT_NAME =
            "$INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN.OperateAccountButton"
        private const val ENTER_GAME_BUTTON_ELEMENT_NAME =
            "$INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN.EnterGameButton"
        private const val LOGIN_OTHER_ACCOUNT_BUTTON_ELEMENT_NAME =
            "$INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN.LoginOtherAccountButton"
        private const val ACCOUNT_LIST_ELEMENT_NAME =
            "$INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN.AccountList"
        private const val ACCOUNT_LIST_LOGIN_OTHER_ACCOUNT_BUTTON_ELEMENT_NAME =
            "$INTERFACE_ID__LOGIN_OVERSEA_ACCOUNTLISTLOGIN.AccountListLoginOtherAccountButton"

        /**
         * Id of the shared confirm dialog that the delete and age-gate flows open and close.
         */
        private const val INTERFACE_ID__COMMON_CONFIRM = "Common.Confirm"

        /**
         * Written into the list payload by getAccountList under the two action-index attribute
         * names.
         */
        private const val ACCOUNT_LIST_ACTIVE_INVOCATION_INDEX = 10001
        private const val ACCOUNT_LIST_DELETE_ACTIVE_INVOCATION_INDEX = 10002

        /**
         * Keys of the list payload; item_index is the key that the select and delete row callbacks
         * read.
         */
        private const val ITEMS_ATTRIBUTE_NAME = "items"
        private const val ITEM_DATA_ATTRIBUTE_NAME = "item_data"
        private const val ACTION_INDEX_ATTRIBUTE_NAME = "items_action_index"
        private const val DELETE_ACTION_INDEX_ATTRIBUTE_NAME = "items_delete_action_index"
        private const val ACCOUNT_ICON_ATTRIBUTE_NAME = "account_icon"
        private const val ACCOUNT_TEXT_ATTRIBUTE_NAME = "account_text"
        private const val ACCOUNT_LAST_LOGIN_TIME_ATTRIBUTE_NAME = "account_last_login_time"
        private const val INDEX_ATTRIBUTE_NAME = "item_index"
    }
}
