/*
 * Issues the account HTTP calls for guest login, third-party login and age tickets. Each returns
 * an Rx Observable from AccountService, with SdkConfig's current language as the first argument.
 * thirdPartyLogin and thirdPartyLoginV2 build the same two-entry parameter map and differ only in
 * the service method they call and in V2's response wrapping. As in the login activity, each
 * method first defers to the companion's m__m when it reports a redirect for that method's index.
 */
package com.dalvivex.sdk.platform.module.login

import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.Result
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.entity.GuestLoginEntity
import com.dalvivex.sdk.platform.entity.ThirdPartyLoginEntity
import okhttp3.RequestBody
import rx.Observable

open class FlexibleLoginModel : ApiContract.GuestLogin, ApiContract.LoadTicket, ApiContract.ThirdPartyLogin {

    /**
     * The request body goes to the service as it is. Only the language is added.
     */
    override fun guestLogin(body: RequestBody): Observable<GuestLoginEntity?> {
        return if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(
                0,
                this,
                body
            ) as Observable<GuestLoginEntity?>
        } else AccountService!!.guestLogin(
            SdkConfig.getInstance().getLang(),
            body
        )
    }

    override fun thirdPartyLogin(platform: String?, token: String?): Observable<ThirdPartyLoginEntity> {
        if (m__m?.isRedirect(1) == true) {
            return m__m?.invocationDispatch(
                1,
                this,
                platform,
                token
            ) as Observable<ThirdPartyLoginEntity>
        }
        // LinkedHashMap keeps "thirdparty" before "access_token" in iteration order. A null
        // platform or token is stored as a null value, not left out.
        val params: MutableMap<String?, Any?> = LinkedHashMap()
        params["thirdparty"] = platform
        params["access_token"] = token
        return AccountService!!.thirdPartyLogin(
            SdkConfig.getInstance().getLang(),
            HttpCompleteUtils.completeNotSign(params)
        )
    }

    /**
     * Same request as thirdPartyLogin, but the entity comes back inside Result and BaseResponse,
     * so callers can inspect the response wrapper, not just the entity.
     */
    fun thirdPartyLoginV2(platform: String?, token: String?): Observable<Result<BaseResponse<ThirdPartyLoginEntity>>> {
        if (m__m?.isRedirect(2) == true) {
            return m__m?.invocationDispatch(
                2,
                this,
                platform,
                token
            ) as Observable<Result<BaseResponse<ThirdPartyLoginEntity>>>
        }
        // These keys must stay the same as in thirdPartyLogin, since both calls send the same
        // parameters.
        val params: MutableMap<String?, Any?> = LinkedHashMap()
        params["thirdparty"] = platform
        params["access_token"] = token
        return AccountService!!.thirdPartyLoginV2(
            SdkConfig.getInstance().getLang(),
            HttpCompleteUtils.completeNotSign(params)
        )
    }

    /**
     * The payload is passed through unchanged, and no parameter map is built, unlike the
     * third-party calls.
     */
    override fun ageLoadTicket(payload: String?): Observable<Result<BaseResponse<AgeTicketEntity>>> {
        return if (m__m?.isRedirect(3) == true) {
            m__m?.invocationDispatch(
                3,
                this,
                payload
            ) as Observable<Result<BaseResponse<AgeTicketEntity>>>
        } else AccountService!!.loadTicket(
            SdkConfig.getInstance().getLang(),
            payload
        )
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
