/*
 * Builds the account requests for binding a guest account, password login and the risk check, and
 * returns each as an Rx Observable from AccountService along with the language from SdkConfig.
 * login encrypts the password with RSA, builds a sign string from the request id and the optional
 * challenge fields, then getLoginBody adds the game key and sends the map as JSON. check passes
 * its fields through HttpCompleteUtils.completeNotSign before the call. The class holds no state,
 * so calls need no set order.
 */
package com.dalvivex.sdk.platform.pluginui.bindaccount

import android.text.TextUtils
import com.landaRen.support.utils.RSAUtils
import com.landaren.combo.utils.JSONHelper
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import rx.Observable

class GuestBindPluginModel : ApiContract.AccountBinding, ApiContract.AccountLogin, ApiContract.RiskyCheck {

    override fun bind(body: RequestBody): Observable<Any> {
        return AccountService.guestBind(SdkConfig.getInstance().lang, body)
    }

    override fun login(
        username: String?,
        password: String?,
        id: String?,
        challegae: String?,
        seccode: String?,
        validate: String?
    ): Observable<PhoneLoginEntity> {
        // A null password is encrypted as the empty string, using the public key from
        // AccountService.passwordKey().
        val encryPassword = RSAUtils.encryptByPublicKey(
            password.orEmpty(),
            AccountService.passwordKey()
        )
        val loginBody: MutableMap<String?, Any?> = HashMap()
        loginBody["account"] = username
        loginBody["password"] = encryPassword
        loginBody["is_crypto"] = true
        var sign: String? = ""
        // The short form is used only when challegae, seccode and validate are all null or empty,
        // e.g. id "r1" gives "id=r1;". If any one of them is set, the long form is used, e.g.
        // "id=r1;c=a;s=b;v=c", and an unset one appears as the text null.
        sign =
            if (TextUtils.isEmpty(challegae) && TextUtils.isEmpty(seccode) && TextUtils.isEmpty(
                    validate
                )
            ) {
                ("id=" + id).toString() + ";"
            } else {
                ((("id=" + id) + ";c=") + challegae + ";" + "s=") + seccode + ";" + "v=" + validate
            }

        return AccountService.login(
            sign,
            SdkConfig.getInstance().lang,
            getLoginBody(loginBody)
        )
    }

    /**
     * Adds game_key to the caller's map itself, then serializes the whole map as a JSON body with
     * the UTF-8 JSON media type.
     */
    private fun getLoginBody(params: MutableMap<String?, Any?>): RequestBody {
        params.put("game_key", SdkConfig.getInstance().gameConfig.gameKey)
        return JSONHelper.toJSONString(
            params
        ).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
    }

    override fun check(
        action_type: String?,
        api_name: String?,
        email: String?,
        mobile: String?,
        username: String?
    ): Observable<RiskyCheckEntity> {
        val sdkConfig = SdkConfig.getInstance()
        val requestParam: MutableMap<String?, String?> = hashMapOf(
            "action_type" to action_type,
            "api_name" to api_name,
            "username" to username
        )
        val map: MutableMap<String, Any?> = HttpCompleteUtils.completeNotSign(requestParam)
        return AccountService.check(sdkConfig.lang, map)
    }
}
