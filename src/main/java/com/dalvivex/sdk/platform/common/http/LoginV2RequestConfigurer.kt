/*
 * Produces a JSON POST with the same shape as LoginRequestConfigurer. The constructor supplies the
 * body, and the headers carry content type, accept type, the risky string, the language and the
 * app package name.
 */
package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.config.SdkConfig
import okhttp3.RequestBody

internal class LoginV2RequestConfigurer(
    private val body: RequestBody,
    private val risky: String,
    private val lang: String,
) : (OkHttpRequestBuilder) -> OkHttpRequestBuilder {
    override fun invoke(builder: OkHttpRequestBuilder): OkHttpRequestBuilder {
        // A hotfix patch may take over this call.
        val runtimeDirector = m__m
        // m__m is a mutable static exposed through @JvmField, so assigning it changes the path
        // taken by every instance at once. It is read into a local before the check, so the test
        // and the dispatch use the same value.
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
            "x-rpc-risky" to risky,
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
