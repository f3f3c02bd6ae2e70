package com.landaren.platform.account.oversea.sdk.webview

import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.webview.js.JsFactory

/** Removes every bridge name that a load...Web function may register. */
internal fun unRegisterBridges() {
    listOf("getActionTicketInfo", "getHTTPRequestHeaders", "closeWeb", "resultCallback", "errorCallback", "getThirdToken")
        .forEach { JsFactory.unRegister(it) }
}

/** The tracking sub-action the risk-verify page records for a sign-in scene. */
internal fun RiskVerifyActionType.toUisubActionType(): String = when (this) {
    RiskVerifyActionType.TYPE_PWD_ACCOUNT -> "password"
    RiskVerifyActionType.TYPE_THIRD_PARTY -> "thirdparty"
    RiskVerifyActionType.TYPE_AUTH_TICKET -> "auth_ticket"
    RiskVerifyActionType.TYPE_REACTIVATE -> "reactivate"
}
