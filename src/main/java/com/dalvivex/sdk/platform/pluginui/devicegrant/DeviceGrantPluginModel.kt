/*
 * Builds request parameters for three account API calls (new-device grant, pre-grant risk check
 * and risky login check) and returns the Observable from the matching AccountService method. Each
 * call passes the current SdkConfig language and its parameter map run through
 * HttpCompleteUtils.completeNotSign; the class holds no state between calls.
 */
package com.dalvivex.sdk.platform.pluginui.devicegrant

import android.text.TextUtils
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.utils.DeviceUtils
import com.landaren.combo.info.SDKInfo
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.GrantEntity
import com.dalvivex.sdk.platform.entity.PreGrantTicketEntity
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity
import rx.Observable

class DeviceGrantPluginModel : ApiContract.DeviceGrant, ApiContract.RiskyCheck {

    /**
     * 新设备登陆验证
     *
     * @param code 验证码
     * @param ticket 前置风控接口返回给客户端的ticket
     *
     */
    override fun grant(code: String?, ticket: String?): Observable<GrantEntity?>? {

        // Both values are put in even when null.
        val params = hashMapOf(
            "code" to code,
            "ticket" to ticket,
        )
        return AccountService.grant(
            SdkConfig.getInstance().lang,
            HttpCompleteUtils.completeNotSign(params)
        )
    }

    /**
     * 新设备登陆验证 前置风控
     *
     * @param action_ticket 行为ticket
     * @param way 验证方式
     * @param request_id request_id
     * @param challegae 极验验证参数
     * @param seccode 极验验证参数
     * @param validate 极验验证参数
     *
     */
    override fun preGrant(
        action_ticket: String?,
        way: String?,
        request_id: String?,
        challegae: String?,
        seccode: String?,
        validate: String?
    ): Observable<PreGrantTicketEntity?>? {

        // Request id alone when all three captcha values are empty, e.g. request_id "r1" gives
        // "id=r1;"; if any one is set, all three are added as "id=r1;c=...;s=...;v=..." with no
        // trailing semicolon.
        val extra =
            if (TextUtils.isEmpty(challegae) && TextUtils.isEmpty(seccode) && TextUtils.isEmpty(
                    validate
                )
            ) {
                "id=${request_id};"
            } else {
                "id=${request_id};c=${challegae};s=${seccode};v=${validate}"
            }

        // Device description sent as a nested map under the "device" key.
        val device = hashMapOf(
            "client" to SDKInfo.getClientType(),
            "device_id" to SdkConfig.getInstance().gameConfig.deviceId,
            "device_model" to DeviceUtils.getDeviceModel(),
            "device_name" to DeviceUtils.getUserName(ComboApplication.getContext())
        )

        val params = hashMapOf(
            "action_ticket" to action_ticket,
            "device" to device,
            "way" to way
        )
        return AccountService.preGrant(
            extra,
            SdkConfig.getInstance().lang,
            HttpCompleteUtils.completeNotSign(params)
        )
    }

    /**
     * 风险登录与防护
     *
     * @param action_type 行为类型
     * @param api_name 接口类型
     * @param email 邮箱（非必需参数）
     * @param mobile 手机号（非必需参数）
     * @param username 账号（非必需参数）
     *
     */
    override fun check(
        action_type: String?,
        api_name: String?,
        email: String?,
        mobile: String?,
        username: String?
    ): Observable<RiskyCheckEntity?>? {

        // Mutable so the optional fields can be added; action_type and api_name always go in, even
        // when null.
        val params = mutableMapOf(
            "action_type" to action_type,
            "api_name" to api_name
        )
        // TextUtils.isEmpty counts null and "" alike, so an absent or empty email, mobile or
        // username is left out of the request rather than sent blank.
        if (!TextUtils.isEmpty(email)) {
            params["email"] = email
        }
        if (!TextUtils.isEmpty(mobile)) {
            params["mobile"] = mobile
        }
        if (!TextUtils.isEmpty(username)) {
            params["username"] = username
        }

        return AccountService.check(
            SdkConfig.getInstance().lang,
            HttpCompleteUtils.completeNotSign(params)
        )
    }

}
