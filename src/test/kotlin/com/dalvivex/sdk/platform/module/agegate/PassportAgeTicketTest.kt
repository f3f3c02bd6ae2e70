/*
 * Drives the passport age gate against a local test server. The tests cover a saved-account
 * sign-in the server stops for the birth month, the same sign-in while the age gate is
 * unavailable, the minor flag set by a young birthday, and the action each ticket status yields.
 * Setup installs the age-gate and passport routes, records every request, points all passport URLs
 * at the server and makes sure the passport handler uses it. Teardown undoes the route flags, A/B
 * config, accounts and server URL. Asynchronous answers are collected by await and waitUntil,
 * which pump the main looper.
 */
package com.dalvivex.sdk.platform.module.agegate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.other.view.AgeInputLayout
import com.dalvivex.sdk.platform.pluginui.selectaccount.SelectAccountComboUIEvent
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByPasswordAction
import com.landaren.platform.account.oversea.sdk.manager.callback.LoadTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.UpdateTicketAction
import com.landaren.platform.utilities.LogRetentionHelper
import com.landaren.sdk.platformmdkos.R
import com.landaren.stub.server.AgeGateRoutes
import com.landaren.stub.server.PassportRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.passport.platform.os.IPassportPlatformOSModuleInternal
import com.torvinor.module.passport.platform.os.PassportPlatformOSHandler
import com.torvinor.module.passport.platform.os.abtest.ABLoginTypeConfigEntity
import com.torvinor.module.passport.platform.os.abtest.ABTestHandler
import com.torvovex.ui.custom.PassportOSWebHelper
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.TimeZone

/**
 * The passport age gate: a sign-in stopped for the birth month, the ticket statuses,
 * and the minor flag its answers teach the HTTP interceptor.
 */
@RunWith(RobolectricTestRunner::class)
class PassportAgeTicketTest {

    private lateinit var game: Activity
    private lateinit var passport: IPassportPlatformOSModuleInternal
    /**
     * Every request the server sees, in arrival order; it is cleared before a step whose requests
     * are checked on their own.
     */
    private val sent = mutableListOf<RecordedRequest>()

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {}
        })
        val base = StandInServer.start()
        AgeGateRoutes.install()
        PassportRoutes.install()
        PassportRoutes.loadKey(javaClass.getResource("/account/passport_rsa_private_pkcs8.pem")!!.readText())
        // Passes each answer through unchanged and only records the request, so any call made
        // during a test can be inspected later.
        StandInServer.pass("PassportAgeTicketTest") { request, answer -> answer.also { sent += request } }
        ConfigCenter.load(
            """{"env":2,"passport_app_id":"1","passport_env":2,"game_biz":"test_global","urls":{
              "passportApi":"$base","passportBox":"$base","passportStaticConfig":"$base",
              "passportDataUpload":"$base","passportWeb":"${base}web/passport/"}}"""
        )
        MHYCombo.invoke("launch_get_sdk_info", null)
        // A start made earlier in this JVM against another server is pointed at this one.
        if (TorvoVexInfo.apiUrl != base) PassportPlatformOSHandler.install(game, PassportOSWebHelper())
        passport = PassportOSHelper.passportPlatform()!!
        // The minor flag is reset so each test starts without it; the minor test asserts false
        // before its birthday update.
        LogRetentionHelper.resetLrsag()
    }

    @After
    fun tearDown() {
        LogRetentionHelper.resetLrsag()
        AgeGateRoutes.signInPayload = null
        AgeGateRoutes.signInsUnavailable = false
        ABTestHandler.loginTypeConfigEntity = null
        // Removes accounts saved by the test so the next test starts with an empty history.
        passport.deleteAllAccounts()
        // Leaves no passport server set, as the other tests do, so that the next start installs afresh.
        ConfigCenter.load("""{"env":2}""")
        PassportPlatformOSHandler.install(game, PassportOSWebHelper())
    }

    @Test
    fun aSavedAccountThatNeedsTheAgeGateAsksTheBirthMonthAndAnAdultSignsIn() {
        // The A/B login type turns the passport login stack on.
        ABTestHandler.loginTypeConfigEntity = ABLoginTypeConfigEntity("login", ABLoginTypeConfigEntity.LoginType.PORTE)
        // The nanoTime suffix keeps each run's account name distinct on the shared server.
        val held = PassportRoutes.addAccount("grown${System.nanoTime()}@mail.test", "right-pass")
        // A first password sign-in, awaited to its result, made before the age-gate payload is
        // set.
        await<AppLoginByPasswordAction> { passport.appLoginByPassword(held.name, "right-pass", LoginType.PASSWORD.EMAIL, it) }
        val payload = "passport-${System.nanoTime()}"
        // From here on, sign-ins answered by the age-gate routes carry this payload, which the
        // birth-month screen must receive.
        AgeGateRoutes.signInPayload = payload
        enterTheGameFromTheSavedAccountList()
        // Waits for the prompt dialog with the two-button confirm, then presses it to go on to the
        // birth-month entry.
        await<View> { done -> waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.button_oversea_two_bt_confirm)?.let(done) != null } }
            .performClick()

        val asked = await<Intent> { done -> waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let(done) != null } }
        assertEquals(payload, asked.getStringExtra("age_gate_payload"))
        // No account is current yet, because the sign-in is held until the age gate is passed.
        assertNull(passport.currentAccount)
        val entry = Robolectric.buildActivity(SdkActivity::class.java, asked).setup().get()
        // The form is the first child of the content view, and the year and month are set on it
        // directly.
        val form = entry.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as AgeInputLayout
        form.birthYear = Calendar.getInstance().get(Calendar.YEAR) - 30
        form.birthMonth = 5
        entry.findViewById<View>(R.id.button_oversea_age_gate_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_oversea_two_bt_confirm).performClick()
        waitUntil { passport.currentAccount?.aid == held.aid }

        assertEquals(held.aid, passport.currentAccount?.aid)
        // The ticket named in the intent ends at status 2, which the status test below maps to
        // BirthdayAllowed.
        assertEquals(2, AgeGateRoutes.tickets.getValue(asked.getStringExtra("age_gate_ticket")!!).status)
    }

    @Test
    fun aSavedAccountWhileTheAgeGateIsUnavailableIsRemovedAndTheAccountScreenOpens() {
        ABTestHandler.loginTypeConfigEntity = ABLoginTypeConfigEntity("login", ABLoginTypeConfigEntity.LoginType.PORTE)
        val held = PassportRoutes.addAccount("pending${System.nanoTime()}@mail.test", "right-pass")
        await<AppLoginByPasswordAction> { passport.appLoginByPassword(held.name, "right-pass", LoginType.PASSWORD.EMAIL, it) }
        // The age-gate routes now answer sign-ins as unavailable.
        AgeGateRoutes.signInsUnavailable = true
        enterTheGameFromTheSavedAccountList()
        val confirm = await<View> { done ->
            waitUntil { ShadowDialog.getLatestDialog()?.window?.decorView?.let { button(it, OSTools.getString("account_age_gate_unavailable_confirm")) }?.let(done) != null }
        }

        assertNull(passport.currentAccount)
        // The held account is gone from the sign-in history as well, not just from the current
        // slot.
        assertTrue(passport.getSignInHistory(false).data.none { it.account.aid == held.aid })
        confirm.performClick()
        val next = await<Intent> { done -> waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let(done) != null } }
        // Confirming the notice opens the SDK screen on the account-login model.
        assertEquals(LoginManager.ACCOUNT_LOGIN_MODEL, next.getStringExtra(SdkActivity.EXTRA_MODEL))
    }

    /**
     * Searches the view tree depth first for a TextView whose text matches exactly and returns the
     * first hit, or null when none matches.
     */
    private fun button(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun aMinorsBirthdayMarksTheUserAndLaterRequestsCarryTheFlag() {
        val loaded = await<LoadTicketAction> { passport.loadTicket("minor-${System.nanoTime()}", it) }
        // A fresh payload with no preset status loads as BirthdayRequired; the cast fails the test
        // for any other action.
        val ticketId = (loaded as AgeTicketAction.BirthdayRequired).ageTicketData.ticketId
        assertFalse(LogRetentionHelper.isMinor())

        // A birthday about ten years back makes the ticket require a parent and sets the minor
        // flag.
        val dated = await<UpdateTicketAction> { passport.updateTicket(ticketId, tenYearsAgo(), null, it) }
        assertEquals("ParentRequired", dated.javaClass.simpleName)
        assertTrue(LogRetentionHelper.isMinor())

        // Cleared so that single() below sees only the requests made by the parent-email update.
        sent.clear()
        val mailed = await<UpdateTicketAction> { passport.updateTicket(ticketId, null, "parent@example.com", it) }
        assertEquals("ParentPending", mailed.javaClass.simpleName)
        // single() fails if the update was sent zero times or more than once.
        val update = sent.single { it.path!!.contains("ageGate/updateTicket") }
        // Once the user is a minor, later requests carry lrsag=1 both as a query parameter and as
        // a header.
        assertEquals("1", update.requestUrl?.queryParameter("lrsag"))
        assertEquals("1", update.getHeader("x-rpc-lrsag"))
    }

    @Test
    fun eachTicketStatusGivesItsActionAndAnUnknownOneFails() {
        val expected = mapOf(
            1 to "BirthdayRequired", 2 to "BirthdayAllowed", 3 to "ParentRequired", 4 to "ParentPending",
            10 to "RegisterNotAllowed", 11 to "RegisterWithEmail", 5 to "Failure"
        )
        // Each status is preset on its own payload, so the loads cannot see one another's status;
        // 5 has no matching action and comes back as Failure.
        val got = expected.keys.associateWith { status ->
            val payload = "status-$status-${System.nanoTime()}"
            AgeGateRoutes.presetStatus[payload] = status
            await<LoadTicketAction> { passport.loadTicket(payload, it) }.javaClass.simpleName
        }
        assertEquals(expected, got)
    }

    /**
     * Returns the UTC time ten years and one month back as whole epoch seconds in decimal; for
     * example, 1700000000500 ms becomes "1700000000".
     */
    private fun tenYearsAgo(): String = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        add(Calendar.YEAR, -10)
        add(Calendar.MONTH, -1)
    }.timeInMillis.div(1000).toString()

    /**
     * Hands call a setter, then pumps the looper until the answer arrives; after a 10 s timeout,
     * answer!! throws a NullPointerException.
     */
    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
        var answer: T? = null
        call { answer = it }
        waitUntil { answer != null }
        return answer!!
    }

    /**
     * Advances the main looper's clock 100 ms per round so delayed posts run, for up to 10 s; on
     * timeout it returns quietly and leaves the failure to the caller's assertions.
     */
    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The game draws the saved-account list itself; the login shows it, the player enters the game. */
    private fun enterTheGameFromTheSavedAccountList() {
        // Show and close do nothing, so the game's list screen draws no UI while the login flow
        // still drives it.
        ReplaceableUIManager.registerInterfaceImpl(object : SelectAccountComboUIEvent() {
            override fun show() {}
            override fun close() {}
        })
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
        // Presses the list's enter-game button through the combo action entry point.
        MHYCombo.invoke("plugin_do_action", """{"element_id":"Login.OverseaAccountListLogin.EnterGameButton","params":{}}""", 3)
    }
}
