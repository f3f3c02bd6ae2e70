/*
 * Opens real-name verification pages. The three open methods load the same real-name URL through
 * WebManager, and they differ only in the activity class name they pass. openBrowser builds a URL
 * for the current account and hands it to an outside app through a VIEW intent.
 */
package com.dalvivex.sdk.platform.module.realname

import android.content.Intent
import android.net.Uri

import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.LogUtils
import com.landaren.platform.utilities.LogRetentionHelper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.module.web.WebManager

public class RealNameManager {

    companion object {
        @Volatile
        private var INSTANCE: RealNameManager? = null
        public fun getInstance(): RealNameManager {
            // Double-checked locking: the volatile field is read without a lock. Only a null
            // result enters the synchronized block, which checks again, so concurrent first calls
            // create just one instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RealNameManager().also { INSTANCE = it }
            }
        }
    }

    /**
     * 越南专用 打开实名认证
     */
    public fun open() {
        WebManager.getInstance().load(
            MDKOverSeaDomain.vietnamRealNameUrl,
            "com.dalvivex.sdk.platform.module.login.AccountLoginActivity",
            null,
            7,
            OSTools.getString("title_realname")
        )
    }

    /**
     * 打开实名认证(用于selectUi)
     */
    public fun openFromSelectUi() {
        WebManager.getInstance().load(
            MDKOverSeaDomain.vietnamRealNameUrl,
            "com.dalvivex.sdk.platform.module.login.SelectUiActivity",
            null,
            7,
            OSTools.getString("title_realname")
        )
    }

    /**
     * 打开实名认证(用于更多登录方式)
     */
    public fun openFromMore() {
        WebManager.getInstance().load(
            MDKOverSeaDomain.vietnamRealNameUrl,
            "com.dalvivex.sdk.platform.module.login.MoreLoginActivity",
            null,
            7,
            OSTools.getString("title_realname")
        )
    }

    /**
     * 韩国实名认证
     */
    public fun openBrowser(needGuardian: Boolean) {
        val accountEntity = SdkConfig.getInstance().currentAccountEntity
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // The URL carries the current account's uid, or an empty string when it is null, plus its
        // token and the guardian flag. It then passes through addLrsagQueryIfMinor.
        val koreaRealNameUrl = LogRetentionHelper.addLrsagQueryIfMinor(
            MDKOverSeaDomain.getKoreaRealNameUrl(
                accountEntity.uid ?: "",
                accountEntity.token,
                needGuardian
            )
        )
        val content_url = Uri.parse(koreaRealNameUrl)
        intent.data = content_url
        // The code checks that some installed app can handle the intent before starting it. A
        // device with no such app only logs the URL instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(ComboApplication.getContext().packageManager) != null) {
            ComboApplication.getCurrentActivity().startActivity(intent)
        } else {
            LogUtils.d("sdk can not open url: $content_url")
        }
    }


}
