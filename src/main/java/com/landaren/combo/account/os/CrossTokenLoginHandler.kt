/*
 * Opens a destination URL with the user's login state by asking the passport platform for a
 * cross-token URL, then showing the result in the in-app web view or an external browser.
 * openUrlWithLoginStatus checks its input and whether passport is open, shows a loading UI and
 * saves the destination's query parameters before it makes the request. Both request callbacks
 * close the loading UI, write a log entry and call openUrl. On success the token URL gets the
 * saved parameters merged in; on failure the plain destination is opened. Each outcome is recorded
 * through reportCrossLoginH5Log under the "login" module.
 */
package com.landaren.combo.account.os

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import androidx.annotation.VisibleForTesting
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.interf.IWebViewModuleInternal
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.trace.H5LogProxy
import com.landaren.platform.utilities.LogRetentionHelper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.coordinator.SimpleLoadingUIEvent

internal object CrossTokenLoginHandler {

    /**
     * Used both as the logged function name and as the page name the web view loads and shows.
     */
    private const val H5_LOG_FUNCTION = "open_url_with_login_status"

    private fun openUrlInWebview(
        webviewModule: IWebViewModuleInternal,
        activity: Activity,
        url: String,
        name: String
    ) {
        // show looks the page up by the same name, so load has to run first.
        webviewModule.load(activity, url, name)
        webviewModule.show(name)
    }

    private fun openUrlInBrowser(
        activity: Activity,
        url: String,
        callback: (String) -> Unit
    ) {
        // The URL from addLrsagQueryIfMinor is the one launched and the one quoted in the failure
        // message.
        val safeUrl = LogRetentionHelper.addLrsagQueryIfMinor(url)
        runCatching {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(safeUrl)
                )
            )
        }.onFailure {
            // A launch error, for example when no activity can handle the view intent, is caught
            // here and passed to the callback instead of being thrown.
            callback(it.message ?: "Failed to open link in WebView. URL: $safeUrl")
        }
    }

    /**
     * Returns an empty map for an empty string or any exception, including an opaque URI whose
     * query cannot be read. A repeated key keeps only its first value, so "a=1&a=2&b=3" gives
     * {a=1, b=3}.
     */
    private fun getAllUriQueries(uri: String): Map<String, String> {
        return runCatching {
            if (TextUtils.isEmpty(uri)) return emptyMap()
            val parseUri = Uri.parse(uri)
            val queryKeys: Set<String> = parseUri.queryParameterNames
            val queryMap = mutableMapOf<String, String>()
            queryKeys.forEach {
                queryMap[it] = parseUri.getQueryParameter(it)
            }
            queryMap
        }.getOrDefault(emptyMap())
    }

    /**
     * Adds only the keys the URI lacks and only with non-empty values, so existing values win. For
     * example, "p?token=t&a=9" with {a=1, b=2} becomes "p?token=t&a=9&b=2". On any exception the
     * input is returned unchanged.
     */
    @VisibleForTesting
    internal fun appendAllUriQueries(uri: String, params: Map<String, String>): String {
        return runCatching {
            val parseUri = Uri.parse(uri)
            val builder = parseUri.buildUpon()
            params.entries.forEach {
                if (!parseUri.queryParameterNames.contains(it.key) && !it.value.isNullOrEmpty()) {
                    builder.appendQueryParameter(it.key, it.value)
                }
            }
            builder.build().toString()
        }.getOrDefault(uri)
    }

    internal fun reportCrossLoginH5Log(message: String) {
        H5LogProxy.recordEvent(
            hashMapOf(
                "module" to "login",
                "function" to H5_LOG_FUNCTION,
                "msg" to message
            )
        )
    }

    private fun startLoadingUI() {
        val loadingUI = SimpleLoadingUIEvent()
        // A new SimpleLoadingUIEvent is registered on every call before "Common.Loading" is shown.
        ReplaceableUIManager.registerDefaultInterfaceImpl(loadingUI)
        ReplaceableUIManager.showUserInterface("Common.Loading")
    }

    @VisibleForTesting
    internal fun closeLoadingUI() {
        // Closes whatever event is registered under "Common.Loading", which is the one
        // startLoadingUI shows.
        val defaultLoadingUI =
            ReplaceableUIManager.getInterfaceEvent("Common.Loading")
        defaultLoadingUI.closeUI()
    }

    internal fun openUrl(
        url: String,
        actionType: OpenUrlActionType
    ) {
        when (actionType) {
            OpenUrlActionType.WebView -> {
                val webViewModule = ComboInternal.webViewInternal()
                if (webViewModule != null) {
                    openUrlInWebview(
                        webViewModule,
                        ComboApplication.getCurrentActivity(),
                        url,
                        H5_LOG_FUNCTION
                    )
                } else {
                    reportCrossLoginH5Log("Missing webViewModule")
                }
            }
            OpenUrlActionType.Browser -> {
                openUrlInBrowser(
                    ComboApplication.getCurrentActivity(),
                    url,
                    ::reportCrossLoginH5Log
                )
            }
        }
    }

    @VisibleForTesting
    internal enum class OpenUrlActionType(val code: Int) {
        WebView(0),
        Browser(1);

        companion object {
            /**
             * A null or unknown code falls back to WebView, so 1 gives Browser, while 7 gives
             * WebView.
             */
            fun fromCode(code: Int?): OpenUrlActionType =
                values().firstOrNull { it.code == code } ?: WebView

            /**
             * A string that is not a number, such as "abc", becomes null and so maps to WebView.
             */
            fun fromCode(code: String?): OpenUrlActionType = fromCode(code?.toIntOrNull())
        }
    }

    fun openUrlWithLoginStatus(destUrl: String, actionType: String) {
        // Only the URL is checked here; a bad actionType still goes through as WebView.
        if (destUrl.isEmpty()) {
            reportCrossLoginH5Log("Invalid Cross Login parameters: $destUrl and $actionType")
            return
        }
        val actionTypeEnum = OpenUrlActionType.fromCode(actionType)
        val successCallable = PassportOSHelper.isOpenPassport()
        // Checked before startLoadingUI, so an early return never leaves a loading UI shown.
        if (!successCallable) {
            reportCrossLoginH5Log("Passport Module is not open")
            return
        }
        startLoadingUI()
        // Saved before the request so the user's original parameters can be added to the token
        // URL.
        val userQueryKeys = getAllUriQueries(destUrl)
        PassportOSHelper.passportPlatform()?.getCrossTokenUrlBySToken(
            destUrl,
            {
                closeLoadingUI()
                reportCrossLoginH5Log("Successful CrossTokenUrl request")
                // A null token URL falls back to the plain destination URL.
                openUrl(
                    it?.let { data -> appendAllUriQueries(data, userQueryKeys) } ?: destUrl,
                    actionTypeEnum
                )
            },
            { _, errMsg ->
                // On failure, fall back to opening the plain destination URL
                closeLoadingUI()
                reportCrossLoginH5Log("Failed CrossTokenUrl request: $errMsg")
                openUrl(destUrl, actionTypeEnum)
            }
        ) ?: reportCrossLoginH5Log("Passport Module is not open")
    }
}
