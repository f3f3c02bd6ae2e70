package com.landaren.platform.account.oversea.sdk

import android.app.Activity

/** Dialogs that the host shows on the SDK's behalf (the risk-verify confirmation). */
interface ITorvoVexDialog {
    fun showRiskVerifyDialog(
        scene: RiskVerifyActionType,
        activity: Activity?,
        title: String,
        message: String,
        onConfirmListener: () -> Unit,
        onCancelListener: () -> Unit,
    )
}
