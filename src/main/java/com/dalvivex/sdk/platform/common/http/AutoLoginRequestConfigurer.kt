/*
 * Prepares a JSON POST. The body held since construction becomes the payload, and four headers are
 * attached, with the language passed through as the caller gave it. The class is itself a function
 * from builder to builder, so an instance can be handed straight to code that expects a
 * request-configuring lambda.
 */
package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.config.SdkConfig
import okhttp3.RequestBody

internal class AutoLoginRequestConfigurer(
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
        // SdkConfig is queried on each invoke, so the package name matches the config at call
        // time, not at the moment this object was built.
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
