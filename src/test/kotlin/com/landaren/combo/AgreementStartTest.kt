/*
 * Exercises the user agreement and consent-banner calls the game makes by name through
 * MHYCombo.invoke. The agreement API, web page and dynamic config URLs point at a local server
 * whose handlers come from UaRoutes. Answers arrive through the ComboCallback given to
 * SDKConfig.init, which unwraps each result's data string into results. await pumps the main
 * looper until the wanted number of answers for a name has arrived. Activities started along the
 * way are read from the application's shadow and, where their views are needed, built with
 * Robolectric from the captured intent.
 */
package com.landaren.combo

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.landaren.combo.ad.consent.privacy.ConsentPrivacyActivity
import com.landaren.combo.config.ConfigCenter
import com.landaren.stub.server.StandInServer
import com.landaren.stub.server.UaRoutes
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.ua.ProtocolActivity
import com.torvinor.module.ua.UserAgreementHandler
import com.torvinor.module.ua.WebActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The user agreement and the consent banner, called by the game through the start. */
@RunWith(RobolectricTestRunner::class)
class AgreementStartTest {

    /**
     * Each answer as its function name plus the JSON parsed from the result's data field. Order is
     * kept so the nth answer for a name can be picked.
     */
    private val results = mutableListOf<Pair<String, JSONObject>>()

    @Before
    fun start() {
        val base = StandInServer.start()
        UaRoutes.install()
        // env 2 and game_biz example_global match the parameters the tests pass to the agreement
        // calls.
        ConfigCenter.load(JSONObject().put("env", 2).put("game_biz", "example_global").put("urls", JSONObject()
            .put("uaApi", "${base}ua/").put("uaWebPage", "${base}web/agreement?")
            .put("getDynamicClientConfig", "${base}combo/getDynamicClientConfig")).toString())
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                // data is a JSON string nested inside the result JSON and is parsed a second time.
                // A result without data would throw here.
                results += funcName to JSONObject(JSONObject(result).getString("data"))
            }
        })
    }

    @After
    fun stop() = StandInServer.shutdown()

    /**
     * Returns every answer for name, possibly fewer than count once 5 seconds pass. Callers index
     * into the list, so a missing answer fails there.
     */
    private fun await(name: String, count: Int = 1): List<JSONObject> {
        val end = System.currentTimeMillis() + 5000
        while (results.count { it.first == name } < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return results.filter { it.first == name }.map { it.second }
    }

    /**
     * Pops the next started activity from the application's queue, so each call consumes one.
     */
    private fun startedActivity() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun firstAgreementIsShownThenAccepted() {
        MHYCombo.invoke("ua_show_user_agreement_with_params", """{"env":"2","language":"en","game_biz":"example_global"}""")

        // The first answer reports state shown, and the started activity is ProtocolActivity.
        assertEquals("shown", await("ua_show_user_agreement_with_params").single().getJSONObject("data").getString("state"))
        assertEquals(ProtocolActivity::class.java.name, startedActivity().component!!.className)

        // Accepting produces a second answer under the same call name, with state accept.
        UserAgreementHandler.instance.onAccept(false, null, null, null, false)
        assertEquals("accept", await("ua_show_user_agreement_with_params", 2)[1].getJSONObject("data").getString("state"))
    }

    @Test
    fun accountAgreementShowsOnlyWhenEnabledAndForAnAccount() {
        // Without a uid the call is skipped. With a uid it is still skipped until ua_set_enable is
        // true, and only then shown. The counts 1, 2 and 3 track these answers.
        MHYCombo.invoke("ua_show_with_token", """{"token":"t"}""")
        assertEquals("skip", await("ua_show_with_token").single().getJSONObject("data").getString("state"))

        MHYCombo.invoke("ua_show_with_token", """{"uid":"42","token":"t","country_code":"FR"}""")
        assertEquals("skip", await("ua_show_with_token", 2)[1].getJSONObject("data").getString("state"))

        MHYCombo.invoke("ua_set_enable", "true")
        MHYCombo.invoke("ua_show_with_token", """{"uid":"42","token":"t","country_code":"FR"}""")
        assertEquals("shown", await("ua_show_with_token", 3)[2].getJSONObject("data").getString("state"))
    }

    @Test
    fun lateServerStillAnswersTheV2Call() {
        // The compare route replies only after 3 seconds, with an error envelope. The v2 call
        // still answers shown exactly once within await's 5 seconds.
        StandInServer.route("POST", "ua/agreement/compareVersion") { Thread.sleep(3000); StandInServer.envelope(-1, "late") }
        MHYCombo.invoke("ua_show_user_agreement_with_params_v2", """{"env":"2","language":"en","game_biz":"example_global"}""")
        assertEquals("shown", await("ua_show_user_agreement_with_params_v2").single().getJSONObject("data").getString("state"))
    }

    @Test
    fun fullTextOpensFromTheLinkOnThePage() {
        MHYCombo.invoke("ua_show_user_agreement_with_params", """{"env":"2","language":"en","game_biz":"example_global"}""")
        await("ua_show_user_agreement_with_params")
        // The page is built from the intent it was started with, so it receives the same extras.
        val page = Robolectric.buildActivity(ProtocolActivity::class.java, startedActivity()).setup().get()
        // Takes the first clickable span on any TextView in the page, which is the link that opens
        // the full text.
        val link = views(page.window.decorView).filterIsInstance<TextView>().mapNotNull { it.text as? Spanned }
            .flatMap { it.getSpans(0, it.length, ClickableSpan::class.java).toList() }.first()
        link.onClick(page.window.decorView)

        val fullText = startedActivity()
        // The full-text intent asks for agreement type 1, and the web page then loads a URL
        // carrying type=1.
        assertEquals(1, fullText.getIntExtra("agreement_type", 0))
        val web = Robolectric.buildActivity(WebActivity::class.java, fullText).setup().get()
        val url = shadowOf(views(web.window.decorView).filterIsInstance<WebView>().single()).lastLoadedUrl
        assertTrue(url, url.contains("web/agreement") && url.contains("type=1"))
    }

    /**
     * Depth-first list of v and all its descendants, with v first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun hideClosesTheOpenPage() {
        MHYCombo.invoke("ua_show_user_agreement_with_params", """{"env":"2","language":"en","game_biz":"example_global"}""")
        await("ua_show_user_agreement_with_params")
        val page = Robolectric.buildActivity(ProtocolActivity::class.java, startedActivity()).setup().get()

        // Hiding finishes the open page once the main looper runs.
        MHYCombo.invoke("ua_hide", null)
        ShadowLooper.idleMainLooper()
        assertTrue(page.isFinishing)
    }

    @Test
    fun consentBannerShowsOnlyWhileTheServerAsksAndNoChoiceIsStored() {
        // The route flag is read on each request, so flipping it between calls changes the answer.
        UaRoutes.consentBannerEnabled = false
        MHYCombo.invoke("ad_consent_check", null)
        assertEquals(false, await("ad_consent_check").single().getJSONObject("data").getBoolean("shown"))

        UaRoutes.consentBannerEnabled = true
        MHYCombo.invoke("ad_consent_check", null)
        assertEquals(true, await("ad_consent_check", 2)[1].getJSONObject("data").getBoolean("shown"))
        // When the banner is shown, ConsentPrivacyActivity is the next started activity.
        assertEquals(ConsentPrivacyActivity::class.java.name, startedActivity().component!!.className)
    }
}
