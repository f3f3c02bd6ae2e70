package com.landaren.combo.account.os

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.web.WebManager
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.webview.TorvoVexWebView
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.landaren.stub.server.AccountRoutes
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
import java.time.Duration

/**
 * The real-name steps: the Vietnamese real-name page that a passport password login is sent to,
 * and the Korean real-name page that the game opens in the browser.
 */
@RunWith(RobolectricTestRunner::class)
class RealNameInvokeTest {

    private lateinit var game: Activity
    private val results = mutableListOf<Pair<String, JSONObject>>()

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                JSONObject(result).optString("data").ifEmpty { null }?.let { results += funcName to JSONObject(it) }
            }
        })
        val base = StandInServer.start()
        AccountRoutes.install()
        PassportRoutes.install()
        UploadRoutes.install()
        PassportRoutes.loadKey(javaClass.getResource("/account/passport_rsa_private_pkcs8.pem")!!.readText())
        ConfigCenter.load(
            """{"env":0,"app_key":"test-key","passport_app_id":"1","passport_env":2,"game_biz":"test_global","urls":{
              "accountApi":"$base","loadConfig":"${base}combo/init/loadConfig","koreaRealName":"${base}web/realName/kr?","realNameURL":"${base}web/realName?from=sdk",
              "passportApi":"$base","passportBox":"$base","passportStaticConfig":"$base",
              "passportDataUpload":"$base","passportWeb":"${base}web/passport/"}}"""
        )
        MHYCombo.invoke("login_init", null, 1)
        waitUntil { results.isNotEmpty() }
        results.clear()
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** With passport on and no saved account, the player logs in with [name] on the account screen. */
    private fun passportLogIn(name: String) {
        PassportPlatformOSHandler.install(game, PassportOSWebHelper(), enabled = true)
        GuestAccountManager.deleteGuestAccount()
        PassportOSHelper.passportPlatform()!!.deleteAllAccounts()
        PassportOSHelper.passportPlatform()!!.accountListMigrationStatus = true
        MHYCombo.invoke("login_login", null, 2)
        nextScreen(LoginManager.ACCOUNT_LOGIN_MODEL)
        AccountLoginComboUIEvent.presenter!!.check(name, "right-pass")
    }

    private fun nextScreen(model: String): Intent {
        var found: Intent? = null
        waitUntil {
            found = generateSequence { shadowOf(game).nextStartedActivity }.firstOrNull { it.getStringExtra(SdkActivity.EXTRA_MODEL) == model }
            found != null
        }
        return found ?: throw AssertionError("$model did not open")
    }

    /** The real-name page that opens next, and the bridge its script posts to. */
    private fun realNamePage(): JsBridge {
        val intent = nextScreen("com.torvovex.ui.custom.PassportWebActivity")
        assertEquals("vn_real_name", intent.getStringExtra("web_page"))
        assertTrue(intent.getStringExtra("action_ticket")!!.isNotEmpty())
        val host = Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()
        val webView: TorvoVexWebView = (shadowOf(host).contentView as PassportWebContainer).webView
        return shadowOf(webView).getJavascriptInterface(TorvoVexWebView.JS_OBJECT_NAME) as JsBridge
    }

    @Test
    fun aVietnameseRealNameIsVerifiedOnItsPageAndTheLoginIsRetriedAndAnswered() {
        val held = PassportRoutes.addAccount("vn${System.nanoTime()}@mail.test", "right-pass").apply { needsVnRealName = true }
        passportLogIn(held.name)
        realNamePage().postMessage("""{"type":"resultCallback","data":{"type":"real_name","retcode":0,"data":{}}}""")
        waitUntil { results.isNotEmpty() }
        val (name, data) = results.single()
        assertEquals("login_login", name)
        assertEquals(0, data.getInt("retcode"))
        assertEquals(held.aid, data.getJSONObject("data").getJSONObject("data").getString("open_id"))
    }

    @Test
    fun closingTheVietnameseRealNamePageGivesNoLogin() {
        val held = PassportRoutes.addAccount("vn${System.nanoTime()}@mail.test", "right-pass").apply { needsVnRealName = true }
        passportLogIn(held.name)
        realNamePage().postMessage("""{"type":"closeWeb","data":{}}""")
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        assertTrue(results.isEmpty())
        assertEquals(null, PassportOSHelper.passportPlatform()!!.currentAccount)
    }

    @Test
    fun aSavedAccountThatNeedsItsVietnameseRealNameOpensThePageInsteadOfLoggingIn() {
        val held = AccountRoutes.addAccount("hanoi${System.nanoTime()}", "pw").apply { token = "t-hanoi"; needsVnRealName = true }
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = held.token; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        val page = nextScreen("com.dalvivex.sdk.platform.module.web.WebActivity")
        assertTrue(page.getStringExtra(WebManager.EXTRA_URL)!!.contains("uid=${held.uid}"))
        assertTrue(results.isEmpty())
    }

    @Test
    fun aKoreanAccountVerifiesItsRealNameInTheBrowser() {
        val browser = ComponentName("browser.test", "browser.test.Main")
        shadowOf(game.packageManager).addActivityIfNotPresent(browser)
        shadowOf(game.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http")
        })
        val held = AccountRoutes.addAccount("seoul${System.nanoTime()}", "pw").apply { token = "t-seoul"; country = "KR" }
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = held.token; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        waitUntil { results.isNotEmpty() }
        results.clear()

        MHYCombo.invoke("login_bind_realname", null, 5)
        waitUntil { results.isNotEmpty() }
        assertEquals(0, results.single().second.getInt("retcode"))
        val opened = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val url = opened.dataString!!
        assertTrue(url, url.startsWith("${ConfigCenter.currentConfig().url("koreaRealName")}lang="))
        assertTrue(url, url.endsWith("&uid=${held.uid}&token=${held.token}"))
    }
}
