package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginProcessor
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/**
 * The age check's ways on for a legacy account login's [answer] (a password or a token login on
 * [presenter]'s screen): the login ends with [account] (back leads to [backModel]), or the age
 * prompt opens with the account waiting in SdkConfig's temp account; a failure goes to [onError].
 */
class PhoneLoginProcessor(
    private val presenter: FlexibleLoginPresenter<*, *>,
    private val answer: BaseResponse<PhoneLoginEntity>,
    private val account: AccountEntity?,
    private val backModel: String?,
    private val onError: (Throwable) -> Unit
) : IAgeLoginProcessor {

    override fun continueLoginProcess(ageEntity: AgeEntity?) {
        val data = answer.data!!
        LoginManager.getInstance().afterLogin(data.isReactivateRequired, data.isDeviceGrantRequired,
            data.isVnRealNameRequired, false, account, ageEntity, presenter.interfaceId, backModel)
    }

    override fun continueErrorProcess(e: Throwable) = onError(e)

    override fun continueShowAgeGateDialog(payload: String, time: String) {
        SdkConfig.getInstance().tempAccountEntity = account
        presenter.showAgeGateDialog(payload, time)
    }

    override fun continueShowMaPendingDialog() = presenter.showMaPendingDialog()

    override fun continueThirdPartyRegister(payload: String) =
        ReplaceableUIManager.showToast(MultiLangManager.getString("http_unknow_host"))
}
