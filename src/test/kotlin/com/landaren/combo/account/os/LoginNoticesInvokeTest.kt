package com.landaren.combo.account.os

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.landaren.combo.MHYCombo
import com.landaren.sdk.platformmdkos.R
import com.landaren.stub.server.PassportRoutes
import org.json.JSONObject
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
class LoginNoticesInvokeTest : GameStartTest(step = Duration.ofMillis(50)) {

    /**
     * Passport mode is turned on before every test, because each login here goes through the
     * passport account screen.
     */
    @Before
    fun passportOn() = usePassport(true)

    /** The player opens the account screen and logs in with [name] and [password]. */
    private fun logIn(name: String, password: String) {
        MHYCombo.invoke("login_login", null, 2)
        // Waits for the account login screen to be started; only then is the presenter used on the
        // next line expected to be set, hence its `!!`.
        started(LoginManager.ACCOUNT_LOGIN_MODEL)
        AccountLoginComboUIEvent.presenter!!.check(name, password)
    }

    /** The texts that [view] shows (labels and fields). */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull((view as? TextView)?.text?.toString())

    /** The notice that shows once the server's [message] is in it. */
    private fun notice(message: String): View {
        // Assigned from inside the wait lambda, so it has to be a captured `var` rather than a
        // return value.
        var shown: View? = null
        // Each poll takes the latest dialog and keeps its decor view only if one of its `TextView`
        // texts equals `message` exactly; an earlier dialog with other text does not match.
        waitUntil { shown = ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { message in texts(it) }; shown != null }
        // If the wait ends without a matching dialog, the test fails here with the missing
        // message.
        return shown ?: throw AssertionError("no notice saying $message")
    }

    @Test
    fun aRiskVerifiedLoginIsRetriedAndAnsweredAndAClosedVerifyPageAnswersNothing() {
        val held = PassportRoutes.addAccount("risk${System.nanoTime()}@mail.test", "right-pass").apply { needsRiskVerify = true }
        logIn(held.name, "right-pass")
        // Posting `closeWeb` on the verify page's bridge acts as the player closing that page.
        passportPage("risky_verify").second.postMessage("""{"type":"closeWeb","data":{}}""")
        idle(20)
        // A closed verify page must leave the game with no answer at all, neither success nor
        // failure.
        assertTrue(results.isEmpty())

        // Checking the same credentials again opens the verify page anew; `passportPage` on the
        // next line waits for that second page.
        AccountLoginComboUIEvent.presenter!!.check(held.name, "right-pass")
        passportPage("risky_verify").second.result("security_verification")
        waitUntil { results.isNotEmpty() }
        // The expected pair is 0 with the held account's `aid`.
        assertEquals(0 to held.aid, loginOpenId())
    }

    @Test
    fun aBannedAccountSeesTheBanNoticeAndIsNotLoggedIn() {
        val held = PassportRoutes.addAccount("banned${System.nanoTime()}@mail.test", "right-pass").apply { signInBan = PassportRoutes.ACCOUNT_BAN }
        logIn(held.name, "right-pass")
        notice("This account is suspended")

        assertTrue(results.isEmpty())
        // Besides giving the game no answer, the passport platform must keep no current account
        // after the ban.
        assertEquals(null, PassportOSHelper.passportPlatform()!!.currentAccount)
    }

    @Test
    fun aProtectiveBanOffersAResetAfterWhichTheLoginScreenHasTheAccountAndAnAccountWithoutPasswordGoesToTheReset() {
        val held = PassportRoutes.addAccount("locked${System.nanoTime()}@mail.test", "right-pass").apply { signInBan = PassportRoutes.PROTECTIVE_BAN }
        logIn(held.name, "right-pass")
        notice("This account is locked for its safety: reset the password")
            .findViewById<View>(R.id.button_oversea_two_bt_confirm).performClick()
        val (page, bridge) = passportPage("forgot_password")
        // The reset page receives the account name, so the player does not type it again.
        assertEquals(held.name, page.getStringExtra("account_name"))

        // the page's part: the password was reset for this account
        bridge.result("forget_password", JSONObject().put("account", held.name))
        // The success toast is what tells the player that the reset was accepted.
        waitUntil { ShadowToast.getTextOfLatestToast() == OSTools.getString("change_password_success") }
        assertEquals(OSTools.getString("change_password_success"), ShadowToast.getTextOfLatestToast())
        // The login screen is rebuilt from the intent that `started` returns; its views must show
        // the reset account's name.
        val loginScreen = Robolectric.buildActivity(SdkActivity::class.java, started(LoginManager.ACCOUNT_LOGIN_MODEL)).setup().get()
        assertTrue(held.name in texts(shadowOf(loginScreen).contentView))
        // The reset only refills the login screen; no login answer reaches the game.
        assertTrue(results.isEmpty())

        // An account added with an empty password stands for one without a password; checking it
        // with any password goes straight to the reset page.
        val thirdParty = PassportRoutes.addAccount("nopass${System.nanoTime()}@mail.test", "")
        AccountLoginComboUIEvent.presenter!!.check(thirdParty.name, "any-pass")
        val (resetPage, resetBridge) = passportPage("forgot_password")
        assertEquals(thirdParty.name, resetPage.getStringExtra("account_name"))
        resetBridge.postMessage("""{"type":"closeWeb","data":{}}""")
    }
}
