/*
 * Turns login responses into age gate decisions. ageCheck reads the response and the age gate
 * headers and calls at most one IAgeLoginProcessor continuation; a null response only shows a
 * toast. ageCheckTicket does the same for ticket logins, with a plain success or error split. A
 * pending response clears local login state through AgeGateLifecycleManager before the pending
 * dialog is requested. getValidationTips builds the age verification message and highlights the
 * formatted date in it.
 */
package com.dalvivex.sdk.platform.module.agegate

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.torvinor.support.base.UIConfigCenter
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.DateUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import okhttp3.Headers
import java.util.TimeZone

object AgeValidator {

    /**
     * These codes are checked only when isSuccess is false: -701 leads to the blocked path and
     * -703 to the third-party register path.
     */
    const val RET_CODE_MA_PENDING = -701
    const val RET_CODE_THIRD_PARTY_REG = -703

    const val X_RPC_AGE_GATE_PAYLOAD = "X-Rpc-Age_gate_payload"
    const val X_RPC_AGE_GATE_TIME = "X-Rpc-Age_gate_time"

    /**
     * Used when the time header is absent, so AgeEntity and the dialog callback always receive a
     * non-null string.
     */
    const val DEFAULT_TIME_STRING = ""

    /**
     * On success the flags choose the path. needReactiveAccount ignores the headers entirely.
     * needGrantDevice wraps the payload in an AgeEntity and continues login; otherwise a payload
     * shows the age gate dialog. An absent or empty payload always continues login with null.
     * account is used only for -701, where a null value makes onAgeGateBlocked fall back to the
     * temporary account.
     */
    fun ageCheck(
        headers: Headers?,
        baseResponse: BaseResponse<*>?,
        needReactiveAccount: Boolean,
        needGrantDevice: Boolean,
        account: AccountEntity? = null,
        ageLoginProcessor: IAgeLoginProcessor
    ) {
        if (baseResponse == null) {
            ReplaceableUIManager.showToast(MultiLangManager.getString("http_unknow_host"))
        } else if (baseResponse.isSuccess) {
            if (needReactiveAccount) {
                ageLoginProcessor.continueLoginProcess(null)
            } else {
                val ageGatePayload = headers?.get(X_RPC_AGE_GATE_PAYLOAD)
                val ageGateTime = headers?.get(X_RPC_AGE_GATE_TIME)

                if (needGrantDevice) {
                    if (ageGatePayload.isNullOrEmpty()) {
                        ageLoginProcessor.continueLoginProcess(null)
                    } else {
                        val ageEntity =
                            AgeEntity(ageGateTime ?: DEFAULT_TIME_STRING, ageGatePayload, false)
                        ageLoginProcessor.continueLoginProcess(ageEntity)
                    }
                } else {
                    if (ageGatePayload.isNullOrEmpty()) {
                        ageLoginProcessor.continueLoginProcess(null)
                    } else {
                        // A payload means the age gate dialog has to be shown
                        MDKOSTracker.traceAgeGate(2, 1)
                        ageLoginProcessor.continueShowAgeGateDialog(ageGatePayload, ageGateTime ?: DEFAULT_TIME_STRING)
                    }
                }
            }
        } else {
            if (baseResponse.retCode == RET_CODE_MA_PENDING) {
                // The user data and the stored account are removed before the pending dialog is
                // requested, so no logged-in account remains when the dialog opens.
                AgeGateLifecycleManager.onAgeGateBlocked(account)
                ageLoginProcessor.continueShowMaPendingDialog()
            } else if (baseResponse.retCode == RET_CODE_THIRD_PARTY_REG) {
                onThirdPartyRegister(headers) { payload ->
                    ageLoginProcessor.continueThirdPartyRegister(payload)
                }
            } else {
                // Any other failure code is wrapped, together with the server message, and passed
                // to the error continuation.
                val apiException = APIException(baseResponse.retCode, baseResponse.message())
                ageLoginProcessor.continueErrorProcess(apiException)
            }
        }
    }

    /**
     * Ticket logins do not read the headers, so an age gate payload has no effect on this path.
     */
    fun ageCheckTicket(headers: Headers?, baseResponse: BaseResponse<*>?, ageLoginTicketProcessor: IAgeLoginTicketProcessor) {
        if (baseResponse == null) {
            ReplaceableUIManager.showToast(MultiLangManager.getString("http_unknow_host"))
        } else if (baseResponse.isSuccess) {
            ageLoginTicketProcessor.continueLoginTicketProcess()
        } else {
            val apiException = APIException(baseResponse.retCode, baseResponse.message())
            ageLoginTicketProcessor.continueErrorProcess(apiException)
        }
    }

    /**
     * The callback runs only with a non-empty payload. Otherwise no continuation is called and the
     * flow ends at the toast.
     */
    private fun onThirdPartyRegister(h: Headers?, continueThirdPartyRegister: (String) -> Unit) {
        val ageGatePayload = h?.get(X_RPC_AGE_GATE_PAYLOAD)
        if (ageGatePayload.isNullOrEmpty()) {
            // No payload: trace the failure and show an error toast
            MDKOSTracker.traceAgeGate(2, 13)
            ReplaceableUIManager.showToast(MultiLangManager.getString("http_unknow_host"))
        } else {
            MDKOSTracker.traceAgeGate(2, 1)
            continueThirdPartyRegister.invoke(ageGatePayload)
        }
    }

    fun getValidationTips(time: String): CharSequence {
        return try {
            // The time is read as epoch seconds, so "1700000000" becomes 1700000000000 ms. A
            // non-numeric string throws NumberFormatException, which the catch handles.
            val utcTime = time.toLong() * 1000
            val sdf = DateUtils.safeDateFormatLocale(utcTime, TimeZone.getDefault(), SdkConfig.getInstance().lang)
            val validTimeContent =
                StringUtils.safeFormat(OSTools.getString("account_age_verify_content"), sdf)
            val spanableText = SpannableStringBuilder()
            // The date is found with indexOf in the formatted text. If the text does not contain
            // it, the start is -1, setSpan throws and the catch returns the message without a
            // time.
            spanableText.append(validTimeContent)
            // Highlight the formatted date inside the message
            spanableText.setSpan(
                ForegroundColorSpan(UIConfigCenter.Colors.WARNING_TEXT), validTimeContent.indexOf(sdf),
                validTimeContent.indexOf(sdf) + sdf.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spanableText
        } catch (e: Throwable) {
            LogUtils.e("AgeGate getValidationTips error", e)
            OSTools.getString("account_age_verify_content_without_time")
        }
    }

}
