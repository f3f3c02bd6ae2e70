package com.landaren.combo.account.os

import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.landaren.combo.MHYCombo
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.PassportRoutes
import com.landaren.stub.signin.ProviderSignIn
import com.torvovex.ui.custom.PassportWebContainer
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.landaren.platform.account.oversea.sdk.webview.TorvoVexWebView
import com.torvinor.module.passport.platform.os.combo.config.ComboConfigHandler
import com.torvinor.module.passport.platform.os.abtest.ABUserCenterConfigEntity
import com.torvinor.module.passport.platform.os.abtest.ABTestHandler
import android.content.Intent
import android.net.Uri
import com.dalvivex.sdk.platform.SchemeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class ThirdPartyLinkInvokeTest : GameStartTest(""""switches":{"enable_user_center_v2":true},""") {

    private val abUserCenter = ABTestHandler.userCenterConfig
    private val twitterClientId = ComboConfigHandler.twitterClientId

    @After
    fun tearDown() {
        // The A/B result is also stored: a V1 one (no V2 user centre) replaces this test's.
        ABTestHandler.userCenterConfig = abUserCenter ?: ABUserCenterConfigEntity("", ABUserCenterConfigEntity.UserCenterType.V1)
        ComboConfigHandler.twitterClientId = twitterClientId
        PassportRoutes.newProviderEmail = null
        ProviderSignIn.cancelNext = false
        deleteLegacyAccounts()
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

        val (code, openId) = loginOpenId()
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

        val (code, openId) = loginOpenId()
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
        val (_, uid) = loginOpenId()
        // The account server no longer takes the game token it handed out.
        AccountRoutes.accounts.values.single { it.uid == uid }.token = "expired"
        results.clear()

        // The game logs in again without a logout: the current account signs in with its provider.
        MHYCombo.invoke("login_login", null, 4)
        waitFor(1, "login_login")
        assertEquals(0 to uid, loginOpenId())

        results.clear()
        ProviderSignIn.cancelNext = true
        while (shadowOf(game).nextStartedActivity != null) Unit
        MHYCombo.invoke("login_login", null, 5)
        idle()
        assertTrue(results.isEmpty())
        assertEquals(LoginManager.ACCOUNT_LOGIN_MODEL, shadowOf(game).nextStartedActivity?.getStringExtra(SdkActivity.EXTRA_MODEL))
    }
}
