package com.landaren.platform.account.oversea.sdk.internal.shared.network

import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.manager.AgeGateManager
import com.landaren.platform.utilities.LogRetentionHelper
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * AgeGateInterceptor is responsible for managing query parameters and headers related to age-gated content.
 * It determines whether the user is a minor or the request targets a minor-only API and modifies the request.
 *
 * This interceptor adds a query parameter LRSAG=1 for minors and the "x-rpc-lrsag" header for minor users.
 * The query parameter is not added again if it is already present.
 */
class AgeGateInterceptor : Interceptor {

    // Define the set of minor-only API URLs (e.g., verifySToken, getByGameToken, getBySToken)
    private val mustMinorApiUrls = setOf(
        appendPathToUrlString(TorvoVexInfo.apiUrl, "account/ma-passport/token/verifySToken"),
        appendPathToUrlString(TorvoVexInfo.apiUrl, "account/ma-passport/token/getByGameToken"),
        appendPathToUrlString(TorvoVexInfo.apiUrl, "account/ma-passport/token/getBySToken")
    )

    /**
     * Adds the LRSAG=1 query parameter for minors if it's not already present.
     *
     * @param url The original URL.
     * @return The URL with the LRSAG query parameter present.
     */
    private fun addLRSAGQueryParam(url: HttpUrl): HttpUrl {
        // The lookup is case-sensitive. If a lowercase lrsag is already present, the URL is
        // rebuilt unchanged, so an existing value is never overwritten or doubled.
        val newUrl = url.newBuilder()
        // Only add the parameter if the URL doesn't already carry it
        if (url.queryParameter("lrsag") == null) {
            LogUtils.d("AgeGateInterceptor - Adding query parameter: LRSAG=1")
            newUrl.addQueryParameter("lrsag", "${LogRetentionHelper.Lrsag.MINOR.code}")
        }
        return newUrl.build()
    }

    /**
     * Appends a path to the given base URL string.
     *
     * @param base The base URL (e.g., the API URL).
     * @param path The path to append (e.g., "account/ma-passport/token/verifySToken").
     * @return The full URL as a string, or the base unchanged if it can't be parsed.
     */
    private fun appendPathToUrlString(base: String, path: String): String {
        return base.toHttpUrlOrNull()?.let {
            it.newBuilder()
                .addPathSegments(path.trimStart('/'))
                .build()
                .toString()
        } ?: base
    }

    /**
     * Intercepts the outgoing request and modifies the URL and headers based on whether the user is a minor.
     *
     * - If the user is a minor, it adds the LRSAG query parameter and LRSAG header.
     * - If the request is a minor-only API, it adds the LRSAG query parameter but does not modify the header.
     * - Otherwise, no modifications are applied.
     *
     * After receiving the response, it checks if the first "x-rpc-lrsag" header indicates a minor user,
     * and updates `LogRetentionHelper.lrsag` and `AgeGateManager.persistLrsagForHYL` accordingly.
     *
     * @param chain The interceptor chain.
     * @return The response from the chain.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // Request is immutable, so each change rebuilds it, and the rebuilt request is the one
        // that proceeds.
        var request = chain.request()
        val url = request.url

        // If the current user is a minor, add LRSAG to query and header
        if (LogRetentionHelper.isMinor()) {
            LogUtils.d("AgeGateInterceptor - Minor user. Original url: $url")
            // header replaces any x-rpc-lrsag the caller already set rather than adding a second
            // value.
            request = request.newBuilder()
                .url(addLRSAGQueryParam(url))  // Add LRSAG query param
                .header(
                    "x-rpc-lrsag",
                    "${LogRetentionHelper.Lrsag.MINOR.code}"
                )  // Add LRSAG header for minor
                .build()
        } else if (mustMinorApiUrls.any { url.toString().startsWith(it) }) {
            // If it's a minor-only API, add LRSAG query param but no header
            LogUtils.d("AgeGateInterceptor - Minor API. Original url: $url")
            // Prefix matching means trailing query strings or extra path segments still match. The
            // header is left as the caller sent it.
            request = request.newBuilder()
                .url(addLRSAGQueryParam(url))
                .build()
        } else {
            // Otherwise leave the request unchanged
            LogUtils.d("AgeGateInterceptor - Not a minor. Skipping LRSAG modification.")
        }

        // Proceed with the request and get the response
        val response = chain.proceed(request)

        // Parse the "x-rpc-lrsag" header from the response to determine if the user is a minor
        val lrsagHeader = response.headers("x-rpc-lrsag").firstOrNull()
        // Only the first x-rpc-lrsag value is read if the response carries several.
        val lrsag = LogRetentionHelper.Lrsag.fromString(lrsagHeader)
        // Only a MINOR result is stored. Any other value leaves the saved state as it was, so this
        // code never clears it.
        if (lrsag == LogRetentionHelper.Lrsag.MINOR) {
            LogUtils.d("AgeGateInterceptor - Minor user detected from response. Setting LRSAG to MINOR.")
            LogRetentionHelper.lrsag = lrsag
            AgeGateManager.setPersistLrsagForHYL(lrsag)
        }
        return response
    }
}
