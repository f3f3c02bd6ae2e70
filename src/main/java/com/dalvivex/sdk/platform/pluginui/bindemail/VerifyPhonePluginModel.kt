/*
 * Turns account verification requests into AccountService calls. Each method puts its arguments
 * into a query map, passes the map through HttpCompleteUtils.completeNotSign and sends it with the
 * SDK's current language. The ApiContract interfaces expose ticket creation, risk checks, and
 * sending and verifying mobile captchas. Each method returns the service Observable without
 * subscribing to it.
 */
package com.dalvivex.sdk.platform.pluginui.bindemail

import android.text.TextUtils
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity
import com.dalvivex.sdk.platform.entity.TicketEntity
import rx.Observable

class VerifyPhonePluginModel : ApiContract.CreateTicket, ApiContract.RiskyCheck, ApiContract.VerifyPhone {

    /**
     * All three values go into the map as given, including nulls.
     */
    override fun verifyMobileCaptcha(action_ticket: String?, action_type: String?, captcha: String?): Observable<Any> {
        val queryMap = hashMapOf(
                "action_ticket" to action_ticket,
                "action_type" to action_type,
                "captcha" to captcha)

        return AccountService.verifyMobileCaptcha(SdkConfig.getInstance().lang, HttpCompleteUtils.completeNotSign(queryMap))
    }


    override fun sendMobileCaptcha(action_ticket: String?, action_type: String?, mobile: String?, safe_mobile: String?, id: String?, challegae: String?, seccode: String?, validate: String?): Observable<Any> {
        val queryMap = hashMapOf(
                "action_ticket" to action_ticket,
                "action_type" to action_type)

        // Both mobile and safe_mobile are optional: an empty or null value leaves that key out of
        // the request.
        if (!TextUtils.isEmpty(mobile)) {
            queryMap["mobile"] = mobile
        }

        if (!TextUtils.isEmpty(safe_mobile)) {
            queryMap["safe_mobile"] = safe_mobile
        }

        // Captcha header: only the id when no challenge result is present
        val headers = if (TextUtils.isEmpty(challegae) && TextUtils.isEmpty(seccode) && TextUtils.isEmpty(validate)) "id=$id;" else "id=$id;c=$challegae;s=$seccode;v=$validate"
        return AccountService.sendMobileCaptcha(headers, SdkConfig.getInstance().lang, HttpCompleteUtils.completeNotSign(queryMap))
    }

    override fun check(action_type: String?, api_name: String?, email: String?, mobile: String?, username: String?): Observable<RiskyCheckEntity> {
        val queryMap = hashMapOf(
                "action_type" to action_type,
                "api_name" to api_name,
                "username" to username)
        // The username is sent unconditionally, while email and mobile are added only when they
        // are non-empty.
        if (!TextUtils.isEmpty(email)) {
            queryMap["email"] = email
        }
        if (!TextUtils.isEmpty(mobile)) {
            queryMap["mobile"] = mobile
        }
        return AccountService.check(SdkConfig.getInstance().lang, HttpCompleteUtils.completeNotSign(queryMap))
    }

    override fun createTicket(uuid: String?, token: String?, action_type: String?): Observable<TicketEntity> {
        // The caller's uuid and token are sent under the account_id and game_token keys.
        val queryMap = hashMapOf(
                "action_type" to action_type,
                "account_id" to uuid,
                "game_token" to token
        )
        return AccountService.createTicket(SdkConfig.getInstance().lang, HttpCompleteUtils.completeNotSign(queryMap))
    }
}
