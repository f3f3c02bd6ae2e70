package com.landaren.platform.account.oversea.sdk.internal.report

import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.ReportDeviceInfo
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.ReportRemoteEntity
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.ReportUploadContent

/**
 * Report events of the sign-in flows (sign-in, other login, risk verify, reactivation, sign-out).
 * Each call queues one event through PersistenceWorker; ReportWorker uploads the queue.
 */
object ReportUtils {
    private const val APPLICATION_ID = 1

    /** Queues the event name with its fields. */
    fun report(eventName: String, params: Map<String, String> = emptyMap()) {
        val content = ReportUploadContent(
            eventName = eventName,
            eventTime = System.currentTimeMillis(),
            appId = TorvoVexInfo.appId,
            appVersion = TorvoVexInfo.appVersion,
            sdkVersion = "2.1.0",
            deviceInfo = ReportDeviceInfo(TorvoVexInfo.deviceID, TorvoVexInfo.deviceFP, TorvoVexInfo.deviceModel, TorvoVexInfo.deviceOs),
            params = params,
        )
        PersistenceWorker.persist(ReportRemoteEntity(APPLICATION_ID, content))
        ReportWorker.start()
    }

    private fun code(code: Int) = mapOf("code" to code.toString())

    fun reportSignInApiCall() = report("sign_in_api_call")
    fun reportSignInEndSuccess() = report("sign_in_end", mapOf("result" to "success"))
    fun reportSignInEndFailure(code: Int) = report("sign_in_end", code(code) + ("result" to "failure"))
    fun reportSignInCaptchaStart(captcha: String, version: String) = report("sign_in_captcha_start", mapOf("captcha" to captcha, "version" to version))
    fun reportSignInCaptchaEndSuccess(captcha: String, version: String) = report("sign_in_captcha_end", mapOf("captcha" to captcha, "version" to version, "result" to "success"))
    fun reportSignInCaptchaEndFailure(captcha: String, version: String) = report("sign_in_captcha_end", mapOf("captcha" to captcha, "version" to version, "result" to "failure"))
    fun reportSignInRiskVerifyStart() = report("sign_in_risk_verify_start")
    fun reportSignInRiskVerifyEndSuccess() = report("sign_in_risk_verify_end", mapOf("result" to "success"))
    fun reportSignInRiskVerifyEndFailure() = report("sign_in_risk_verify_end", mapOf("result" to "failure"))
    fun reportSignInVNRealnameStart() = report("sign_in_vn_realname_start")

    private fun other(type: OtherLoginInEvent) = mapOf("type" to type.value)
    fun reportOtherLoginApiCall(type: OtherLoginInEvent) = report("other_login_api_call", other(type))
    fun reportOtherLoginEndSuccess(type: OtherLoginInEvent) = report("other_login_end", other(type) + ("result" to "success"))
    fun reportOtherLoginEndFailure(type: OtherLoginInEvent, code: Int) = report("other_login_end", other(type) + code(code) + ("result" to "failure"))
    fun reportOtherLoginBindEmailOpen(type: OtherLoginInEvent) = report("other_login_bind_email_open", other(type))
    fun reportOtherLoginRiskVerifyStart(type: OtherLoginInEvent) = report("other_login_risk_verify_start", other(type))
    fun reportOtherLoginRiskVerifyEndSuccess(type: OtherLoginInEvent) = report("other_login_risk_verify_end", other(type) + ("result" to "success"))
    fun reportOtherLoginRiskVerifyEndFailure(type: OtherLoginInEvent) = report("other_login_risk_verify_end", other(type) + ("result" to "failure"))
    fun reportOtherLoginVNRealnameStart(type: OtherLoginInEvent) = report("other_login_vn_realname_start", other(type))
    fun reportOtherLoginVNRealnameEndSuccess(type: OtherLoginInEvent) = report("other_login_vn_realname_end", other(type) + ("result" to "success"))
    fun reportOtherLoginVNRealnameEndFailure(type: OtherLoginInEvent) = report("other_login_vn_realname_end", other(type) + ("result" to "failure"))

    private fun action(actionType: String) = mapOf("action_type" to actionType)
    fun reportRiskVerifyWebOpen(actionType: String) = report("risk_verify_web_open", action(actionType))
    fun reportRiskVerifySuccess(actionType: String) = report("risk_verify_result", action(actionType) + ("result" to "success"))
    fun reportRiskVerifyFailure(actionType: String) = report("risk_verify_result", action(actionType) + ("result" to "failure"))
    fun reportRiskVerifyClose(actionType: String) = report("risk_verify_close", action(actionType))

    fun reportReactivateStart(actionType: String) = report("reactivate_start", action(actionType))
    fun reportReactivateEndSuccess(actionType: String) = report("reactivate_end", action(actionType) + ("result" to "success"))
    fun reportReactivateEndFailure(actionType: String, code: Int) = report("reactivate_end", action(actionType) + code(code) + ("result" to "failure"))
    fun reportReactivateRiskVerifyStart(actionType: String) = report("reactivate_risk_verify_start", action(actionType))
    fun reportReactivateRiskVerifyEndFailure(actionType: String) = report("reactivate_risk_verify_end", action(actionType) + ("result" to "failure"))
    fun reportReactivateVNRealnameStart(actionType: String) = report("reactivate_vn_realname_start", action(actionType))
    fun reportReactivateVNRealnameEndFailure(actionType: String) = report("reactivate_vn_realname_end", action(actionType) + ("result" to "failure"))

    fun reportSignOutStartSuccess() = report("sign_out_start", mapOf("result" to "success"))
    fun reportSignOutStartFailure() = report("sign_out_start", mapOf("result" to "failure"))
    fun reportSignOutFinishSuccess() = report("sign_out_finish", mapOf("result" to "success"))
    fun reportSignOutFinishFailure() = report("sign_out_finish", mapOf("result" to "failure"))
}
