/*
 * Drives each platform job through MHYCombo.invoke and checks both the game's answer and what the
 * server recorded. setUp builds a bare activity, gives SDKConfig a callback that fills results,
 * starts StandInServer with its account and bind routes, loads settings that point at it and waits
 * out login_init. Each test registers its own implementation of the screen it expects, whose show
 * and close only flip a Shown flag. It then plays the player's part through
 * ReplaceableUIManager.doAction or the page's client and bridge, and polls with waitUntil.
 * tearDown ends any login and signs the provider identities out.
 */
package com.landaren.combo.account.os

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.web.WebManager
import com.dalvivex.sdk.platform.pluginui.bindaccount.BindSelectComboUIEvent
import com.dalvivex.sdk.platform.pluginui.bindemail.BindEmailComboUIEvent
import com.dalvivex.sdk.platform.pluginui.deviceremind.DeviceRemindComboUIEvent
import com.dalvivex.sdk.platform.pluginui.reactivation.ReactivateAccountComboUIEvent
import com.google.gson.JsonObject
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.BindRoutes
import com.landaren.stub.server.StandInServer
import com.landaren.stub.signin.ProviderSignIn
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import com.torvinor.support.basewebview.common.view.BaseContentWebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The bind, device, reactivation, user-centre and real-name jobs, from MHYCombo.invoke through the
 * platform's screens (drawn by the game: each test registers its own) to the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class BindInvokeTest {

    /**
     * Each answer as the function name and the JSON parsed from its "data" string; tests clear it
     * after every step they do not check, so single() sees only the job under test.
     */
    private val results = mutableListOf<Pair<String, JSONObject>>()
    /**
     * The bare activity the SDK starts its web screens from; tests read those intents back with
     * shadowOf(game).nextStartedActivity.
     */
    private lateinit var game: Activity

    /** A game-drawn screen: it only records whether it is up. */
    private class Shown {
        var up = false
    }

    /**
     * doAction needs a callback; both outcomes are dropped, since the tests judge by the Shown
     * flags, results and the server's maps instead.
     */
    private val noAnswer = object : INormalCallback {
        override fun onSuccess(result: String?) {}
        override fun onFailed(code: Int, e: Exception?) {}
    }

    @Before
    fun setUp() {
        // The activity has to exist before SDKConfig.init, which takes it as the game's activity.
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                // The answer is a JSON whose "data" member is itself a JSON string, so it is
                // parsed twice: {"data":"{\"retcode\":0}"} is kept as funcName to {"retcode":0}.
                results += funcName to JSONObject(JSONObject(result).getString("data"))
            }
        })
        // The server is up before the routes are installed and before the settings are built,
        // since the settings append paths straight to base, as in "${base}device/list".
        val base = StandInServer.start()
        AccountRoutes.install()
        BindRoutes.install()
        // Only the urls these tests reach point at the server; userCenter ends in "?", so the
        // query the SDK adds follows it at once.
        ConfigCenter.load(
            """{"env":0,"urls":{"accountApi":"$base","loadConfig":"${base}combo/init/loadConfig",
            "otherDevicesList":"${base}device/list","userCenter":"${base}web/userCenter?",
            "realNameURL":"${base}web/realName?from=sdk"}}"""
        )
        // login_init has to answer once before any job; that answer is cleared so each test starts
        // with results empty.
        MHYCombo.invoke("login_init", null, 1)
        waitUntil { results.size == 1 }
        results.clear()
        // No ticket that an earlier class's phone check left is bound under.
        BindEmailComboUIEvent.ticket = null
    }

    @After
    fun tearDown() {
        // A login still waiting on a screen is cancelled before the account is logged out, so no
        // test's login is left open for the next.
        LoginManager.getInstance().loginCancel()
        LoginManager.getInstance().logout()
        // The provider identities this class signed in with are not taken for another class's.
        ProviderSignIn.signOut("gl")
        ProviderSignIn.signOut("fb")
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Each turn runs every main-looper task that is due, then sleeps 20 ms so the server's and
        // SDK's other threads can move on. After ten seconds it returns without failing, and the
        // assertion after it reports the miss.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Logs [name] in through the game's login call, with its saved token. */
    private fun login(name: String): AccountRoutes.Account {
        // The token "t-$name" and a current entity of type 2 with the same uid and token make
        // login_login sign in as this account.
        val held = AccountRoutes.addAccount(name, "pw").apply { token = "t-$name" }
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = held.token; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        // Returns at once; loggedIn is the one that waits for the answer.
        return held
    }

    /** The web view of the page that [host] shows. */
    private fun webViewOf(host: Activity): WebView =
        (host.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as BaseContentWebView).webView

    private fun loggedIn(name: String): AccountRoutes.Account = login(name).also {
        // Exactly one answer with retcode 0 has to arrive; it is cleared so the test's own job is
        // the only answer checked next.
        waitUntil { results.isNotEmpty() }
        assertEquals(0, results.single().second.getInt("retcode"))
        results.clear()
    }

    @Test
    fun bindEmailSendsACodeAndBindsTheTypedEmail() {
        val shown = Shown()
        ReplaceableUIManager.registerInterfaceImpl(object : BindEmailComboUIEvent() {
            override fun show() { shown.up = true }
            override fun close() { shown.up = false }
        })
        val held = loggedIn("binder")
        // login_bind_email answers retcode 0 with the screen up, before any email is bound.
        MHYCombo.invoke("login_bind_email", null, 3)
        waitUntil { results.isNotEmpty() }
        assertEquals(0, results.single().second.getInt("retcode"))
        assertTrue(shown.up)

        val email = JSONObject().put("email", "binder@mail.test")
        // The server keeps the code it sent under the email in BindRoutes.codes, where the test
        // reads it as the player would read the mail.
        ReplaceableUIManager.doAction("Login.OverseaBindEmail.GetCaptchaButton", email, noAnswer)
        waitUntil { BindRoutes.codes["binder@mail.test"] != null }
        email.put("captcha", BindRoutes.codes["binder@mail.test"])
        // The same params now carry both the email and its code.
        ReplaceableUIManager.doAction("Login.OverseaBindEmail.BindEmailButton", email, noAnswer)
        // Both the server's record and the screen's close are awaited before the checks.
        waitUntil { BindRoutes.emails[held.uid] != null && !shown.up }
        assertEquals("binder@mail.test", BindRoutes.emails[held.uid])
        assertTrue(!shown.up)

        // The account now has its email: a second bind answers at once.
        results.clear()
        MHYCombo.invoke("login_bind_email", null, 3)
        waitUntil { results.isNotEmpty() }
        assertEquals(PlatformChannelModule.ALREADY_BOUND, results.single().second.getInt("retcode"))
    }

    @Test
    fun aLoginFromAnotherDeviceIsRemindedBeforeTheLoginEnds() {
        val shown = Shown()
        ReplaceableUIManager.registerInterfaceImpl(object : DeviceRemindComboUIEvent() {
            override fun show() { shown.up = true }
            override fun close() { shown.up = false }
        })
        val uid = AccountRoutes.addAccount("roamer", "pw").uid
        // One other device, id 7, created 7200 seconds (two hours) before now, counted in seconds
        // since the epoch.
        BindRoutes.devices[uid] = mutableListOf(JsonObject().apply {
            addProperty("id", 7)
            addProperty("device_model", "Tablet X")
            addProperty("created_time", System.currentTimeMillis() / 1000 - 7200)
        })
        // The account is put back as a new Account with the same uid and the token "t-roamer", the
        // one the current entity carries.
        AccountRoutes.accounts.remove("roamer")
        AccountRoutes.accounts["roamer"] = AccountRoutes.Account("roamer", "pw", uid, "t-roamer")
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { this.uid = uid; token = "t-roamer"; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        waitUntil { shown.up }
        // The login stays unanswered while the reminder is up.
        assertTrue(results.isEmpty())

        // The Know button acknowledges the device: the server records id 7 under the uid in
        // BindRoutes.acked, and the login answers with retcode 0.
        ReplaceableUIManager.doAction("Login.OverseaDeviceAlert.KnowButton", JSONObject(), noAnswer)
        waitUntil { results.isNotEmpty() && BindRoutes.acked[uid] != null }
        assertEquals(0, results.single().second.getInt("retcode"))
        assertEquals(7L, BindRoutes.acked[uid])
        assertTrue(!shown.up)
    }

    @Test
    fun aDeactivatedAccountIsReactivatedWithTheServersTicket() {
        val shown = Shown()
        ReplaceableUIManager.registerInterfaceImpl(object : ReactivateAccountComboUIEvent() {
            override fun show() { shown.up = true }
            override fun close() { shown.up = false }
        })
        val held = AccountRoutes.addAccount("sleeper@mail.test", "pw").apply { token = "t-sleeper" }
        // The server holds "rt-sleeper" as this uid's reactivation ticket; confirming spends it,
        // so the map loses the key, and the screen closes.
        BindRoutes.reactivateTickets["rt-sleeper"] = held.uid
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = held.token; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        waitUntil { shown.up }
        assertTrue(results.isEmpty())

        ReplaceableUIManager.doAction("Login.Reactivation.ConfirmButton", JSONObject(), noAnswer)
        waitUntil { !BindRoutes.reactivateTickets.containsKey("rt-sleeper") && !shown.up }
        assertTrue(!BindRoutes.reactivateTickets.containsKey("rt-sleeper"))
        assertTrue(!shown.up)
    }

    @Test
    fun leavingTheUserCentreBySwitchingAccountLogsTheGameOut() {
        val held = loggedIn("centre")
        MHYCombo.invoke("login_open_user_center", null, 4)
        val intent = shadowOf(game).nextStartedActivity
        // The user centre opens as the WebActivity model inside SdkActivity, with the configured
        // url followed by the account's uid and token.
        assertEquals("com.dalvivex.sdk.platform.module.web.WebActivity", intent.getStringExtra(SdkActivity.EXTRA_MODEL))
        val url = intent.getStringExtra(WebManager.EXTRA_URL)!!
        assertTrue(url, url.contains("web/userCenter?uid=${held.uid}&token=${held.token}"))

        // The page's part: it navigates to its switch-account command.
        val host = Robolectric.buildActivity(SdkActivity::class.java, intent).setup()
        val page = webViewOf(host.get())
        // The navigation is handed to the page's WebViewClient, as a link on the page would be.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "mdkos://switch_account")
        waitUntil { results.isNotEmpty() }
        // The host is torn down only after the answer; the game gets retcode 0x0004, and no
        // account remains current.
        host.pause().stop().destroy()
        assertEquals(0x0004, results.single().second.getInt("retcode"))
        assertEquals(null, SdkConfig.getInstance().currentAccountEntity)
    }

    @Test
    fun anEmailBoundOnTheUserCentrePageReachesTheGameAsItsBindAnswer() {
        loggedIn("mailer")
        MHYCombo.invoke("login_open_user_center", null, 4)
        val page = webViewOf(Robolectric.buildActivity(SdkActivity::class.java, shadowOf(game).nextStartedActivity).setup().get())

        // The page's part: it reports the bound email through its result bridge.
        val bridge = shadowOf(page).getJavascriptInterface(BaseContentWebView.JS_INTERFACE_NAME)
        // postMessage is looked up by reflection on the bridge object and made accessible, then
        // called with the message the page's script would post.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"type":"resultCallback","data":{"type":"bind_email","retcode":0}}""")
        waitUntil { results.isNotEmpty() }
        // The game's answer carries retcode 0x0010, not the page's retcode 0.
        assertEquals(0x0010, results.single().second.getInt("retcode"))
    }

    @Test
    fun theUserCentrePageGetsAProviderTokenAndLinksAProviderToTheAccount() {
        val held = loggedIn("linker")
        MHYCombo.invoke("login_open_user_center", null, 4)
        val page = webViewOf(Robolectric.buildActivity(SdkActivity::class.java, shadowOf(game).nextStartedActivity).setup().get())

        // The page's part: it asks for the social network's token (type 3) through its bridge...
        val bridge = shadowOf(page).getJavascriptInterface(BaseContentWebView.JS_INTERFACE_NAME)
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"type":"thirdAuth","data":{"type":3},"callback":"onAuth"}""")
        // The answer comes back as script evaluated on the page, a call to the callback named
        // onAuth; the check calls signIn("fb") again and expects its token inside that call.
        waitUntil { shadowOf(page).lastEvaluatedJavascript != null }
        val answer = shadowOf(page).lastEvaluatedJavascript
        assertTrue(answer, answer.startsWith("javascript:onAuth(") && ProviderSignIn.signIn("fb")!! in answer)

        // ...and links the store account by its command: the server holds the link, and the page reloads.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "mdkos://bindGoogle")
        waitUntil { shadowOf(page).reloadInvocations > 0 }
        assertEquals(held, AccountRoutes.linked["gl:" + ProviderSignIn.signIn("gl")])
    }

    @Test
    fun aRiskCheckThatAsksForACaptchaSendsTheMailCodeOnceTheCaptchaIsSolved() {
        // A screen that does nothing: only the code send is checked here.
        ReplaceableUIManager.registerInterfaceImpl(object : BindEmailComboUIEvent() {
            override fun show() {}
            override fun close() {}
        })
        loggedIn("wary")
        // The name joins the captcha set only after the login, so only the mail-code send meets
        // the captcha.
        BindRoutes.captchaUsers += "wary"
        MHYCombo.invoke("login_bind_email", null, 3)
        waitUntil { results.isNotEmpty() }

        // The player's tap goes through plugin_do_action, with the element id and its params as
        // JSON.
        MHYCombo.invoke("plugin_do_action",
            """{"element_id":"Login.OverseaBindEmail.GetCaptchaButton","params":{"email":"wary@mail.test"}}""", 4)
        waitUntil { BindRoutes.codes.containsKey("wary@mail.test") }
        BindRoutes.captchaUsers -= "wary"
        assertTrue(BindRoutes.codes.containsKey("wary@mail.test"))
    }

    @Test
    fun realNameOpensThePageForTheSignedInAccount() {
        val held = loggedIn("named")
        MHYCombo.invoke("login_bind_realname", null, 5)
        waitUntil { results.isNotEmpty() }
        assertEquals(0, results.single().second.getInt("retcode"))
        val url = shadowOf(game).nextStartedActivity.getStringExtra(WebManager.EXTRA_URL)!!
        // The configured realNameURL already holds "?from=sdk", so the language follows as
        // "&lang=", and the uid and token come later in the same query.
        assertTrue(url, url.startsWith("${ConfigCenter.currentConfig().url("realNameURL")}&lang="))
        assertTrue(url, url.contains("&uid=${held.uid}&token=${held.token}"))
    }

    @Test
    fun aGuestWhoClosesTheBindChoiceIsAnsweredWithAFailure() {
        val shown = Shown()
        ReplaceableUIManager.registerInterfaceImpl(object : BindSelectComboUIEvent() {
            override fun show() { shown.up = true }
            override fun close() { shown.up = false }
        })
        // A guest (type 3) is made current and marked logged in through loginResult directly, with
        // no server login.
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = "g-1"; token = "gt"; type = 3 }
        LoginManager.getInstance().loginResult("g-1", "gt", true, "US")
        MHYCombo.invoke("login_guest_bind_phone", null, 6)
        waitUntil { shown.up }

        // Closing the choice answers login_guest_bind_phone with retcode -1 and takes the screen
        // down.
        ReplaceableUIManager.doAction("Login.OverseaBindAccountPopup.CloseButton", JSONObject(), noAnswer)
        waitUntil { results.isNotEmpty() }
        assertEquals(-1, results.single().second.getInt("retcode"))
        assertTrue(!shown.up)
    }
}
