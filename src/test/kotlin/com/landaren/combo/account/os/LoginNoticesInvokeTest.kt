package com.landaren.combo.account.os

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.webview.TorvoVexWebView
import com.landaren.sdk.platformmdkos.R
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.landaren.stub.server.PassportRoutes
import com.landaren.stub.server.StandInServer
import com.landaren.stub.server.UploadRoutes
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.passport.platform.os.PassportPlatformOSHandler
import com.torvovex.guest.GuestAccountManager
import com.torvovex.ui.custom.PassportOSWebHelper
import com.torvovex.ui.custom.PassportWebContainer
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The passport password login's special answers, from MHYCombo.invoke and the account screen:
 * risk verification, bans and the password reset they lead to.
 */
@RunWith(RobolectricTestRunner::class)
class LoginNoticesInvokeTest {

    private lateinit var game: Activity
    private val results = mutableListOf<Pair<String, JSONObject>>()

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                results += funcName to JSONObject(JSONObject(result).getString("data"))
            }
        })
        val base = StandInServer.start()
        PassportRoutes.install()
        UploadRoutes.install()
        PassportRoutes.loadKey(javaClass.getResource("/account/passport_rsa_private_pkcs8.pem")!!.readText())
        ConfigCenter.load(
            """{"env":0,"app_key":"test-key","passport_app_id":"1","passport_env":2,"game_biz":"test_global","urls":{
              "accountApi":"$base","loadConfig":"${base}combo/init/loadConfig",
              "passportApi":"$base","passportBox":"$base","passportStaticConfig":"$base",
              "passportDataUpload":"$base","passportWeb":"${base}web/passport/"}}"""
        )
        MHYCombo.invoke("login_init", null, 1)
        waitUntil { results.isNotEmpty() }
        results.clear()
        PassportPlatformOSHandler.install(game, PassportOSWebHelper(), enabled = true)
        GuestAccountManager.deleteGuestAccount()
        PassportOSHelper.passportPlatform()!!.deleteAllAccounts()
        PassportOSHelper.passportPlatform()!!.accountListMigrationStatus = true
    }

    @After
    fun tearDown() {
        LoginManager.getInstance().loginCancel()
        PlatformChannelModule.logout(null)
        ReplaceableUIManager.closeToastWithLoading()
        shadowOf(Looper.getMainLooper()).idle()
        ConfigCenter.load("""{"env":0,"urls":{}}""")
        PassportPlatformOSHandler.install(game, PassportOSWebHelper(), enabled = false)
    }

    private fun waitUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) {
            // the notices come up 300 ms after the answer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** The player opens the account screen and logs in with [name] and [password]. */
    private fun logIn(name: String, password: String) {
        MHYCombo.invoke("login_login", null, 2)
        nextScreen(LoginManager.ACCOUNT_LOGIN_MODEL)
        AccountLoginComboUIEvent.presenter!!.check(name, password)
    }

    /** The next screen of [model] that is opened (earlier ones are passed over). */
    private fun nextScreen(model: String): Intent {
        var found: Intent? = null
        waitUntil {
            found = generateSequence { shadowOf(game).nextStartedActivity }.firstOrNull { it.getStringExtra(SdkActivity.EXTRA_MODEL) == model }
            found != null
        }
        return found ?: throw AssertionError("$model did not open")
    }

    /** The passport web page ([page]) that opens next, and the bridge its script posts to. */
    private fun webPage(page: String): Pair<Intent, JsBridge> {
        val intent = nextScreen("com.torvovex.ui.custom.PassportWebActivity")
        assertEquals(page, intent.getStringExtra("web_page"))
        val host = Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()
        val webView: TorvoVexWebView = (shadowOf(host).contentView as PassportWebContainer).webView
        return intent to shadowOf(webView).getJavascriptInterface(TorvoVexWebView.JS_OBJECT_NAME) as JsBridge
    }

    private fun JsBridge.result(type: String, data: JSONObject = JSONObject()) =
        postMessage(JSONObject().put("type", "resultCallback").put("data", JSONObject().put("type", type).put("retcode", 0).put("data", data)).toString())

    /** The texts that [view] shows (labels and fields). */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull((view as? TextView)?.text?.toString())

    /** The notice that shows once the server's [message] is in it. */
    private fun notice(message: String): View {
        var shown: View? = null
        waitUntil { shown = ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { message in texts(it) }; shown != null }
        return shown ?: throw AssertionError("no notice saying $message")
    }

    private fun loginAnswer(): Pair<Int, String> {
        val (_, data) = results.single { it.first == "login_login" }
        return data.getInt("retcode") to (data.optJSONObject("data")?.optJSONObject("data")?.optString("open_id") ?: "")
    }

    @Test
    fun aRiskVerifiedLoginIsRetriedAndAnsweredAndAClosedVerifyPageAnswersNothing() {
        val held = PassportRoutes.addAccount("risk${System.nanoTime()}@mail.test", "right-pass").apply { needsRiskVerify = true }
        logIn(held.name, "right-pass")
        webPage("risky_verify").second.postMessage("""{"type":"closeWeb","data":{}}""")
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        assertTrue(results.isEmpty())

        AccountLoginComboUIEvent.presenter!!.check(held.name, "right-pass")
        webPage("risky_verify").second.result("security_verification")
        waitUntil { results.isNotEmpty() }
        assertEquals(0 to held.aid, loginAnswer())
    }

    @Test
    fun aBannedAccountSeesTheBanNoticeAndIsNotLoggedIn() {
        val held = PassportRoutes.addAccount("banned${System.nanoTime()}@mail.test", "right-pass").apply { signInBan = PassportRoutes.ACCOUNT_BAN }
        logIn(held.name, "right-pass")
        notice("This account is suspended")

        assertTrue(results.isEmpty())
        assertEquals(null, PassportOSHelper.passportPlatform()!!.currentAccount)
    }

    @Test
    fun aProtectiveBanOffersAResetAfterWhichTheLoginScreenHasTheAccountAndAnAccountWithoutPasswordGoesToTheReset() {
        val held = PassportRoutes.addAccount("locked${System.nanoTime()}@mail.test", "right-pass").apply { signInBan = PassportRoutes.PROTECTIVE_BAN }
        logIn(held.name, "right-pass")
        notice("This account is locked for its safety: reset the password")
            .findViewById<View>(R.id.button_oversea_two_bt_confirm).performClick()
        val (page, bridge) = webPage("forgot_password")
        assertEquals(held.name, page.getStringExtra("account_name"))

        // the page's part: the password was reset for this account
        bridge.result("forget_password", JSONObject().put("account", held.name))
        waitUntil { ShadowToast.getTextOfLatestToast() == OSTools.getString("change_password_success") }
        assertEquals(OSTools.getString("change_password_success"), ShadowToast.getTextOfLatestToast())
        val loginScreen = Robolectric.buildActivity(SdkActivity::class.java, nextScreen(LoginManager.ACCOUNT_LOGIN_MODEL)).setup().get()
        assertTrue(held.name in texts(shadowOf(loginScreen).contentView))
        assertTrue(results.isEmpty())

        val thirdParty = PassportRoutes.addAccount("nopass${System.nanoTime()}@mail.test", "")
        AccountLoginComboUIEvent.presenter!!.check(thirdParty.name, "any-pass")
        val (resetPage, resetBridge) = webPage("forgot_password")
        assertEquals(thirdParty.name, resetPage.getStringExtra("account_name"))
        resetBridge.postMessage("""{"type":"closeWeb","data":{}}""")
    }
}
