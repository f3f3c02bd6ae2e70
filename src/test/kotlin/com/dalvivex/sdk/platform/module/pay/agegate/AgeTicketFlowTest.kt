package com.dalvivex.sdk.platform.module.pay.agegate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.InputLayout
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaren.combo.config.ConfigCenter
import com.landaren.sdk.platformmdkos.R
import com.landaren.stub.server.AgeGateRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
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

/** The payment age gate (jobs 5.5 to 5.7) through its screens, against the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class AgeTicketFlowTest {
    private var now = 1_800_000_000_000L
    private var ended = 0

    @Before
    fun setUp() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {}
        })
        val base = StandInServer.start()
        AgeGateRoutes.install()
        AgeGateRoutes.clock = { now }
        ConfigCenter.load("""{"env":0,"urls":{"accountApi":"$base"}}""")
        PaymentAgeValidator.setAgeGateFlowCallback { ended++ }
    }

    @After
    fun tearDown() {
        AgeGateRoutes.clock = System::currentTimeMillis
    }

    @Test
    fun aMinorGivesAValidParentEmailAndResendsItAfterTheCoolDown() {
        val payload = "vpc-${System.nanoTime()}"
        AgeGateRoutes.presetStatus[payload] = 3
        PaymentAgeValidator.loadTicket(PayModel(), PaymentAgeValidator.AGE_GATE_NEED_VPC, payload)
        val asked = waitForStart()
        assertEquals(MDKOSRouter.AGE_EMAIL_INPUT, asked.getStringExtra(SdkActivity.EXTRA_MODEL))
        val ticket = AgeGateRoutes.tickets.getValue(asked.getStringExtra("age_gate_ticket")!!)

        val input = host(asked)
        type(input, "parent@")
        click(input, R.id.button_oversea_age_gate_email_input_confirm) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(OSTools.getString("payment_age_gate_invalid_email"), ShadowToast.getTextOfLatestToast())
        assertEquals(3, ticket.status)

        type(input, "parent@example.com")
        click(input, R.id.button_oversea_age_gate_email_input_confirm) { true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_oversea_two_bt_confirm).performClick()
        val resend = waitForStart()
        assertEquals(MDKOSRouter.AGE_EMAIL_RESEND, resend.getStringExtra(SdkActivity.EXTRA_MODEL))
        assertEquals(60, resend.getIntExtra("age_gate_cool_down", 0))
        assertEquals(4, ticket.status)

        val waiting = host(resend)
        val button = waiting.findViewById<TextView>(R.id.button_oversea_age_gate_email_input_confirm)
        assertFalse(button.isEnabled)
        now += 61_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val mailedBefore = ticket.lastMailAt
        click(waiting, R.id.button_oversea_age_gate_email_input_confirm) { !button.isEnabled }
        assertTrue(ticket.lastMailAt > mailedBefore)
        assertFalse(button.isEnabled)
        assertEquals(0, ended)
    }

    @Test
    fun aRestrictedPaymentAsksTheParentsConsentAndClosingEndsTheFlow() {
        val payload = "restrict-${System.nanoTime()}"
        AgeGateRoutes.presetStatus[payload] = 11
        PaymentAgeValidator.loadTicket(PayModel(), PaymentAgeValidator.AGE_GATE_RESTRICT, payload)
        val consent = waitForStart()
        assertEquals(MDKOSRouter.AGE_PARENT_CONSENT, consent.getStringExtra(SdkActivity.EXTRA_MODEL))
        val ticket = AgeGateRoutes.tickets.getValue(consent.getStringExtra("age_gate_ticket")!!)

        val screen = host(consent)
        click(screen, R.id.button_oversea_age_gate_email_input_confirm) { ticket.lastMailAt != 0L }
        assertEquals(now, ticket.lastMailAt)

        @Suppress("DEPRECATION")
        screen.onBackPressed()
        assertEquals(1, ended)
        assertTrue(screen.isFinishing)
    }

    private fun host(intent: Intent): SdkActivity = Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()

    private fun type(screen: SdkActivity, text: String) =
        screen.findViewById<InputLayout>(R.id.input_oversea_age_gate_email_input_email).input.setText(text)

    // A click (TimeClickListener takes one per 500 ms), then waits until [done].
    private fun click(screen: SdkActivity, id: Int, done: () -> Boolean) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        screen.findViewById<View>(id).performClick()
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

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
