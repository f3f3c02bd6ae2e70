/*
 * Turns one passport reply into a ResponseAction that callers can switch on. toResponseAction
 * first checks the HTTP body, then picks a case by retcode and reads the response headers only for
 * the captcha, risk-verify, real-name and age-gate cases. handleResponse subscribes to a stream of
 * replies and passes each reply through toResponseAction to a single block. It turns stream errors
 * into Failure, so the block is the one place where every outcome arrives.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.RetCode
import com.landaren.platform.account.oversea.sdk.data.remote.entity.verify.AigisEntity
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException
import com.landaren.platform.account.oversea.sdk.domain.model.toAccountNetException
import com.landaren.platform.account.oversea.sdk.internal.utils.RiskVerifyUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import retrofit2.Response

/** What a passport reply asks the client to do, as handleResponse reads it. */
internal sealed class ResponseAction<out T> {
    /**
     * Built only for retcode SUCCESS with non-null data, so entity is never null.
     */
    class GetEntitySuccess<T>(val entity: T) : ResponseAction<T>()
    class Failure(val exception: AccountException) : ResponseAction<Nothing>()
    /**
     * aigisEntity is whatever GeeTestManager.parseAigis made of the x-rpc-aigis header and may be
     * null; geetestVer is derived from that same value.
     */
    class NeedCaptcha(val aigisEntity: AigisEntity?, val geetestVer: String) : ResponseAction<Nothing>()
    /**
     * verifyParams is the raw x-rpc-verify header, kept so the retry can send it back unchanged;
     * the ticket here is never empty.
     */
    class NeedRiskVerify(val verifyActionTicket: String, val displayableMsg: String, val verifyParams: String) : ResponseAction<Nothing>()
    /**
     * Same fields as NeedRiskVerify, chosen only when the header's verifyType is 2, where the SDK
     * runs the check itself.
     */
    class NeedRiskVerifyAigis(val verifyActionTicket: String, val displayableMsg: String, val verifyParams: String) : ResponseAction<Nothing>()
    class NeedProtectiveBan(val displayableMsg: String) : ResponseAction<Nothing>()
    class NeedAccountBan(val displayableMsg: String) : ResponseAction<Nothing>()
    /**
     * realNameParams is the x-rpc-real_name header, or an empty string when the header is absent.
     */
    class NeedVietnamRealName(val realNameParams: String) : ResponseAction<Nothing>()
    class NeedSetPassword(val displayableMsg: String) : ResponseAction<Nothing>()
    class WrongAccountPassword(val displayableMsg: String) : ResponseAction<Nothing>()
    class TokenInvalid(val displayableMsg: String) : ResponseAction<Nothing>()
    /**
     * Both values come from the age-gate headers and become empty strings when a header is
     * missing.
     */
    class NeedAgeVerify(val ageGatePayload: String, val ageGateTime: String) : ResponseAction<Nothing>()
    class NeedAgeVerifyBan(val displayableMsg: String) : ResponseAction<Nothing>()
    class NeedAgeVerifyOnThirdPartyRegistration(val ageGatePayload: String) : ResponseAction<Nothing>()
    class AgeGateInvalidPayload(val displayableMsg: String) : ResponseAction<Nothing>()
    class AgeGateInvalidVerify(val displayableMsg: String) : ResponseAction<Nothing>()
    class ActionTicketInvalid(val displayableMsg: String) : ResponseAction<Nothing>()
    class NeedStrongPassword(val displayableMsg: String) : ResponseAction<Nothing>()
}

/**
 * Reads one passport reply: the retcode and, for the steps that need them, the headers x-rpc-aigis
 * (captcha), x-rpc-verify (risk verify; verifyType 2 is verified inside the SDK),
 * x-rpc-real_name and x-rpc-age_gate_payload / x-rpc-age_gate_time.
 */
internal fun <T> Response<CommonResponse<T>>.toResponseAction(): ResponseAction<T> {
    // A missing body with a 2xx status, such as 204, becomes "empty body, http 204". Any other
    // status is wrapped as an HttpException and converted, so the error still reports the HTTP
    // failure.
    val body = body() ?: return ResponseAction.Failure(
        if (isSuccessful) AccountNetUnExpectedException(message = "empty body, http ${code()}")
        else retrofit2.HttpException(this).toAccountNetException()
    )
    // A null message becomes an empty string, so every displayableMsg below is non-null.
    val msg = body.message ?: ""
    val headers = headers()
    return when (body.retCode) {
        // Retcode 0 with null data is treated as a failure, not as success.
        RetCode.SUCCESS -> body.data?.let { ResponseAction.GetEntitySuccess(it) }
            ?: ResponseAction.Failure(AccountNetUnExpectedException(message = "data is null, retcode 0"))
        RetCode.NEED_CAPTCHA -> {
            val aigis = GeeTestManager.parseAigis(headers["x-rpc-aigis"])
            ResponseAction.NeedCaptcha(aigis, GeeTestManager.getGeeTestVersion(aigis))
        }
        // Both retcodes share one path. For example, a header with ticket "t" and verifyType 2
        // gives NeedRiskVerifyAigis("t", msg, header). A missing or empty ticket gives a Failure
        // that carries the retcode and the raw header.
        RetCode.RISK_VERIFY_NEW_DEVICE, RetCode.RISK_VERIFY_OTHER_REASON -> {
            val verify = headers["x-rpc-verify"]
            val entity = RiskVerifyUtils.getRiskVerifyStrEntity(verify)
            val ticket = entity?.ticket
            when {
                ticket.isNullOrEmpty() -> ResponseAction.Failure(AccountApiException(body.retCode, "verify header is not valid: $verify", msg))
                entity?.verifyType == 2 -> ResponseAction.NeedRiskVerifyAigis(ticket, msg, verify ?: "")
                else -> ResponseAction.NeedRiskVerify(ticket, msg, verify ?: "")
            }
        }
        // The sign-in can only continue through RealnameManager using this value as the action
        // ticket.
        RetCode.NEED_VN_REALNAME -> ResponseAction.NeedVietnamRealName(headers["x-rpc-real_name"] ?: "")
        RetCode.PROTECTIVE_BAN -> ResponseAction.NeedProtectiveBan(msg)
        RetCode.ACCOUNT_BAN -> ResponseAction.NeedAccountBan(msg)
        RetCode.NEED_SET_PASSWORD -> ResponseAction.NeedSetPassword(msg)
        RetCode.WRONG_ACCOUNT_PASSWORD -> ResponseAction.WrongAccountPassword(msg)
        // Three token retcodes collapse into one case, so callers cannot tell expired, revoked and
        // invalid tokens apart.
        RetCode.TOKEN_INVALID, RetCode.TOKEN_EXPIRED, RetCode.TOKEN_REVOKED -> ResponseAction.TokenInvalid(msg)
        RetCode.NEED_AGE_VERIFY -> ResponseAction.NeedAgeVerify(headers["x-rpc-age_gate_payload"] ?: "", headers["x-rpc-age_gate_time"] ?: "")
        RetCode.AGE_VERIFY_BAN -> ResponseAction.NeedAgeVerifyBan(msg)
        // Unlike NeedAgeVerify, this case reads no age-gate time header.
        RetCode.NEED_AGE_VERIFY_ON_THIRD_PARTY_REGISTRATION -> ResponseAction.NeedAgeVerifyOnThirdPartyRegistration(headers["x-rpc-age_gate_payload"] ?: "")
        RetCode.AGE_GATE_INVALID_PAYLOAD -> ResponseAction.AgeGateInvalidPayload(msg)
        RetCode.AGE_GATE_INVALID_VERIFY -> ResponseAction.AgeGateInvalidVerify(msg)
        RetCode.ACTION_TICKET_INVALID -> ResponseAction.ActionTicketInvalid(msg)
        // Any retcode not listed falls to the else branch and becomes a Failure that keeps the
        // retcode and the server message.
        RetCode.NEED_STRONG_PASSWORD -> ResponseAction.NeedStrongPassword(msg)
        else -> ResponseAction.Failure(AccountApiException(body.retCode, "retcode ${body.retCode}: $msg", msg))
    }
}

/** Subscribes and hands each reply, or a transport error as Failure, to block. */
internal fun <T> Observable<Response<CommonResponse<T>>>.handleResponse(block: (ResponseAction<T>) -> Unit): Disposable =
    subscribe({ block(it.toResponseAction()) }, { block(ResponseAction.Failure(it.toAccountNetException())) })
