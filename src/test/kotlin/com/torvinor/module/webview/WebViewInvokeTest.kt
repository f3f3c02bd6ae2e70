/*
 * Drives the game's invoke call that opens a URL with the login status, then checks the web page
 * it starts: its script bridges, its gamepad handling and the link configs that decide where a
 * page opens. open waits for the started intent, page builds the WebActivity from it, and ask
 * posts a message to the page's JavaScript interface and parses the reply the page evaluates. The
 * gamepad is switched off after every test because its config is global.
 */
package com.torvinor.module.webview

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebView
import com.landaRen.sdk.inner.LinkInnerOpenManager
import com.landaren.combo.MHYCombo
import com.landaren.combo.account.os.GameStartTest
import com.landaren.combo.info.SDKInfo
import com.landaren.stub.server.LinkRoutes
import com.landaren.stub.server.PassportRoutes
import com.torvinor.module.ua.WebActivity
import com.torvinor.support.basewebview.common.view.BaseContentWebView
import com.torvinor.support.basewebview.joypad.JoyPadConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Pages the game opens in the web view (login_open_url_with_login_status, type 0) and what runs on them. */
@RunWith(RobolectricTestRunner::class)
class WebViewInvokeTest : GameStartTest() {

    @After
    fun gamepadOff() {
        MHYCombo.invoke("webview_set_joypad", """{"enable":0}""")
        // Drains the main looper so the switch-off is applied before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the game's call with [url] started. */
    private fun open(url: String): Intent {
        MHYCombo.invoke("login_open_url_with_login_status", JSONObject().put("url", url).toString())
        var opened: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is captured on the poll that
        // finds it.
        waitUntil { shadowOf(game).nextStartedActivity?.also { opened = it } != null }
        return opened ?: throw AssertionError("$url did not open")
    }

    /** The SDK web page that [intent] starts. */
    private fun page(intent: Intent): WebActivity {
        assertEquals(WebActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
    }

    /** Posts the page script's message of [type] and returns the answer the page's callback gets. */
    private fun WebView.ask(type: String): JSONObject {
        val script = shadowOf(this).getJavascriptInterface(BaseContentWebView.JS_INTERFACE_NAME)
        // Called by reflection because the interface object's type is not known here; isAccessible
        // lets a method of a non-public class be invoked.
        script.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(script, JSONObject().put("type", type).put("callback", "onAnswer").toString())
        idle()
        // The page answers by evaluating, for example, javascript:onAnswer({...}); stripping the
        // wrapper leaves the JSON.
        return JSONObject(shadowOf(this).lastEvaluatedJavascript.removePrefix("javascript:onAnswer(").removeSuffix(")"))
    }

    @Test
    fun aSignedInPageOpensInTheWebViewAndItsBridgesAnswerTheGamesVolumes() {
        usePassport(true)
        signedInBefore("web")
        MHYCombo.invoke("webview_set_volume", """{"volume":0.5,"bgm_volume":0.4,"voice_volume":0.3,"audio_effects_volume":0.2}""")

        val webView = page(open("https://game.test/news?lang=en")).webView!!.webView
        // The URL already has a query, so the token follows lang=en after an &.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://game.test/news?lang=en&cross_token="))
        val volumes = listOf("get_volume", "get_bgm_volume", "get_voice_volume", "get_audio_effects_volume")
            .map { webView.ask(it).getJSONObject("data").getDouble("volume") }
        // Asked in the order the four values were set, so 0.5, 0.4, 0.3 and 0.2 must come back in
        // that order.
        assertEquals(listOf(0.5, 0.4, 0.3, 0.2), volumes)
    }

    @Test
    fun thePageAsksTheGameForItsGamepadWhoseCloseButtonThenClosesThePage() {
        usePassport(true)
        MHYCombo.invoke("webview_set_joypad", """{"enable":0}""")
        val page = page(open("https://game.test/event"))
        // Opening the page alone must have produced exactly one SET_JOYPAD notice.
        assertEquals(listOf(JoyPadConfig.SET_JOYPAD), notices)
        pressB(page)
        // With the gamepad disabled, B leaves the page open.
        assertFalse(page.isFinishing)

        MHYCombo.invoke("webview_set_joypad", """{"enable":1,"close_enable":true,"close_button_type":1}""")
        pressB(page)
        assertTrue(page.isFinishing)
    }

    /** The gamepad's B button, pressed and let go on [page]'s frame, and the close that may follow. */
    private fun pressB(page: WebActivity) {
        // Runs pending main-looper work first, so config changes made just before take effect.
        idle()
        page.webView!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B))
        page.webView!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B))
        // Advances the main looper by one second so that work the key handling posted with a delay
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun anActivityPageOpensInsideOnlyWhereTheStandInsLinkConfigsAllowIt() {
        LinkRoutes.install()
        LinkRoutes.pageMemory["open"] = 0 to 0
        PassportRoutes.abScenes["inner_open"] = mapOf("switch" to "1")
        // A fragment with a leading key and a trailing comma, spliced into the settings; its env
        // is taken from SDKInfo.envInfo.
        loadSettings(""""webview_config":{"inner_open_ab_test_config":[{"env":${SDKInfo.envInfo.env},""" +
            """"ab_test_app_id":"9","ab_test_app_key":"key","ab_test_scene_id":"inner_open"}]},""")
        // The start asked for the link configs with the settings of its time; they are asked again
        // as after a change of environment.
        LinkInnerOpenManager.setEnv()
        LinkInnerOpenManager.init()
        // Waits until both access checks for the activity id "open" pass before any page is
        // opened.
        waitUntil { LinkInnerOpenManager.access("open") && LinkInnerOpenManager.accessOne("open") }
        usePassport(true)

        assertEquals(WebActivity::class.java.name, open("https://game.test/event?activity_id=open").component?.className)
        val outside = open("https://game.test/event?activity_id=other")
        assertEquals(Intent.ACTION_VIEW, outside.action)
        // An id the configs do not allow goes out as a plain VIEW intent with the URL unchanged
        // and no token added.
        assertEquals("https://game.test/event?activity_id=other", outside.data.toString())
    }
}
