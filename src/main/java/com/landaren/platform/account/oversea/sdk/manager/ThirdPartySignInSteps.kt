package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.RiskVerifyException
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartySignInCallback

// Steps of ThirdPartySignInManager's risk-verify branch.

/** The risk-verify scene of a sign-in with this provider. */
fun ThirdPartyType.toRiskVerifyActionType(): RiskVerifyActionType = loginType.toRiskVerifyActionType()

/**
 * The user agreed to verify: run the captcha bound to the ticket, then send the sign-in again with
 * the same x-rpc-verify header.
 */
@Suppress("DEPRECATION")
internal fun handleConfirmForRiskVerify(
    activity: Activity,
    thirdPartyType: ThirdPartyType,
    thirdPartyToken: String,
    verifyHeader: String?,
    callback: IThirdPartySignInCallback?,
    riskVerifyType: Int,
    ticket: String,
) {
    RiskManager.startGeeTestVerify(
        ticket,
        thirdPartyType.toRiskVerifyActionType(),
        {
            ThirdPartySignInManager.appLoginByThirdParty(
                activity = activity,
                thirdPartyType = thirdPartyType,
                token = thirdPartyToken,
                callback = callback,
                verifyParam = verifyHeader,
            )
        },
        { callback?.onFailure(it) },
    )
}

/** The user closed the risk-verify dialog: the sign-in ends with -20702. */
internal fun handleOnDialogDismiss(callback: IThirdPartySignInCallback?) {
    callback?.onFailure(RiskVerifyException(-20702, "risk verify cancelled by the user"))
}
