/*
 * Runs a third-party login for a web page and reports the outcome through the inherited callback.
 * invoke reads the integer type field from the request, defaulting to -100. Type 3 starts
 * ThirdPartyBindManager.thirdLogin with 5, and type 5 starts it with 4; null data or any other
 * type gets no reply. Both outcomes reply with retcode 0: success adds auth true and the access
 * token, while failure sends auth false alone.
 */
package com.dalvivex.sdk.platform.common.js

import android.webkit.WebView
import com.torvinor.support.basewebview.h5log.WebviewType
import com.torvinor.support.basewebview.js.BaseCallbackBridge
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.BaseActivity
import com.dalvivex.sdk.platform.module.bind.ThirdPartyBindManager
import org.json.JSONObject

/**
 * 执行第三方认证
 */
class ThirdAuthBridge(activity: BaseActivity) : BaseCallbackBridge() {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
    /**
     * Mutable, so the activity used for the next login can be swapped after construction.
     */
    var activity: BaseActivity = activity

    override fun invoke(webView: WebView, data: JSONObject?, callbackName: String, webviewType: WebviewType, webviewName: String) {
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(0, this, webView, data, callbackName, webviewType,  webviewName)
            return//if is run hot patch method,it will return
        }
        if(data!= null){
            val type = data.optInt("type",-100)
            if (type ==3){
                ThirdPartyBindManager.getInstance().thirdLogin(activity, 5,
                    { token: String ->
                        callback(webView, callbackName, 0, "", mutableMapOf("auth" to "true","accessToken" to token), webviewType, webviewName)
                    }, { callback(webView, callbackName, 0, "", mutableMapOf("auth" to "false"), webviewType, webviewName) })
            }else if (type ==5){
                ThirdPartyBindManager.getInstance().thirdLogin(activity, 4,
                    { token: String ->
                        callback(webView, callbackName, 0, "", mutableMapOf("auth" to "true","accessToken" to token), webviewType, webviewName)
                    }, { callback(webView, callbackName, 0, "", mutableMapOf("auth" to "false"), webviewType, webviewName) })
            }
        }
    }
}
