/*
 * Sets up a POST with a JSON body and five headers, one of which forwards the risky string from
 * construction unchanged. The language and risky values are fixed per instance, while the package
 * name is fetched anew on every call.
 */
package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.config.SdkConfig
import okhttp3.RequestBody

internal class LoginRequestConfigurer(
    private val body: RequestBody,
    private val risky: String,
    private val lang: String,
) : (OkHttpRequestBuilder) -> OkHttpRequestBuilder {
    override fun invoke(builder: OkHttpRequestBuilder): OkHttpRequestBuilder {
        // A hotfix patch may take over this call.
        val runtimeDirector = m__m
        // A redirect happens only when m__m has been assigned and isRedirect(0) returns true; in
        // every other case the code below runs unchanged.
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
