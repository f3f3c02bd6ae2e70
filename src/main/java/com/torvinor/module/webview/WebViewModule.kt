package com.torvinor.module.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.landaRen.sdk.inner.LinkInnerOpenManager
import com.landaRen.sdk.inner.WebViewActivityTracker
import com.landaren.combo.interf.IWebViewModuleInternal
import com.landaren.platform.utilities.LogRetentionHelper
import com.torvinor.module.ua.WebActivity
import com.torvinor.support.basewebview.WebViewVolume
import com.torvinor.support.basewebview.joypad.JoyPadConfig
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The in-game web view module (`ComboInternal.webViewInternal()`): a page is loaded under a name,
 * then shown by that name in the SDK's web page ([WebActivity]'s outside-link page), whose frame
 * answers the page's bridges and the gamepad. An activity page (its URL has an `activity_id`)
 * opens there only where the in-app link rules allow it, otherwise in the browser.
 */
object WebViewModule : IWebViewModuleInternal {

    private class Page(val activity: Activity, val url: String)

    private val pages = ConcurrentHashMap<String, Page>()

    override fun load(activity: Activity, url: String, name: String) {
        pages[name] = Page(activity, url)
    }

    override fun show(name: String) {
        val page = pages.remove(name) ?: return
        if (!opensInside(page.url)) {
            page.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LogRetentionHelper.addLrsagQueryIfMinor(page.url))))
            return
        }
        page.activity.startActivity(
            Intent(page.activity, WebActivity::class.java)
                .putExtra("agreement_type", OUTSIDE_LINK_PAGE)
                .putExtra("outer_third_Party_url", page.url)
        )
        // Asks the game for its gamepad settings, which it gives back through webview_set_joypad.
        JoyPadConfig.notifySetJoyPad()
    }

    private fun opensInside(url: String): Boolean {
        val activityId = Uri.parse(url).getQueryParameter("activity_id") ?: return true
        val check = LinkInnerOpenManager.access(activityId)
        val abResult = LinkInnerOpenManager.accessOne(activityId)
        WebViewActivityTracker.traceActivityPageBeforeOpen(activityId, check, abResult)
        return check && abResult
    }

    /** The game's volumes (0.0 to 1.0) that the pages read; a volume left out stays as it was. */
    fun setVolume(params: JSONObject) {
        WebViewVolume.sWebViewVolume = params.optDouble("volume", WebViewVolume.sWebViewVolume.toDouble()).toFloat()
        WebViewVolume.webViewBgmVolume = params.optDouble("bgm_volume", WebViewVolume.webViewBgmVolume.toDouble()).toFloat()
        WebViewVolume.webViewVoiceVolume =
            params.optDouble("voice_volume", WebViewVolume.webViewVoiceVolume.toDouble()).toFloat()
        WebViewVolume.webViewAudioEffectsVolume =
            params.optDouble("audio_effects_volume", WebViewVolume.webViewAudioEffectsVolume.toDouble()).toFloat()
    }

    /**
     * The game's gamepad: `enable`, `type`, `exchange` (A and B swapped: 1), `close_enable` and
     * `close_button_type`; a setting left out stays as it was.
     */
    fun setJoyPad(params: JSONObject) {
        JoyPadConfig.joyPadCloseEnable = params.optBoolean("close_enable", JoyPadConfig.joyPadCloseEnable)
        JoyPadConfig.joyPadCloseButtonType = params.optInt("close_button_type", JoyPadConfig.joyPadCloseButtonType)
        JoyPadConfig.setJoyPadType(params.optInt("type", JoyPadConfig.getJoyPadType()))
        JoyPadConfig.setJoyPadExchange(params.optInt("exchange", JoyPadConfig.getJoyPadExchange()))
        JoyPadConfig.setJoyPadEnable(params.optInt("enable", JoyPadConfig.getJoyPadEnable()))
    }

    /** WebActivity's page type that loads a given URL. */
    private const val OUTSIDE_LINK_PAGE = 6
}
