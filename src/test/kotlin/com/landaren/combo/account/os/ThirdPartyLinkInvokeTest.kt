package com.landaren.combo.account.os

import android.app.Activity
import android.os.Looper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.PassportRoutes
import com.landaren.stub.server.StandInServer
import com.landaren.stub.server.UploadRoutes
import com.landaren.stub.signin.ProviderSignIn
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.passport.platform.os.PassportPlatformOSHandler
import com.torvovex.guest.GuestAccountManager
import com.torvovex.ui.custom.PassportOSWebHelper
import com.torvovex.ui.custom.PassportWebContainer
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.landaren.platform.account.oversea.sdk.webview.TorvoVexWebView
import com.torvinor.module.passport.platform.os.combo.config.ComboConfigHandler
import com.torvinor.module.passport.platform.os.abtest.ABUserCenterConfigEntity
import com.torvinor.module.passport.platform.os.abtest.ABTestHandler
import android.content.Intent
import android.net.Uri
import com.dalvivex.sdk.platform.SchemeActivity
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
 * Provider sign-ins and accounts: an identity with no account yet (a new account, or a link to
 * the account that holds its email once the player signs in to it), and a saved provider
 * account signing in again with its provider.
 */
@RunWith(RobolectricTestRunner::class)
class ThirdPartyLinkInvokeTest {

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
        AccountRoutes.install()
        PassportRoutes.install()
        UploadRoutes.install()
        PassportRoutes.loadKey(javaClass.getResource("/account/passport_rsa_private_pkcs8.pem")!!.readText())
        ConfigCenter.load(
            """{"env":0,"app_key":"test-key","passport_app_id":"1","passport_env":2,"game_biz":"test_global","urls":{
              "accountApi":"$base","loadConfig":"${base}combo/init/loadConfig",
              "passportApi":"$base","passportBox":"$base","passportStaticConfig":"$base",
              "passportDataUpload":"$base","passportWeb":"${base}web/passport/"},
              "switches":{"enable_user_center_v2":true}}"""
        )
        MHYCombo.invoke("login_init", null, 1)
        waitFor(1)
        results.clear()
        usePassport(false)
        deleteLegacyAccounts()
    }

    private val abUserCenter = ABTestHandler.userCenterConfig
    private val twitterClientId = ComboConfigHandler.twitterClientId

    @After
    fun tearDown() {
        // The A/B result is also stored: a V1 one (no V2 user centre) replaces this test's.
        ABTestHandler.userCenterConfig = abUserCenter ?: ABUserCenterConfigEntity("", ABUserCenterConfigEntity.UserCenterType.V1)
        ComboConfigHandler.twitterClientId = twitterClientId
        PassportRoutes.newProviderEmail = null
        ProviderSignIn.cancelNext = false
        LoginManager.getInstance().loginCancel()
        PlatformChannelModule.logout(null)
        ReplaceableUIManager.closeToastWithLoading()
        shadowOf(Looper.getMainLooper()).idle()
        deleteLegacyAccounts()
        ConfigCenter.load("""{"env":0,"urls":{}}""")
        usePassport(false)
    }

    private fun deleteLegacyAccounts() =
        AccountEntityDaoImpl().run { getAllByTypesOrderByLoginTime(1, 2, 3, 4, 5, 6).forEach { deleteById(it.id) } }

    private fun usePassport(on: Boolean) {
        PassportPlatformOSHandler.install(game, PassportOSWebHelper(), enabled = on)
        if (on) {
            GuestAccountManager.deleteGuestAccount()
            PassportOSHelper.passportPlatform()!!.deleteAllAccounts()
            PassportOSHelper.passportPlatform()!!.accountListMigrationStatus = true
        }
    }

    private fun waitFor(count: Int, name: String? = null) {
        val deadline = System.currentTimeMillis() + 10_000
        while (results.count { name == null || it.first == name } < count && System.currentTimeMillis() < deadline) idle(1)
    }

    private fun idle(times: Int = 10) {
        repeat(times) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** The login answer: its retcode and the account id the game gets. */
    private fun loginAnswer(): Pair<Int, String> {
        val (_, data) = results.single { it.first == "login_login" }
        return data.getInt("retcode") to (data.optJSONObject("data")?.optJSONObject("data")?.optString("open_id") ?: "")
    }

    /** The player opens the login and picks the store-account sign-in. */
    private fun providerSignIn() {
        MHYCombo.invoke("login_login", null, 2)
        idle()
        MHYCombo.invoke("plugin_do_action", """{"element_id":"Login.OverseaAccountLogin.GoogleLoginButton"}""", 3)
    }

    @Test
    fun aProviderIdentityWithoutAnAccountGetsANewOne() {
        usePassport(true)
        PassportRoutes.newProviderEmail = "new${System.nanoTime()}@mail.test"
        providerSignIn()
        waitFor(1, "login_login")

        val (code, openId) = loginAnswer()
        assertEquals(0, code)
        assertEquals(PassportRoutes.linkedTo("GOOGLE", ProviderSignIn.signIn("gl")!!)!!.aid, openId)
    }

    @Test
    fun aProviderIdentityWhoseEmailHasAnAccountIsLinkedToItWhenThePlayerSignsIn() {
        usePassport(true)
        val held = PassportRoutes.addAccount("link${System.nanoTime()}@mail.test", "right-pass")
        PassportRoutes.newProviderEmail = held.name
        providerSignIn()
        idle()
        // No account yet: the login screen stays for the account that holds the email.
        assertTrue(results.isEmpty())

        AccountLoginComboUIEvent.presenter!!.check(held.name, "right-pass")
        waitFor(1, "login_login")

        val (code, openId) = loginAnswer()
        assertEquals(0, code)
        assertEquals(held.aid, openId)
        assertEquals(held, PassportRoutes.linkedTo("GOOGLE", ProviderSignIn.signIn("gl")!!))
    }

    @Test
    fun theUserCentrePageGetsAProviderTokenToLinkToTheSignedInPlayer() {
        usePassport(true)
        val held = PassportRoutes.addAccount("centre${System.nanoTime()}@mail.test", "right-pass")
        MHYCombo.invoke("login_login", null, 2)
        idle()
        AccountLoginComboUIEvent.presenter!!.check(held.name, "right-pass")
        waitFor(1, "login_login")
        ABTestHandler.userCenterConfig = ABUserCenterConfigEntity("user_center", ABUserCenterConfigEntity.UserCenterType.V2)
        ComboConfigHandler.twitterClientId = "tw-client"
        while (shadowOf(game).nextStartedActivity != null) Unit

        MHYCombo.invoke("login_open_user_center", null, 3)
        val host = Robolectric.buildActivity(SdkActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        val webView: TorvoVexWebView = (shadowOf(host).contentView as PassportWebContainer).webView
        // The page's part: it asks for a store-account token to link.
        (shadowOf(webView).getJavascriptInterface(TorvoVexWebView.JS_OBJECT_NAME) as JsBridge)
            .postMessage("""{"type":"getThirdToken","data":{"retcode":0,"data":{"thirdparty":"gl"}},"callback":"onToken"}""")
        idle()

        val answer = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(answer, answer.startsWith("onToken(") && ProviderSignIn.signIn("gl")!! in answer)

        // The microblog's token comes from its sign-in page in the browser, back through the deep link.
        (shadowOf(webView).getJavascriptInterface(TorvoVexWebView.JS_OBJECT_NAME) as JsBridge)
            .postMessage("""{"type":"getThirdToken","data":{"retcode":0,"data":{"thirdparty":"tw"}},"callback":"onTwToken"}""")
        idle()
        val messageId = Uri.parse(shadowOf(game.application).nextStartedActivity.dataString).getQueryParameter("message_id")
        val link = "app://twitter?message_id=${Uri.encode(messageId)}&token=tw-token"
        Robolectric.buildActivity(SchemeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create()
        idle()
        val twAnswer = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(twAnswer, twAnswer.startsWith("onTwToken(") && "tw-token" in twAnswer)
    }

    @Test
    fun aSavedProviderAccountSignsInAgainWithItsProviderAndABackOutLeavesTheLoginScreen() {
        providerSignIn()
        waitFor(1, "login_login")
        val (_, uid) = loginAnswer()
        PlatformChannelModule.logout(null)
        // The account server no longer takes the game token it handed out.
        AccountRoutes.accounts.values.single { it.uid == uid }.token = "expired"
        results.clear()

        MHYCombo.invoke("login_login", null, 4)
        waitFor(1, "login_login")
        assertEquals(0 to uid, loginAnswer())

        PlatformChannelModule.logout(null)
        results.clear()
        ProviderSignIn.cancelNext = true
        while (shadowOf(game).nextStartedActivity != null) Unit
        MHYCombo.invoke("login_login", null, 5)
        idle()
        assertTrue(results.isEmpty())
        assertEquals(LoginManager.ACCOUNT_LOGIN_MODEL, shadowOf(game).nextStartedActivity?.getStringExtra(SdkActivity.EXTRA_MODEL))
    }
}
