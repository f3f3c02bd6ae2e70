/*
 * Builds the parts of HTTP requests: a signature string, JSON request bodies, a header map and a
 * Cookie header. createSign and the map form of createBody both turn params into JSON with the
 * same lazily created Gson. When that fails, each logs a warning and returns an empty result
 * instead of throwing. createHeaders layers headers in a fixed order, so later sources replace
 * earlier ones with the same name. createCookieHeader picks its cookie names from the token's type
 * and its isV2 flag.
 */
package com.landaren.platform.account.oversea.sdk.internal.utils.network

import com.google.gson.Gson
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.md5
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal object RequestUtils {
    private val randomRange = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
    private val salt = "YOUR_SIGN_SALT"
    /**
     * createSign draws its six-character random part from these characters, one random() pick per
     * position.
     */
    private val dictChars = randomRange.toList()

    private val gson by lazy {
        Gson()
    }

    fun createSign(params: Map<String, Any?>): String {
        return try {
            // Unix time in whole seconds, e.g. 1234567 ms gives "1234".
            val t = (System.currentTimeMillis() / 1000).toString()
            var r = ""
            for (i in 1..6) {
                r += dictChars.random()
            }
            val q = ""
            val b = gson.toJson(params)
            // The digest covers this exact text, so the field order and the JSON form of params
            // both decide the signature; q is always empty, so the text always ends with "&q=".
            val trace = "salt=$salt&t=$t&r=$r&b=$b&q=$q"
            val signText = md5(trace)
            "$t,$r,$signText"
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.w(
                e.message ?: "",
                traceKey = "utils/request/createSign/failed",
                module = Module.API
            )
            ""
        }
    }

    /**
     * If JSON conversion fails, bodyStr stays "" and an empty body with the JSON content type is
     * sent rather than an exception.
     */
    fun createBody(params: Map<String, Any?>): RequestBody {
        var bodyStr = ""
        try {
            bodyStr = gson.toJson(params)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.w(
                e.message ?: "",
                traceKey = "utils/request/createBody/failed",
                module = Module.API
            )
        }
        return bodyStr.toRequestBody(contentType = "application/json; charset=utf-8".toMediaTypeOrNull())
    }


    /**
     * Headers are layered as common headers, then the x-rpc values, then the merged extra maps, so
     * an extra header replaces a same-named one from the earlier layers. Empty strings count as
     * absent.
     */
    fun createHeaders(
        aigis: String? = null,
        verify: String? = null,
        realname: String? = null,
        ageTicket: String? = null,
        extraHeaders: Map<String, String>? = null,
        aigisHeader: String? = null, verifyHeader: String? = null, verifyParam: String? = null,
        realNameHeader: String? = null, realNameReqHeader: String? = null, realNameParam: String? = null, userVietnamRealName: String? = null,
        ageTicketParam: String? = null, userAgeTicket: String? = null,
        headersSpecial: Map<String, String>? = null, headers: Map<String, String>? = null, cookieHeader: Map<String, String>? = null,
    ): Map<String, String> {
        // Callers name the same values differently; each first non-null name wins.
        val aigis = aigis ?: aigisHeader
        val verify = verify ?: verifyHeader ?: verifyParam
        val realname = realname ?: realNameHeader ?: realNameReqHeader ?: realNameParam ?: userVietnamRealName
        val ageTicket = ageTicket ?: ageTicketParam ?: userAgeTicket
        // Merges the maps left to right and later maps win on duplicate keys, e.g. extraHeaders
        // {"A":"1"} and headers {"A":"2"} give "A" = "2". The result is never null, so only the
        // isNotEmpty check below matters.
        val extraHeaders = listOfNotNull(extraHeaders, headersSpecial, headers, cookieHeader).fold(emptyMap<String, String>()) { a, b -> a + b }
        val headers = mutableMapOf<String, String>()
        headers.putAll(TorvoVexInfo.requestCommonHeader)

        if (!verify.isNullOrEmpty()) {
            headers["x-rpc-verify"] = verify
        }
        if (!aigis.isNullOrEmpty()) {
            headers["x-rpc-aigis"] = aigis
        }
        if (!realname.isNullOrEmpty()) {
            headers["x-rpc-real_name"] = realname
        }
        if (!ageTicket.isNullOrEmpty()) {
            headers["x-rpc-age_gate_ticket"] = ageTicket
        }
        extraHeaders?.let {
            if (it.isNotEmpty()) {
                headers.putAll(it)
            }
        }
        return headers
    }

    /**
     * A null string is sent as an empty body.
     */
    fun createBody(paramsJson: String?): RequestBody {
        return (paramsJson ?: "").toRequestBody(contentType = "application/json; charset=utf-8".toMediaTypeOrNull())
    }

    /**
     * Returns one Cookie header of the form "tokenKey=tokenStr;k0=v0". v1 is mid, or aid when mid
     * is empty. v2 tokens carry v1 as their id value and others carry aid, with null aid read as
     * "". For example, a v2 CToken with mid "" and aid "42" gives
     * "cookie_token_v2=…;account_mid_v2=42".
     */
    fun createCookieHeader(token: Token, mid: String, aid: String? = ""): Map<String, String>{
        val aidStr = aid ?: ""
        val k1 = "mid"
        val v1 = if(mid.isEmpty()) aidStr else mid
        // Token types other than the three listed get an empty key here and below, giving
        // "=tokenStr;=value".
        val tokenKey = when(token){
            is Token.SToken -> {
                "stoken"
            }
            is Token.CToken -> {
                if(token.isV2()){
                    "cookie_token_v2"
                }else{
                    "cookie_token"
                }
            }
            is Token.LToken -> {
                if(token.isV2()){
                    "ltoken_v2"
                }else{
                    "ltoken"
                }
            }
            else -> {
                ""
            }
        }

        val k0 = when (token) {
            is Token.SToken -> {
                if(token.isV2()){
                    // A v2 SToken uses "mid" as its id key, the same name as k1.
                    k1
                }else{
                    "stuid"
                }
            }
            is Token.CToken -> {
                if(token.isV2()){
                    "account_mid_v2"
                }else{
                    "account_id"
                }
            }
            is Token.LToken -> {
                if(token.isV2()){
                    "ltmid_v2"
                }else{
                    "ltuid"
                }
            }
            else -> {
                ""
            }
        }
        val v0 = if(token.isV2())  v1 else aidStr

        val cookieStr = "$tokenKey=${token.tokenStr};$k0=$v0"
        return mapOf("Cookie" to cookieStr)
    }

}
