/*
 * Robolectric tests of the real-name steps that come between an account and a finished login.
 * Passport logins flagged for a Vietnamese real name open the `vn_real_name` page. The test
 * answers or closes that page through its bridge and checks whether `login_login` is answered. A
 * saved account with the same flag gets a web page carrying its uid instead of a login answer.
 * Korean accounts first log in through `loggedInWithABrowser`, which registers a browser for
 * `http` view intents. The tests then check the URL of the view intent that `login_bind_realname`
 * or `needGuardian` starts.
 */
package com.landaren.combo.account.os

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.web.WebManager
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.PassportRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The real-name steps: the Vietnamese real-name page that a passport password login is sent to,
 * and the Korean real-name page that the game opens in the browser.
 */
@RunWith(RobolectricTestRunner::class)
class RealNameInvokeTest : GameStartTest(step = Duration.ofMillis(50)) {

    /** With passport on and no saved account, the player logs in with [name] on the account screen. */
    private fun passportLogIn(name: String) {
        // Passport mode is turned on here, not in a `@Before`, because some tests below log in
        // with saved accounts instead.
        usePassport(true)
        MHYCombo.invoke("login_login", null, 2)
        started(LoginManager.ACCOUNT_LOGIN_MODEL)
        AccountLoginComboUIEvent.presenter!!.check(name, "right-pass")
    }

    /** The real-name page that opens next, and the bridge its script posts to. */
    private fun realNamePage(): JsBridge {
        // The page's intent has to carry a non-empty `action_ticket`.
        val (intent, bridge) = passportPage("vn_real_name")
        assertTrue(intent.getStringExtra("action_ticket")!!.isNotEmpty())
        return bridge
    }

    @Test
    fun aVietnameseRealNameIsVerifiedOnItsPageAndTheLoginIsRetriedAndAnswered() {
        val held = PassportRoutes.addAccount("vn${System.nanoTime()}@mail.test", "right-pass").apply { needsVnRealName = true }
        passportLogIn(held.name)
        // A successful `real_name` result posted by the page makes the login retry and answer the
        // game.
        realNamePage().postMessage("""{"type":"resultCallback","data":{"type":"real_name","retcode":0,"data":{}}}""")
        waitUntil { results.isNotEmpty() }
        val (name, data) = results.single()
        assertEquals("login_login", name)
        assertEquals(0, data.getInt("retcode"))
        // The open id sits two `data` levels deep, and it is the passport account's `aid`.
        assertEquals(held.aid, data.getJSONObject("data").getJSONObject("data").getString("open_id"))
    }

    @Test
    fun closingTheVietnameseRealNamePageGivesNoLogin() {
        val held = PassportRoutes.addAccount("vn${System.nanoTime()}@mail.test", "right-pass").apply { needsVnRealName = true }
        passportLogIn(held.name)
        // Closing the page acts as the player leaving without verifying.
        realNamePage().postMessage("""{"type":"closeWeb","data":{}}""")
        idle(20)
        assertTrue(results.isEmpty())
        // No answer to the game, and the passport platform keeps no current account.
        assertEquals(null, PassportOSHelper.passportPlatform()!!.currentAccount)
    }

    @Test
    fun aSavedAccountThatNeedsItsVietnameseRealNameOpensThePageInsteadOfLoggingIn() {
        // Added on the account server, not the passport server; the saved entity below uses its
        // token.
        val held = AccountRoutes.addAccount("hanoi${System.nanoTime()}", "pw").apply { token = "t-hanoi"; needsVnRealName = true }
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = held.token; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        // Instead of logging in, the SDK starts `WebActivity` with a URL that names the account's
        // uid.
        val page = started("com.dalvivex.sdk.platform.module.web.WebActivity")
        assertTrue(page.getStringExtra(WebManager.EXTRA_URL)!!.contains("uid=${held.uid}"))
        assertTrue(results.isEmpty())
    }

    /** With a browser on the device, the Korean account [name] logs in with its saved token. */
    private fun loggedInWithABrowser(name: String): AccountRoutes.Account {
        val browser = ComponentName("browser.test", "browser.test.Main")
        // Registers an activity that handles `ACTION_VIEW` for `http`, so the SDK finds a browser
        // to open pages in.
        shadowOf(game.packageManager).addActivityIfNotPresent(browser)
        shadowOf(game.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http")
        })
        // `country = "KR"` marks the account as Korean for the real-name call that follows.
        val held = AccountRoutes.addAccount("$name${System.nanoTime()}", "pw").apply { token = "t-$name"; country = "KR" }
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = held.token; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        waitUntil { results.isNotEmpty() }
        // The login answer is cleared, so the caller's assertions see only the answer to its own
        // call.
        results.clear()
        return held
    }

    @Test
    fun aKoreanAccountVerifiesItsRealNameInTheBrowser() {
        val held = loggedInWithABrowser("seoul")

        MHYCombo.invoke("login_bind_realname", null, 5)
        waitUntil { results.isNotEmpty() }
        // The call answers 0 once it has handed the page to the browser.
        assertEquals(0, results.single().second.getInt("retcode"))
        val opened = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val url = opened.dataString!!
        // The URL is the configured `koreaRealName` base followed directly by `lang=`; it ends
        // with the account's uid and token.
        assertTrue(url, url.startsWith("${ConfigCenter.currentConfig().url("koreaRealName")}lang="))
        assertTrue(url, url.endsWith("&uid=${held.uid}&token=${held.token}"))
    }

    @Test
    fun theGuardianOutcomeOpensTheRealNamePageAskingForAGuardian() {
        val held = loggedInWithABrowser("minor")
        // Called directly, not through invoke; with no wait before it, the browser intent is
        // expected to be started on the next line.
        AccountModule.needGuardian()
        val opened = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val url = opened.dataString!!
        assertTrue(url, url.startsWith(ConfigCenter.currentConfig().url("koreaRealName")))
        // Same page as the bind call, with `&needGuardian=true` after the token.
        assertTrue(url, url.endsWith("&uid=${held.uid}&token=${held.token}&needGuardian=true"))
    }
}
