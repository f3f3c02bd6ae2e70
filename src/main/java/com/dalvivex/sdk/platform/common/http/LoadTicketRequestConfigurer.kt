/*
 * Builds a GET rather than a POST, so the payload string travels as a query pair instead of a
 * body. It sets five headers, two of them read from global configuration at call time. Unlike the
 * body-based configurers, it ends the chain itself by calling get().
 */
package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.config.SdkConfig

internal class LoadTicketRequestConfigurer(
    private val payload: String?,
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
        // A null payload becomes an empty string through orEmpty(), so the pair handed to
        // sortQueries never holds null.
        return builder.sortQueries(
            "payload" to payload.orEmpty()
        ).headers(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "x-rpc-app_id" to ConfigCenter.currentConfig().passportAppId,
            "X-Rpc-Language" to lang,
            "x-rpc-package_name" to SdkConfig.getInstance().packageName
        ).get()
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
