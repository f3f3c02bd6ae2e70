/*
 * Turns an AccountException into toast text: network errors map by code to localized strings from
 * MultiLangManager, an unexpected network error gets the http_unknow_host string, an API error
 * passes its own displayMsg through, and any other exception gives null. Both methods first ask
 * m__m whether their index, 0 or 1, is redirected and, if so, return invocationDispatch's result
 * instead. Code -20004 maps to http_time_out, -20005 is resolved below, and other codes fall to
 * http_unknow_host.
 */
package com.torvovex

import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException

object ErrorCodeMapping {
    @JvmField
    var m__m: RuntimeDirector? = null

    fun exceptionToToastMessage(
        exception: AccountException,
    ): String? {
        val runtimeDirector = ErrorCodeMapping.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, exception) as String?
        } else when (exception) {
            is AccountNetException -> isAccountNetException(exception)
            is AccountNetUnExpectedException -> MultiLangManager.getString("http_unknow_host")
            is AccountApiException -> exception.displayMsg
            else -> null
        }
    }

    private fun isAccountNetException(
        exception: AccountException,
    ): String {
        val runtimeDirector = ErrorCodeMapping.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, exception) as String
        } else when (exception.code) {
            -20005 -> {
                // For -20005 the status of an HttpException cause decides: 429 gets its own string
                // with no suffix, 404 gives the 4xx string plus "(404)", and 503 gives the 5xx
                // string plus "(503)". Any other cause leaves responseCode null, which is in
                // neither range, so http_unknow_host is used.
                val responseCode = (exception.cause as? HttpException)?.code()
                when {
                    responseCode == 429 -> MultiLangManager.getString("status_code_429")
                    responseCode in 400..499 -> MultiLangManager.getString("status_code_4xx") + "($responseCode)"
                    responseCode in 500..599 -> MultiLangManager.getString("status_code_5xx") + "($responseCode)"
                    else -> MultiLangManager.getString("http_unknow_host")
                }
            }
            -20004 -> MultiLangManager.getString("http_time_out")
            -20006 -> MultiLangManager.getString("http_unknow_host")
            -20007 -> MultiLangManager.getString("http_unknow_host")
            else -> MultiLangManager.getString("http_unknow_host")
        }
    }

}
