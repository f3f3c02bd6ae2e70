package com.landaren.combo.account.os

import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.pluginui.bindemail.BindEmailComboUIEvent
import com.dalvivex.sdk.platform.pluginui.bindemail.VerifyPhoneNumberComboUIEvent
import com.landaren.combo.MHYCombo
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.BindRoutes
import com.landaren.stub.server.PassportRoutes
import com.torvovex.ui.custom.PassportConsts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The account web pages of the login (email register, bind email on a password login) and the
 * phone check before an email is bound, from MHYCombo.invoke; pages answer through their bridge.
 */
@RunWith(RobolectricTestRunner::class)
class AccountWebPagesInvokeTest : GameStartTest() {

    /** A game-drawn screen: it only records whether it is up. */
    private class Shown(var up: Boolean = false)

    /** The player's part on a game-drawn screen: its element [id] with [params]. */
    private fun act(id: String, params: JSONObject = JSONObject()) =
        MHYCombo.invoke("plugin_do_action", JSONObject().put("element_id", id).put("params", params).toString(), 9)

    /** The register button opens the register page; the account it makes logs in with its ticket. */
    private fun registerFromTheLoginScreen(): PassportRoutes.Account {
        usePassport(true)
        MHYCombo.invoke("login_login", null, 2)
        started(LoginManager.ACCOUNT_LOGIN_MODEL)
        act("Login.OverseaAccountLogin.RegisterButton")
        val page = passportPage(PassportConsts.REGISTER).second
        // The page's part: the server made the account, and the page hands it back with an auth ticket.
        val made = PassportRoutes.addAccount("new${System.nanoTime()}@mail.test", "pw")
        page.result("email_register", JSONObject().put("account", made.name).put("auth_ticket", PassportRoutes.registerAuthTicket(made)))
        shadowOf(Looper.getMainLooper()).idle()
        return made
    }

    @Test
    fun aRegisteredAccountLogsInWithItsAuthTicket() {
        loadSettings(""""switches":{"enable_register_autologin":true},""")
        val made = registerFromTheLoginScreen()
        // the ticket login starts 300 ms after the page answered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil { results.isNotEmpty() }
        assertEquals(0 to made.aid, loginOpenId())
        // the success tip names the new account with its email masked
        val tip = ReplaceableUIManager.getInterfaceEvent("Login.SuccessTip").elementsManager()
        assertTrue(tip.getElement("Login.SuccessTip.Tip").text!!.contains("ne****@mail.test"))
    }

    @Test
    fun withoutAutoLoginTheLoginScreenOpensWithTheRegisteredAccount() {
        val made = registerFromTheLoginScreen()
        assertEquals(OSTools.getString("tips_register_success"), ShadowToast.getTextOfLatestToast())

        val screen = Robolectric.buildActivity(SdkActivity::class.java,
            started(LoginManager.ACCOUNT_LOGIN_MODEL)).setup().get()
        val accountInput = (shadowOf(screen).contentView as ViewGroup).getChildAt(0) as EditText
        assertEquals(made.name, accountInput.text.toString())
        assertTrue(results.isEmpty())
    }

    @Test
    fun aPasswordLoginThatAsksForAnEmailEndsWhenTheBindPageCloses() {
        usePassport(true)
        val held = PassportRoutes.addAccount("nomail${System.nanoTime()}@mail.test", "right-pass").apply { needsEmailBind = true }
        MHYCombo.invoke("login_login", null, 2)
        started(LoginManager.ACCOUNT_LOGIN_MODEL)
        AccountLoginComboUIEvent.presenter!!.check(held.name, "right-pass")
        val page = passportPage(PassportConsts.BIND_EMAIL).second
        assertTrue(results.isEmpty())

        page.result("bind_email", JSONObject())
        waitUntil { results.isNotEmpty() }
        assertEquals(0 to held.aid, loginOpenId())
    }

    @Test
    fun anAccountWithAMobileVerifiesItBeforeBindingAnEmailAndAWrongCodeKeepsItThere() {
        val (verify, bind, held) = atPhoneVerify("phone")
        val mobile = held.mobile
        waitUntil { results.isNotEmpty() }
        assertEquals(0, results.single().second.getInt("retcode"))
        assertTrue(verify.up && !bind.up)

        act("Login.OverseaVerifyPhoneNumber.GetCaptchaButton")
        // the code is sent, and the screen has the send's answer (its ticket) once it says so
        waitUntil { ShadowToast.getTextOfLatestToast() == OSTools.getString("captcha_success") }
        val code = BindRoutes.codes[mobile]!!
        val next = "Login.OverseaVerifyPhoneNumber.NextButton"
        act(next, JSONObject().put("captcha", if (code == "000000") "111111" else "000000"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "wrong code" }
        assertTrue(ShadowToast.getTextOfLatestToast() == "wrong code" && verify.up && !bind.up)

        act(next, JSONObject().put("captcha", code))
        waitUntil { bind.up }
        assertTrue(bind.up && !verify.up)

        // The email is bound under the ticket that the phone check verified.
        val email = JSONObject().put("email", "${held.name}@mail.test")
        act("Login.OverseaBindEmail.GetCaptchaButton", email)
        waitUntil { BindRoutes.codes[email.getString("email")] != null }
        act("Login.OverseaBindEmail.BindEmailButton", email.put("captcha", BindRoutes.codes[email.getString("email")]))
        waitUntil { BindRoutes.emails[held.uid] != null && !bind.up }
        assertEquals(email.getString("email"), BindRoutes.emails[held.uid])
        assertTrue(!bind.up && BindEmailComboUIEvent.ticket == null)
        // no ticket of its own was made for the bind
        assertTrue(BindRoutes.tickets.none { it.value == held.uid && it.key.startsWith("bind_email") })
    }

    @Test
    fun aRiskCheckThatAsksForACaptchaSendsThePhoneCodeOnceTheCaptchaIsSolved() {
        val (verify, bind, held) = atPhoneVerify("wary", captcha = true)
        act("Login.OverseaVerifyPhoneNumber.GetCaptchaButton")
        waitUntil { BindRoutes.codes[held.mobile] != null }
        BindRoutes.captchaUsers -= held.name
        act("Login.OverseaVerifyPhoneNumber.NextButton", JSONObject().put("captcha", BindRoutes.codes[held.mobile]))
        waitUntil { bind.up }
        assertTrue(bind.up && !verify.up)
    }

    /** A signed-in account with a mobile (its risk check asking for a captcha if [captcha]), at the phone verify of login_bind_email. */
    private fun atPhoneVerify(prefix: String, captcha: Boolean = false): Triple<Shown, Shown, AccountRoutes.Account> {
        val (verify, bind) = Shown() to Shown()
        ReplaceableUIManager.registerInterfaceImpl(object : VerifyPhoneNumberComboUIEvent() {
            override fun show() { verify.up = true }
            override fun close() { verify.up = false }
        })
        ReplaceableUIManager.registerInterfaceImpl(object : BindEmailComboUIEvent() {
            override fun show() { bind.up = true }
            override fun close() { bind.up = false }
        })
        val mobile = "555${if (captcha) 1 else 0}${System.nanoTime() % 1_000_000}"
        val held = AccountRoutes.addAccount("$prefix${System.nanoTime()}", "pw").apply { token = "t-$name"; this.mobile = mobile }
        if (captcha) BindRoutes.captchaUsers += held.name
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = held.token; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        waitUntil { results.isNotEmpty() }
        results.clear()
        MHYCombo.invoke("login_bind_email", null, 3)
        waitUntil { verify.up }
        return Triple(verify, bind, held)
    }
}
