/*
 * Configures a POST for a JSON exchange by attaching the stored body and four headers. The header
 * set matches AutoLoginRequestConfigurer line for line, so the two move together when either
 * changes.
 */
package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.config.SdkConfig
import okhttp3.RequestBody

internal class AutoLoginV2RequestConfigurer(
    private val body: RequestBody,
    private val lang: String,
) : (OkHttpRequestBuilder) -> OkHttpRequestBuilder {
    override fun invoke(builder: OkHttpRequestBuilder): OkHttpRequestBuilder {
        // A hotfix patch may take over this call.
        val runtimeDirector = m__m
        // When m__m is null or reports no redirect, the request is built locally below. Otherwise
        // the dispatched value is returned after a cast that throws if it is not an
        // OkHttpRequestBuilder.
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(
                0,
                this,
                builder
            ) as OkHttpRequestBuilder
        }
        var result = builder.post(body)
        result = result.headers(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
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
