/*
 * Exercises the account core through the passport module that the game's first SDK call installs,
 * against passport routes served locally. setUp points every passport URL at that server, makes
 * sure the module uses it, clears stored accounts and registers a fresh account in held. Tests
 * call the passport interface, then check both the local state and what the routes record for that
 * account. Server answers are asynchronous, so await hands a completion function to the call, and
 * waitUntil pumps the main looper until that function fires or ten seconds pass.
 */
package com.torvinor.module.passport.platform.os

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.TorvoVexProducts
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.AccountDataMigrationManager
import com.landaren.platform.account.oversea.sdk.manager.AccountManager
import com.landaren.platform.account.oversea.sdk.manager.FeatureSwitchManager
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.TokenManager
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByPasswordAction
import com.landaren.platform.account.oversea.sdk.manager.callback.ExchangeTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.GetActionTicketBySTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.SignOutCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenAction
import com.landaren.platform.account.oversea.sdk.webview.TorvoVexWebView
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.landaren.platform.utilities.EncryptedSharedPreferences
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.PassportRoutes
import com.torvinor.module.passport.platform.os.abtest.ABTestHandler
import com.torvinor.module.passport.platform.os.abtest.ABUserCenterConfigEntity.UserCenterType
import com.torvinor.module.passport.platform.os.entities.ComboABTestConfigEntity
import com.torvinor.module.passport.platform.os.entities.ComboABTestSceneIds
import com.landaren.stub.server.StandInServer
import com.landaren.stub.server.UploadRoutes
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import com.torvovex.ui.custom.PassportOSWebHelper
import com.torvovex.ui.custom.PassportWebContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The account core (jobs 9.x) through the passport module that the game's first call installs,
 * against the stand-in passport server.
 */
@RunWith(RobolectricTestRunner::class)
class PassportAccountJobsTest {

    private lateinit var game: Activity
    private lateinit var passport: IPassportPlatformOSModuleInternal
    /**
     * The account registered on the server for this test. Its fields show the server-side tokens
     * and flags, and tests read them after calls to see what the server now holds.
     */
    private lateinit var held: PassportRoutes.Account

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {}
        })
        val base = StandInServer.start()
        PassportRoutes.install()
        UploadRoutes.install()
        // Reads a PKCS#8 private key from the test resources into PassportRoutes; a missing
        // resource throws here through the !!.
        PassportRoutes.loadKey(javaClass.getResource("/account/passport_rsa_private_pkcs8.pem")!!.readText())
        ConfigCenter.load(
            """{"env":2,"passport_app_id":"1","passport_env":2,"game_biz":"example_global","urls":{
              "passportApi":"$base","passportBox":"$base","passportStaticConfig":"$base",
              "passportDataUpload":"$base","passportWeb":"${base}web/passport/","abtestUrl":"${base}abtest/config"}}"""
        )
        // The game's first call starts the SDK; a start made earlier in this JVM against another
        // server is pointed at this one through the module's own entry.
        MHYCombo.invoke("launch_get_sdk_info", null)
        // apiUrl differing from base is how that earlier start is detected; the module is then
        // installed again with a new web helper.
        if (TorvoVexInfo.apiUrl != base) PassportPlatformOSHandler.install(game, PassportOSWebHelper())
        passport = PassportOSHelper.passportPlatform()!!
        // Clears the accounts stored by earlier tests, so the current account starts as null.
        passport.deleteAllAccounts()
        // nanoTime makes each name unique, so accounts left on the shared server by earlier tests
        // never clash with this one.
        held = PassportRoutes.addAccount("traveler${System.nanoTime()}@mail.test", "right-pass")
    }

    /**
     * Re-runs check, idling the main looper and sleeping briefly between tries so posted callbacks
     * can run. After ten seconds it throws an AssertionError.
     */
    private fun waitUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("no answer")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Gives block a completion that stores its value, then waits until the stored value is
     * non-null. A callback that completes with null is never seen and ends in the timeout.
     */
    private fun <T> await(block: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        block { result = it }
        waitUntil { result != null }
        return result!!
    }

    /**
     * Signs held in by email with the given password and returns the callback's action.
     */
    private fun login(password: String = "right-pass"): AppLoginByPasswordAction =
        await { done -> passport.appLoginByPassword(held.name, password, LoginType.PASSWORD.EMAIL) { done(it) } }

    @Test
    fun passwordLoginStoresTheAccountAndAWrongPasswordIsRefused() {
        // A wrong password yields WrongAccountPassword and stores no current account.
        assertTrue(login("wrong") is AppLoginByPasswordAction.WrongAccountPassword)
        assertNull(passport.currentAccount)

        val success = login() as AppLoginByPasswordAction.Success
        assertEquals(held.aid, success.account.aid)
        assertEquals(held.sToken, passport.currentAccount?.sToken?.tokenStr)
        // The sign-in history lists exactly this account by aid, and its name is kept as the last
        // signed-in user.
        assertEquals(listOf(held.aid), passport.getSignInHistory(false).data.map { it.account.aid })
        assertEquals(held.name, AccountManager.getLastSignedInUserName())
    }

    @Test
    fun anAccountThatNeedsACaptchaSignsInOnceItIsAnswered() {
        // Makes the server demand a captcha for this account. captchasIssued must rise by exactly
        // one while the login still succeeds.
        held.needsCaptcha = true
        val issued = PassportRoutes.captchasIssued.get()

        assertTrue(login() is AppLoginByPasswordAction.Success)
        assertEquals(issued + 1, PassportRoutes.captchasIssued.get())
    }

    @Test
    fun signOutEndsTheServerSessionAndClearsTheStore() {
        login()
        // With await<Any>, either true or the exception becomes the result, so a failure shows in
        // the assert below instead of as a timeout.
        val result = await<Any> { done ->
            passport.signOut(SignOutStrategy.LOCAL_AND_REMOTE, object : SignOutCallback {
                override fun onSuccess() = done(true)
                override fun onFailure(exception: AccountException) = done(exception)
            })
        }
        assertEquals(true, result)
        assertNull(passport.currentAccount)
        // The remote part of the sign-out blanks the server's sToken for held.
        assertEquals("", held.sToken)

        // The account stays in the sign-in list; picking it there finds the session revoked (-3203).
        assertTrue(await<VerifyTokenAction> { passport.accountListSignInVerify(held.aid, it) } is VerifyTokenAction.TokenInvalid)
        // After that failed verify, the account is gone from the sign-in history.
        assertTrue(passport.getSignInHistory(false).data.isEmpty())
    }

    @Test
    fun anExpiredSessionIsSignedOutWhenVerified() {
        login()
        // The first verify succeeds with a live token. expireTokens then marks held's tokens with
        // TOKEN_EXPIRED, so the second verify returns TokenInvalid and clears both the current
        // account and the history.
        assertTrue(await<VerifyTokenAction> { passport.autoSignInVerify(it) } is VerifyTokenAction.Success)

        PassportRoutes.expireTokens(held, PassportRoutes.TOKEN_EXPIRED)
        assertTrue(await<VerifyTokenAction> { passport.autoSignInVerify(it) } is VerifyTokenAction.TokenInvalid)
        assertNull(passport.currentAccount)
        assertTrue(passport.getSignInHistory(false).data.isEmpty())
    }

    @Test
    fun aMigratedLegacyAccountIsVerifiedByItsGameToken() {
        // The legacy account comes from AccountRoutes and is given a game token. The migrated
        // Account has an empty mid, the legacy uid as its aid, and that token.
        val legacy = AccountRoutes.addAccount("veteran${System.nanoTime()}@mail.test", "old").apply { token = "game-token" }
        val migrated = Account(mid = "", aid = legacy.uid, loginType = LoginType.PASSWORD.EMAIL, gameToken = legacy.token)
        passport.migrateMDKAccountToCurrentAccount(migrated, System.currentTimeMillis())
        assertEquals(legacy.uid, passport.currentAccount?.aid)

        // Verification goes through the game token and returns a session token equal to the one
        // PassportRoutes holds under the legacy name.
        val verified = await<VerifyTokenAction> { passport.autoSignInVerify(it) } as VerifyTokenAction.Success
        assertEquals(PassportRoutes.accounts[legacy.name]?.sToken, verified.account.sToken?.tokenStr)
    }

    @Test
    fun theSessionTokenIsExchangedForCookieAndLoginTokens() {
        login()
        // The callback's failure path throws, so a failed exchange surfaces as an AssertionError
        // instead of a result.
        val account = await<Account> { done ->
            passport.exchangeTokens(listOf(2, 4), object : ExchangeTokenCallback {
                override fun onSuccess(account: Account) = done(account)
                override fun onFailure(exception: AccountException) = throw AssertionError(exception.message)
            })
        }
        // The cookie token comes back in the returned account, and the login token in the stored
        // current account.
        assertEquals(held.cToken, account.cToken?.tokenStr)
        assertEquals(held.lToken, passport.currentAccount?.lToken?.tokenStr)
    }

    @Test
    fun anActionTicketNeedsASignedInAccount() {
        val refused = await<Any> { done -> TokenManager.getActionTicket("bind_email", ticketCallback(done)) }
        // Before login there is no signed-in account, and the call fails with code -20008. After
        // login, the same call returns a non-empty ticket.
        assertEquals(-20008, (refused as AccountException).code)

        login()
        val ticket = await<Any> { done -> TokenManager.getActionTicket("bind_email", ticketCallback(done)) }
        assertTrue((ticket as String).isNotEmpty())
    }

    /**
     * Completes with the ticket on success or with the exception on failure, so the test can tell
     * the two apart by type.
     */
    private fun ticketCallback(done: (Any) -> Unit) = object : GetActionTicketBySTokenCallback {
        override fun onSuccess(ticket: String, userInfo: Map<String, Any?>) = done(ticket)
        override fun onFailure(exception: AccountException) = done(exception)
    }

    @Test
    fun switchesComeFromTheStaticConfigServer() {
        // Sets ui_v2 in the server's switch status, starts FeatureSwitchManager again and waits
        // for the fetched value. Fetching true and then false shows that the value follows the
        // server and is not a default.
        fun fetch(uiV2: Boolean) {
            PassportRoutes.switchStatus.addProperty("ui_v2", uiV2)
            FeatureSwitchManager.init(TorvoVexProducts.DEFAULT)
            waitUntil { FeatureSwitchManager.get().uiV2 == uiV2 }
        }
        fetch(true)
        assertEquals(true, FeatureSwitchManager.get().uiV2)
        fetch(false)
    }

    @Test
    fun aBScenesAreTakenFromTheABServerByTheirId() {
        // Only the first scene id, uc-scene, gets a mapping on the server; the entry under ABKey
        // carries the user center type.
        val scenes = ComboABTestConfigEntity("1", "key", ComboABTestSceneIds("uc-scene", "", "other-scene"), "")
        fun fetch(type: UserCenterType) {
            PassportRoutes.abScenes["uc-scene"] = mapOf(UserCenterType.ABKey to type.value)
            ABTestHandler.fetchABTestFromServer(scenes, TorvoVexInfo.deviceID)
            // Waits until the fetched config shows the asked type; V2 followed by V1 shows that
            // both values come from the server.
            waitUntil { ABTestHandler.userCenterConfig?.userCenterType == type }
        }
        fetch(UserCenterType.V2)
        assertEquals("uc-scene", ABTestHandler.userCenterConfig?.sceneId)
        fetch(UserCenterType.V1)
    }

    @Test
    fun theOldStoreMovesIntoTheNewOneOnce() {
        // the store is bound to the application that the module was installed with: this test's
        AccountManager.init(game)
        login()
        // The old store is a plain SharedPreferences file opened from the game activity.
        val oldStore = game.getSharedPreferences("porte_os_account_pref", Context.MODE_PRIVATE)
        // The old store (the security library's, plain in this build) gets what the new one holds.
        val newStore = EncryptedSharedPreferences.create(game, "porte_os_account_pref_file")
        // Every value in the new store is written into the old store as a string, so a value of
        // another type would fail the cast.
        oldStore.edit().apply { newStore.all.forEach { (k, v) -> putString(k, v as String) } }.commit()
        // Deleting the accounts and resetting the migration state means the next init finds the
        // account only in the old store and moves it in.
        passport.deleteAllAccounts()
        AccountDataMigrationManager.reset(game)

        AccountManager.init(game)
        assertEquals(held.aid, passport.currentAccount?.aid)

        // Migration already ran once, so this init does not bring the account back even though the
        // old store still holds it. The old store is cleared afterwards so later tests do not find
        // it.
        passport.deleteAllAccounts()
        AccountManager.init(game)
        assertNull(passport.currentAccount)
        oldStore.edit().clear().commit()
    }

    @Test
    fun aPassportWebPageOpensAndAnswersItsOpener() {
        var closedWith: Int? = null
        // Opening the forgot-password page starts an activity. Its intent is built into an
        // SdkActivity, whose content view holds the web container.
        passport.webHelper.showForgotPasswordWeb(held.name, object : IForgotPasswordCallback {
            override fun onClose(code: Int) { closedWith = code }
            override fun onSuccess(account: String) {}
        })
        val intent = shadowOf(game).nextStartedActivity
        val host = Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()
        val container = shadowOf(host).contentView as PassportWebContainer
        val webView: TorvoVexWebView = container.webView
        // The loaded URL must begin with webUrl followed by account/forgot-password.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith(TorvoVexInfo.webUrl + "account/forgot-password"))

        // The page's part: it asks to be closed through its bridge.
        (shadowOf(webView).getJavascriptInterface(TorvoVexWebView.JS_OBJECT_NAME) as JsBridge)
            .postMessage("""{"type":"closeWeb","data":{}}""")
        // The closeWeb message reports -20451 to the opener's onClose.
        waitUntil { closedWith != null }
        assertEquals(-20451, closedWith)
        // Idles one second of main-looper time, so that the host's finish can run before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(host.isFinishing)
    }
}
