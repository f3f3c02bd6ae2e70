/*
 * Configures a JSON POST that carries the body and the usual content, accept, language and package
 * headers. It also identifies the app through x-rpc-app_id, taken from ConfigCenter's current
 * configuration.
 */
package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.config.SdkConfig
import okhttp3.RequestBody

internal class RequestParentConsentRequestConfigurer(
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
        // currentConfig() and SdkConfig.getInstance() are both evaluated on each invoke, so
        // swapping configuration between requests changes the app id and package name sent,
        // without rebuilding this object.
        result = result.headers(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "x-rpc-app_id" to ConfigCenter.currentConfig().passportAppId,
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
