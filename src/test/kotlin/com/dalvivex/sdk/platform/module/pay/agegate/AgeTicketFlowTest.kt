/*
 * Robolectric end-to-end test of the payment age gate. setUp initialises SDKConfig with a
 * ComboCallback that records each function name with its parsed data object, starts StandInServer
 * with account, pay and age-gate routes, and loads a config pointing at it. It then registers
 * gem_60, runs login_init and login_login for a freshly added account, and clears the results.
 * payWhileGated presets the gate status and error code for a new payment payload, invokes
 * pay_order, hosts the first screen the SDK starts and returns the intent of the next one. The
 * tests drive those screens by typing and clicking, advance both the server's clock value now and
 * the main looper, and check the ticket the server holds.
 */
package com.dalvivex.sdk.platform.module.pay.agegate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.StoreCatalog
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.InputLayout
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.sdk.platformmdkos.R
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.AgeGateRoutes
import com.landaren.stub.server.PayRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The payment age gate: the game pays, the account's age gate stops the order, the screens that follow. */
@RunWith(RobolectricTestRunner::class)
class AgeTicketFlowTest {
    /**
     * AgeGateRoutes reads this through its clock lambda; tests only add to it, so the starting
     * value matters only as a base.
     */
    private var now = 1_800_000_000_000L
    private val results = mutableListOf<Pair<String, JSONObject>>()
    private lateinit var game: Activity

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                // The callback's data field is itself a JSON string, so it is parsed a second
                // time.
                results += funcName to JSONObject(JSONObject(result).getString("data"))
            }
        })
        val base = StandInServer.start()
        AccountRoutes.install()
        PayRoutes.install()
        AgeGateRoutes.install()
        // The lambda reads now on each call, so later changes in a test reach the server.
        AgeGateRoutes.clock = { now }
        ConfigCenter.load(
            """{"env":0,"game_biz":"demo_global","app_key":"demo-key","urls":{"accountApi":"$base","loadConfig":"${base}combo/init/loadConfig",
               "listGoods":"${base}goods/listGoods"},"switches":{"enable_google_cancel_callback":true,"list_goods_work_mode":0}}"""
        )
        StoreCatalog.clear()
        StoreCatalog.register("gem_60", "60 gems", 990_000, "USD")
        MHYCombo.invoke("login_init", null, 1)
        // login_login is only invoked after login_init has answered.
        waitUntil { results.size >= 1 }
        // The nanoTime suffix gives each run a distinct account email.
        val held = AccountRoutes.addAccount("young${System.nanoTime()}@mail.test", "right").apply { token = "t-young" }
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = "t-young"; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        waitUntil { results.size >= 2 }
        // Clearing leaves only callbacks caused by the test's own payment in results.
        results.clear()
    }

    @After
    fun tearDown() {
        // AgeGateRoutes state outlives the test, so the system clock and the empty payload are
        // restored here.
        AgeGateRoutes.clock = System::currentTimeMillis
        AgeGateRoutes.paymentPayload = null
        StoreCatalog.clear()
        LoginManager.getInstance().logout()
        SdkConfig.getInstance().clearCurrentAccountEntity()
    }

    /** The game asks to pay while the account's age gate stops orders with [code]; it hosts the pay screen the SDK opens. */
    private fun payWhileGated(status: Int, code: Int): Intent {
        // A fresh payload per call keeps presetStatus entries from different tests apart.
        val payload = "pay-${System.nanoTime()}"
        AgeGateRoutes.presetStatus[payload] = status
        AgeGateRoutes.paymentPayload = payload
        AgeGateRoutes.paymentCode = code
        MHYCombo.invoke("pay_order", """{"amount":99,"product_id":"gem_60","currency":"USD","name":"60 gems"}""", 3)
        host(waitForStart())
        // waitForStart consumes each started intent, so this second call returns the screen opened
        // from the hosted one.
        return waitForStart()
    }

    @Test
    fun aMinorGivesAValidParentEmailAndResendsItAfterTheCoolDown() {
        val asked = payWhileGated(3, PaymentAgeValidator.AGE_GATE_NEED_VPC)
        assertEquals(MDKOSRouter.AGE_EMAIL_INPUT, asked.getStringExtra(SdkActivity.EXTRA_MODEL))
        // getValue throws if the server holds no ticket for the id carried in the intent.
        val ticket = AgeGateRoutes.tickets.getValue(asked.getStringExtra("age_gate_ticket")!!)

        val input = host(asked)
        type(input, "parent@")
        click(input, R.id.button_oversea_age_gate_email_input_confirm) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(OSTools.getString("payment_age_gate_invalid_email"), ShadowToast.getTextOfLatestToast())
        // An invalid address only shows a toast and leaves the ticket at status 3.
        assertEquals(3, ticket.status)

        type(input, "parent@example.com")
        // done is true at once because the confirmation dialog appears synchronously; mailing
        // follows that dialog's confirm button.
        click(input, R.id.button_oversea_age_gate_email_input_confirm) { true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_oversea_two_bt_confirm).performClick()
        val resend = waitForStart()
        assertEquals(MDKOSRouter.AGE_EMAIL_RESEND, resend.getStringExtra(SdkActivity.EXTRA_MODEL))
        assertEquals(60, resend.getIntExtra("age_gate_cool_down", 0))
        assertEquals(4, ticket.status)

        val waiting = host(resend)
        val button = waiting.findViewById<TextView>(R.id.button_oversea_age_gate_email_input_confirm)
        assertFalse(button.isEnabled)
        // The button's countdown runs on the looper's clock and the server checks its own clock,
        // so both are moved past the 60 s cool-down.
        now += 61_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val mailedBefore = ticket.lastMailAt
        // The wait ends when the button is disabled again, which means a new cool-down has
        // started.
        click(waiting, R.id.button_oversea_age_gate_email_input_confirm) { !button.isEnabled }
        assertTrue(ticket.lastMailAt > mailedBefore)
        assertFalse(button.isEnabled)
        // The game is not told anything while the parent mail is pending.
        assertTrue(results.isEmpty())
    }

    @Test
    fun aRestrictedPaymentAsksTheParentsConsentAndClosingEndsTheFlow() {
        val consent = payWhileGated(11, PaymentAgeValidator.AGE_GATE_RESTRICT)
        assertEquals(MDKOSRouter.AGE_PARENT_CONSENT, consent.getStringExtra(SdkActivity.EXTRA_MODEL))
        val ticket = AgeGateRoutes.tickets.getValue(consent.getStringExtra("age_gate_ticket")!!)

        val screen = host(consent)
        // The wait ends once the server stamps the ticket; equality with now shows it used the
        // clock supplied in setUp.
        click(screen, R.id.button_oversea_age_gate_email_input_confirm) { ticket.lastMailAt != 0L }
        assertEquals(now, ticket.lastMailAt)

        @Suppress("DEPRECATION")
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        // Closing the consent screen sends a pay_order result to the game with retcode -108.
        waitUntil { results.isNotEmpty() }
        assertEquals("pay_order", results.single().first)
        assertEquals(-108, results.single().second.getInt("retcode"))
    }

    /**
     * setup() moves the activity through create, start and resume, so its views are ready to use.
     */
    private fun host(intent: Intent): SdkActivity = Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()

    private fun type(screen: SdkActivity, text: String) =
        screen.findViewById<InputLayout>(R.id.input_oversea_age_gate_email_input_email).input.setText(text)

    // A click (TimeClickListener takes one per 500 ms), then waits until [done].
    private fun click(screen: SdkActivity, id: Int, done: () -> Boolean) {
        // Advancing 600 ms clears the 500 ms window of any earlier click before this one is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        screen.findViewById<View>(id).performClick()
        // After 10 s the wait returns silently, leaving callers' assertions to catch the timeout.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * nextStartedActivity removes the intent it returns, so successive calls yield successive
     * starts; if nothing starts within 10 s it throws AssertionError.
     */
    private fun waitForStart(): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing started")
    }
}
