/*
 * Interprets the server responses of payment requests for the age gate and decides what happens
 * next. ageCheck and ageCheckTicket turn a BaseResponse into one call on the caller's processor.
 * On success the payment continues. Codes 148 and 149 with a non-empty payload header go to the
 * age-gate handlers, and any other failure becomes an APIException. loadTicket then fetches the
 * ticket for that payload and picks the parent email or consent page from the code and the ticket
 * status. Every path that ends the flow shares one stored callback, so setAgeGateFlowCallback must
 * run before loadTicket or endAgeGateFlow, or the empty default runs.
 */
package com.dalvivex.sdk.platform.module.pay.agegate

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import com.torvinor.support.base.UIConfigCenter
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.support.ToastUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.http.AgeGatePaymentProgressSubscribe
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.router.MDKOSRouter

import okhttp3.Headers

@Suppress("SpellCheckingInspection")
object PaymentAgeValidator {

    /**
     * When this is set and its isRedirect returns true for a method's index (0 for ageCheck
     * through 5 for getConfirmTips), that method passes its arguments to invocationDispatch and
     * returns without running its own body.
     */
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Shared end-of-flow action, which does nothing until setAgeGateFlowCallback replaces it.
     * endAgeGateFlow invokes it, and so does each loadTicket branch that opens no page.
     */
    private var mCallback: () -> Unit = {}
    /**
     * Response header whose value is the payload passed to the age-gate handlers and later to
     * loadTicket.
     */
    const val X_RPC_AGE_GATE_PAYLOAD = "X-Rpc-Age_gate_payload"
    const val INVALID_AGE_GATE_EMAIL = -4205
    const val PARENT_EMAIL_RESEND_TOO_MANY = -4203
    /**
     * Return codes that ageCheck routes to the age-gate handlers; loadTicket takes the same value
     * as its code argument to choose a page.
     */
    const val AGE_GATE_NEED_VPC = 148
    const val AGE_GATE_RESTRICT = 149
    /**
     * Ticket status values, checked by loadTicket only when code is AGE_GATE_NEED_VPC.
     */
    const val STATUS_PARENT_REQUIRED = 3
    const val STATUS_PARENT_PENDING = 4

    //sdk 支付过程中接口报错的校验
    fun ageCheck(
        headers: Headers?,
        baseResponse: BaseResponse<*>?,
        agePaymentProcessor: IAgePaymentProcessor
    ) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(
                0,
                this,
                headers,
                baseResponse,
                agePaymentProcessor
            )
            return
        }

        // A null response only shows a localized toast, and the processor gets no call, so the
        // payment neither continues nor reports an error.
        if (baseResponse == null) {
            ToastUtils.show(MultiLangManager.getString("http_unknow_host"))
            return
        }

        if (baseResponse.isSuccess()) {
            agePaymentProcessor.continuePaymentProcess()
        } else {
            // Example: retCode 148 with a non-empty X-Rpc-Age_gate_payload header calls
            // continueAgeGateNeedVPC with an APIException carrying 148 and that payload. If the
            // header is absent or empty, no processor method is called.
            when (baseResponse.retCode) {
                AGE_GATE_NEED_VPC -> {
                    val header = headers?.get(X_RPC_AGE_GATE_PAYLOAD)
                    // isNullOrEmpty covers both a null headers object and a missing header, so the
                    // later !! never sees null.
                    if (header.isNullOrEmpty().not()) {
                        agePaymentProcessor.continueAgeGateNeedVPC(
                            APIException(baseResponse.retCode, baseResponse.message()), header!!
                        )
                    }
                }
                AGE_GATE_RESTRICT -> {
                    val header = headers?.get(X_RPC_AGE_GATE_PAYLOAD)
                    if (header.isNullOrEmpty().not()) {
                        agePaymentProcessor.continueAgeGateRestrict(
                            APIException(baseResponse.retCode, baseResponse.message()), header!!
                        )
                    }
                }
                else -> agePaymentProcessor.continueErrorProcess(
                    APIException(
                        baseResponse.retCode,
                        baseResponse.message()
                    )
                )
            }
        }
    }

    //sdk 支付过程中接口报错的校验
    fun ageCheckTicket(
        headers: Headers?,
        baseResponse: BaseResponse<*>?,
        agePaymentTicketProcess: IAgePaymentTicketProcess
    ) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(
                1,
                this,
                headers,
                baseResponse,
                agePaymentTicketProcess
            )
            return
        }

        if (baseResponse == null) {
            ToastUtils.show(MultiLangManager.getString("http_unknow_host"))
            return
        }

        // Unlike ageCheck, this method gives no return code special routing: every failure, 148
        // and 149 included, reaches continueErrorProcess.
        if (baseResponse.isSuccess()) {
            agePaymentTicketProcess.continuePaymentTicketProcess()
        } else {
            agePaymentTicketProcess.continueErrorProcess(
                APIException(
                    baseResponse.retCode,
                    baseResponse.message()
                )
            )
        }
    }

    @SuppressLint("CheckResult")
    fun loadTicket(payModel: PayModel, code: Int, payload: String) {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(2, this, payModel, code, payload)
            return
        }

        // ageLoadTicket sends the payload taken from the response header, and the subscriber below
        // handles the answer. The disposable returned by subscribe is not stored, which the
        // CheckResult suppression covers.
        payModel.ageLoadTicket(payload)
            .subscribe(object : AgeGatePaymentProgressSubscribe<AgeTicketEntity>({}) {
                // Field of the anonymous subscriber, separate from the object's own m__m. Its
                // indices 0 and 1 cover call0 and handleOnError.
                var m__m: RuntimeDirector? = null

                override fun call0(t: BaseResponse<AgeTicketEntity>, headers: Headers) {
                    val director = m__m
                    if (director != null && director.isRedirect(0)) {
                        director.invocationDispatch(0, this, t, headers)
                        return
                    }

                    // dismissDialog comes from AgeGatePaymentProgressSubscribe and runs before any
                    // branch, on success and failure alike.
                    dismissDialog()
                    if (t.isSuccess()) {
                        // Example: code 148 with ticket status 4 opens the email-resend page with
                        // ticketId, parentEmail and coolDown. Code 148 with any status other than
                        // 3 or 4 opens no page and runs the stored callback.
                        when (code) {
                            AGE_GATE_NEED_VPC -> {
                                when (t.data?.status) {
                                    STATUS_PARENT_REQUIRED -> {
                                        //输入邮箱页
                                        MDKOSRouter.goToAgeGateVPCEmailInput(
                                            t.data?.ticketId ?: ""
                                        )
                                    }
                                    STATUS_PARENT_PENDING -> {
                                        //邮箱重发 页面
                                        MDKOSRouter.goToAgeGateVPCEmailResend(
                                            t.data?.ticketId ?: "",
                                            t.data?.parentEmail ?: "",
                                            t.data?.coolDown ?: 0
                                        )
                                    }
                                    else -> {
                                        mCallback()
                                    }
                                }
                            }
                            AGE_GATE_RESTRICT -> {
                                // Code 149 opens the parent-consent page whatever the status. A
                                // missing ticket field becomes an empty string, or a cooldown of
                                // 0, and navigation still goes ahead.
                                MDKOSRouter.goToAgeGateParentConsent(
                                    t.data?.ticketId ?: "",
                                    t.data?.parentEmail ?: "",
                                    t.data?.coolDown ?: 0
                                )
                            }
                            else -> {
                                mCallback()
                            }
                        }
                    } else {
                        // A non-success ticket response shows the server message, then ends the
                        // flow through the stored callback.
                        ToastUtils.show(t.message())
                        mCallback()
                    }
                }

                override fun handleOnError(t: Throwable?) {
                    val director = m__m
                    if (director != null && director.isRedirect(1)) {
                        director.invocationDispatch(1, this, t)
                        return
                    }

                    // After the base class handles the error, endAgeGateFlow invokes the stored
                    // callback, so a request error ends the flow the same way as an unhandled
                    // status.
                    super.handleOnError(t)
                    endAgeGateFlow()
                }
            })

    }

    //更改年龄检测后回调
    fun setAgeGateFlowCallback(callback: () -> Unit) {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            director.invocationDispatch(3, this, callback)
            return
        }

        // Only the latest callback is kept; any earlier one is dropped without being invoked.
        mCallback = callback
    }

    //流程结束
    fun endAgeGateFlow() {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            director.invocationDispatch(4, this, *ArrayHelper.EMPTY)
            return
        }

        // mCallback is not cleared here, so calling this twice runs the same callback twice.
        mCallback.invoke()
    }

    fun getConfirmTips(parentEmail: String): CharSequence {
        val director = m__m
        if (director != null && director.isRedirect(5)) {
            return director.invocationDispatch(5, this, parentEmail) as CharSequence
        }

        return try {
            val format =
                StringUtils.safeFormat(OSTools.getString("payment_age_gate_email_confirm_description"), parentEmail)
            val spannableStringBuilder = SpannableStringBuilder()
            spannableStringBuilder.append(format)
            val colorSpan = ForegroundColorSpan(UIConfigCenter.Colors.TITLE_TEXT)
            // If the email does not occur in the formatted text, indexOf returns -1 and setSpan
            // throws. The catch then returns the raw resource text, which has no email inserted.
            spannableStringBuilder.setSpan(
                colorSpan, format.indexOf(parentEmail), format.indexOf(parentEmail) + parentEmail.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStringBuilder
        } catch (e: Throwable) {
            LogUtils.e("AgeGate getConfirmTips error", e)
            OSTools.getString("payment_age_gate_email_confirm_description")
        }
    }
}
