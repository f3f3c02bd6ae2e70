/*
 * Builds the requests of the email binding flow: the risk check, creating an action ticket,
 * requesting an email captcha and binding the email. Each method puts its fields into a map,
 * completes it with HttpCompleteUtils.completeNotSign, and calls AccountService with the language
 * from SdkConfig, returning the call as an Rx Observable. The class holds no state. emailCaptcha
 * also builds a sign string from the request id and the optional challenge fields.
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

class BindEmailPluginModel : ApiContract.BindEmail, ApiContract.CreateTicket,
    ApiContract.RiskyCheck {

    override fun emailCaptcha(
        email: String?,
        request_id: String?,
        challegae: String?,
        seccode: String?,
        validate: String?
    ): Observable<Any> {
        val sdkConfig = SdkConfig.getInstance()
        // action_type is fixed to "bind_email" here, so the captcha request always names the bind
        // action.
        val requestParam: MutableMap<String?, String?> = hashMapOf(
            "action_type" to "bind_email",
            "email" to email
        )
        val map: MutableMap<String, Any?> = HttpCompleteUtils.completeNotSign(requestParam)
        var sign: String? = ""
        // The short form "id=r1;" is used only when all three challenge fields are null or empty.
        // If any one is set, the long form "id=r1;c=a;s=b;v=c" is used, and an unset one appears
        // as the text null.
        sign =
            if (TextUtils.isEmpty(challegae) && TextUtils.isEmpty(seccode) && TextUtils.isEmpty(
                    validate
                )
            ) {
                ("id=" + request_id).toString() + ";"
            } else {
                ((("id=" + request_id) + ";c=") + challegae + ";" + "s=") + seccode + ";" + "v=" + validate
            }
        // The sign is passed as its own argument, apart from the completed map.
        return AccountService.emailCaptcha(sign, sdkConfig.lang, map)
    }

    override fun bindEmail(
        ticket: String,
        captcha: String,
        email: String
    ): Observable<Any> {
        val sdkConfig = SdkConfig.getInstance()
        // The ticket is sent under the key action_ticket, and all three parameters are non-null.
        val requestParam: MutableMap<String?, String?> = hashMapOf(
            "action_ticket" to ticket,
            "captcha" to captcha,
            "email" to email
        )
        val map: MutableMap<String, Any?> = HttpCompleteUtils.completeNotSign(requestParam)
        return AccountService.bindEmail(sdkConfig.lang, map)
    }

    override fun createTicket(
        uuid: String?,
        token: String?,
        action_type: String?
    ): Observable<TicketEntity> {
        val sdkConfig = SdkConfig.getInstance()
        // action_type is always sent as "bind_email" whatever the caller passes, uuid is sent as
        // account_id, and token is sent as game_token.
        val requestParam: MutableMap<String?, String?> = hashMapOf(
            "action_type" to "bind_email",
            "account_id" to uuid,
            "game_token" to token
        )
        val map: MutableMap<String, Any?> = HttpCompleteUtils.completeNotSign(requestParam)
        return AccountService.createTicket(sdkConfig.lang, map)
    }

    override fun check(
        action_type: String?,
        api_name: String?,
        email: String?,
        mobile: String?,
        username: String?
    ): Observable<RiskyCheckEntity> {
        val sdkConfig = SdkConfig.getInstance()
        // Unlike the guest model's check, this one also sends email; mobile is not put in the map.
        val requestParam: MutableMap<String?, String?> = hashMapOf(
            "action_type" to action_type,
            "api_name" to api_name,
            "username" to username,
            "email" to email
        )
        val map: MutableMap<String, Any?> = HttpCompleteUtils.completeNotSign(requestParam)
        return AccountService.check(sdkConfig.lang, map)
    }

}
