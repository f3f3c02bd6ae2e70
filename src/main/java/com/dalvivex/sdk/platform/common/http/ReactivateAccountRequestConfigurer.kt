/*
 * Prepares a JSON POST marked by a fixed x-rpc-acc_reactivate header with the value "1".
 * Everything else mirrors the other body-based configurers: the stored body, the content and
 * accept types, the language and the package name.
 */
package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.config.SdkConfig
import okhttp3.RequestBody

internal class ReactivateAccountRequestConfigurer(
    private val body: RequestBody,
    private val lang: String,
) : (OkHttpRequestBuilder) -> OkHttpRequestBuilder {
    override fun invoke(builder: OkHttpRequestBuilder): OkHttpRequestBuilder {
        // A hotfix patch may take over this call.
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(
                0,
                this,
                builder
            ) as OkHttpRequestBuilder
        }
        var result = builder.post(body)
        // Only lang and the package name vary between calls. For example, with lang "en-us" the
        // headers are the two JSON types, acc_reactivate 1, X-Rpc-Language en-us and the current
        // package name.
        result = result.headers(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "x-rpc-acc_reactivate" to "1",
            "X-Rpc-Language" to lang,
            "x-rpc-package_name" to SdkConfig.getInstance().packageName
        )
        return result
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
