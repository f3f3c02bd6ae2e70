/*
 * Turns the outcome of a Google payment request into callbacks on an ExtendGooglePayClient, and
 * the host Activity is finished on every path that reaches a callback. getPayResultSubscriber
 * builds a subscriber whose success branch passes the result string to onSuccess. Its error branch
 * first lets processPayResultAPI handle known API error flags with a web page, a one-button
 * dialog, the age-gate callback or the token-invalid action, each ending in onCancel. Errors left
 * unhandled become onCancel for a recognised user cancel when remote config allows it, and
 * onFailure otherwise.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main

import android.app.Activity
import android.app.Dialog
import android.text.TextUtils
import android.view.View

import com.torvinor.module.platform.TokenInvalidAction
import com.landaRen.support.http.APIException
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.dialog.OneButtonDialog
import com.landaren.combo.views.OneButtonDialogView
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.web.WebManager

import java.io.Serializable

/**
 * The Google pay client adapter.
 *
 * 使用ExtendGooglePayClient进行RX订阅接收结果
 *
 */
class ExtendGooglePayClientAdapter(val client: ExtendGooglePayClient) : Serializable {

    fun getPayResultSubscriber(activity: Activity): NoContextSubscriber<String> {
        return object : NoContextSubscriber<String>() {

            override fun call(t: String) {
                // The Activity is finished before the client is told the result, both here and on
                // the error paths.
                activity.finish()
                client.onSuccess(t)
            }

            override fun handleOnError(throwable: Throwable?) {
                // These defaults hold for errors that are not APIException: code stays -999, and
                // msg stays empty until the throwable's message fills it.
                var code = -999
                var msg = ""
                var handled = false
                // 走API请求
                if (throwable is APIException) {
                    code = throwable.code
                    // A true result means processPayResultAPI has taken over finishing the
                    // Activity and calling onCancel, so returning here avoids a second callback.
                    handled = processPayResultAPI(activity, throwable, throwable.describe)
                }
                if (handled) {
                    return
                }
                // msg is always empty at this point, so any non-null throwable supplies its
                // message; a null message leaves msg empty.
                if (TextUtils.isEmpty(msg) && throwable != null) {
                    // 其他错误
                    msg = (throwable.message ?: msg)
                }

                activity.finish()
                // The cancel mapping applies only when the config value equals Boolean true; a
                // missing key or any other value falls through to onFailure.
                if (ConfigCenter.prodConfig().config["enable_google_cancel_callback"] == true) {
                    // A user cancel is recognised only by code 1 together with this exact message
                    // text; if either differs, the error is reported through onFailure.
                    if (throwable is OSException
                        && throwable.code == 1
                        && TextUtils.equals(
                            throwable.message,
                            "Launching billing failed | user canceled"
                        )
                    ) {
                        client.onCancel("Launching billing failed | user canceled")
                        return
                    }
                }

                // The first argument comes from the client's getErrMsg for the throwable, while
                // msg and code carry the raw message and the API code or -999.
                client.onFailure(client.getErrMsg(throwable), msg, code)
            }
        }
    }

    /**
     * 走API请求,根据状态码进行不同的常用弹框处理
     *
     * @param activity 宿主Activity
     * @param throwable 错误详情
     * @param msg 提示信息
     * @return 是否进行处理
     */
    private fun processPayResultAPI(
        activity: Activity,
        throwable: APIException,
        msg: String?
    ): Boolean {
        // Checks run in order and the first that handles the error returns true; the pay-limit
        // branch falls through to the other checks for accounts of type 3.
        if (throwable.isPayLimit4Janpan) {
            val accountEntity = SdkConfig.getInstance().currentAccountEntity
            if (accountEntity.type != 3) {
                // The pay-limit page is built from the current account's uid and token and the SDK
                // language.
                WebManager.getInstance().load(
                    MDKOverSeaDomain.getPayLimitUrl(
                        SdkConfig.getInstance().currentAccountEntity.uid,
                        SdkConfig.getInstance().currentAccountEntity.token,
                        SdkConfig.getInstance().lang
                    ),
                    null,
                    null,
                    8,
                    ""
                )
                activity.finish()
                client.onCancel(msg)
                return true
            }
        }
        if (throwable.isPayRisk || throwable.isSpecificRisk || throwable.isAi) {
            // dialog is declared before assignment so the listeners, created inside the
            // constructor call, can refer to it; both buttons dismiss it, finish the Activity and
            // call onCancel with msg.
            var dialog: Dialog? = null
            dialog = OneButtonDialog(activity,
                object : OneButtonDialogView.OnClickListener {
                    override fun onClick() {
                        dialog?.dismiss()
                        activity.finish()
                        client.onCancel(msg)
                    }
                },
                object : OneButtonDialogView.OnTitleClickListener {
                    override fun onClick(view: View?, position: Int) {
                        dialog?.dismiss()
                        activity.finish()
                        client.onCancel(msg)
                    }
                },
                "",
                Icon.getIconPath("sdk/img/nav_close_default.png"),
                msg.orEmpty(),
                OSTools.getString("tips_button_confirm")
            )
            // Cancelling the dialog leads to the same dismiss, finish and onCancel steps as the
            // buttons.
            dialog.setOnCancelListener {
                dialog?.dismiss()
                activity.finish()
                client.onCancel(msg)
            }
            dialog.show()
            return true
        } else if (throwable.isAgeGateNeedVPC || throwable.isAgeGateRestrict) {
            // Only a callback is registered here, and true is returned at once; the Activity is
            // finished and onCancel called later, when that callback runs.
            PaymentAgeValidator.setAgeGateFlowCallback {
                activity.finish()
                client.onCancel(msg)
            }
            return true
        } else if (throwable.isTokenInvalidWhenPay) {
            // Without a message the token-invalid case is not handled here, and the error goes on
            // to the generic handling.
            if (!msg.isNullOrEmpty()) {
                TokenInvalidAction.invoke(activity, msg) {
                    activity.finish()
                    client.onCancel(msg)
                }
                return true
            }
        }
        // Returning false tells handleOnError to go on with its own cancel or failure handling.
        return false
    }
}
