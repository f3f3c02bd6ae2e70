/*
 * Handles a web page's request to clear an announcement red point. When the config flag is on, it
 * moves to the main thread, parses the JSON payload as an AnnEntity, logs the raw payload, and
 * passes the entity's annId and remindVersion to NoticeHandler.
 */
package com.torvinor.module.notice.js

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.torvinor.module.notice.NoticeHandler
import com.torvinor.module.notice.entity.AnnEntity
import com.torvinor.module.notice.h5log.NoticeH5Log
import com.torvinor.support.basewebview.h5log.WebviewType
import com.torvinor.support.basewebview.js.BaseBridge
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.utilities.JsonHelper
import org.json.JSONObject

class ConsumeRedPointBridge : BaseBridge {
    override fun invoke(webView: WebView?, data: JSONObject?, callback: String?, webviewType: WebviewType?, webviewName: String?) {
        // only handled when the logout announcement red point is enabled
        if (ConfigCenter.prodConfig().config["enable_logout_ann_redpoint"].toString() != "true") return
        val mainHandler = Handler(Looper.getMainLooper())
        // Posting to the main looper means the work runs after invoke returns, on the UI thread,
        // whatever thread calls the bridge.
        mainHandler.post(Runnable {
            val annEntity: AnnEntity? = JsonHelper.fromJSON(data.toString(), AnnEntity::class.java)
            mapOf("data" to data.toString()).let {
                NoticeH5Log.h5Report("consume_red_point_bridge", it)
            }
            // If parsing gives null, the report is still sent but no red point is consumed.
            annEntity?.let {
                NoticeHandler.instance.webConsumeRedPoint(it.annId, annEntity.remindVersion)
            }
        })
    }
}
