/*
 * Receives an announcement list pushed from a web page. When the config flag is on, it switches to
 * the main thread, parses the payload as an AnnListResponseEntity, logs the raw payload, and hands
 * the result, with the current game server id, to NoticeHandler.checkAnnListResponse.
 */
package com.torvinor.module.notice.js

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.torvinor.module.notice.NoticeHandler
import com.torvinor.module.notice.entity.AnnListResponseEntity
import com.torvinor.module.notice.h5log.NoticeH5Log
import com.torvinor.module.platform.data.SDKData
import com.torvinor.support.basewebview.h5log.WebviewType
import com.torvinor.support.basewebview.js.BaseBridge
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.utilities.JsonHelper
import org.json.JSONObject

class PushAnnListBridge : BaseBridge {
    override fun invoke(webView: WebView?, data: JSONObject?, callback: String?, webviewType: WebviewType?, webviewName: String?) {
        // only handled when the logout announcement red point is enabled
        if (ConfigCenter.prodConfig().config["enable_logout_ann_redpoint"].toString() != "true") return
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(Runnable {
            // In Kotlin, a null data gives the string "null" here, not an exception.
            val annListResponseEntity: AnnListResponseEntity? = JsonHelper.fromJSON(data.toString(), AnnListResponseEntity::class.java)
            mapOf("data" to data.toString()).let {
                NoticeH5Log.h5Report("push_ann_list_bridge", it)
            }
            // Unlike the red point bridge, the result is passed on whatever fromJSON returns, null
            // included, and the trailing true flag is forwarded as is.
            NoticeHandler.instance.checkAnnListResponse(annListResponseEntity, SDKData.getInstance().gameData.serverId, true)
        })
    }
}
