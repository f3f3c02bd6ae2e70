/*
 * Handles incoming deep-link intents and finishes at once in every case. A one-shot callback
 * registered for the link's host receives the Uri. A host with no callback opens the activity
 * named in the manifest meta-data. Callbacks sit in a companion map shared by every instance. Each
 * method first offers its call to m__m by a fixed index and skips its body when isRedirect is
 * true.
 */
package com.dalvivex.sdk.platform

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class SchemeActivity : Activity() {

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null

        const val TAG = "SchemeActivityOversea"

        //注册允许的地址
        @JvmField
        var handleDeepLinkCallbacks = mutableMapOf<String, (Uri) -> Unit>()

        const val TWITTER_HOST = "twitter"
        const val AUTH_HOST = "auth"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val m__m = SchemeActivity.m__m
        if (m__m != null && m__m.isRedirect(0)) {
            m__m.invocationDispatch(0, this, savedInstanceState)
            return
        }
        super.onCreate(savedInstanceState)
        // A missing data Uri, or one without a host, is neither dispatched nor forwarded; the
        // activity just finishes.
        intent.data.let { uri ->
            val host = uri?.host
            if (uri != null && host != null) {
                val function = handleDeepLinkCallbacks[host]
                if (function != null) {
                    // The entry is removed before the callback runs, so each registration serves
                    // one link and the callback may register again.
                    handleDeepLinkCallbacks.remove(host)
                    function.invoke(uri)
                } else {
                    jumpToLauncherActivity()
                }
            }
        }
        finish()
    }

    /**
     * A second registration for the same host replaces the first.
     */
    fun registerDeepLinkListener(host: String, callback: (Uri) -> Unit) {
        val m__m = SchemeActivity.m__m
        if (m__m != null && m__m.isRedirect(1)) {
            m__m.invocationDispatch(1, this, host, callback)
            return
        }
        handleDeepLinkCallbacks[host] = callback
    }

    private fun jumpToLauncherActivity() {
        val m__m = SchemeActivity.m__m
        if (m__m != null && m__m.isRedirect(2)) {
            m__m.invocationDispatch(2, this, *ArrayHelper.EMPTY)
            return
        }
        try {
            val intent = Intent()
            intent.component = ComponentName(
                this,
                getLaunchActivityName()
            )
            startActivity(intent)
            // Zero resources mean no transition animation plays for the forwarded launch.
            overridePendingTransition(0, 0)
        } catch (e: Exception) {
            Log.e(
                TAG,
                "jumpToLauncherActivity error:$e|LaunchActivityName${getLaunchActivityName()}"
            )
        }
    }

    private fun getLaunchActivityName(): String {
        val m__m = SchemeActivity.m__m
        if (m__m != null && m__m.isRedirect(3)) {
            return m__m.invocationDispatch(3, this, *ArrayHelper.EMPTY) as String
        }
        return try {
            val packageManager = packageManager
            if (packageManager != null) {
                val applicationInfo = packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                )
                if (applicationInfo != null) {
                    val metaData = applicationInfo.metaData
                    if (metaData != null) {
                        // A missing manager, info, meta-data or entry, or any exception, yields an
                        // empty string instead of null.
                        val code = metaData.get("scheme_oversea_launch_activity")
                        if (code != null) code.toString() else ""
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "getLaunchActivityName error:$e")
            ""
        }
    }
}
