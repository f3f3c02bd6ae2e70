/*
 * Runs BindEmailPluginModel and VerifyPhonePluginModel end to end against a local HTTP server
 * whose account routes are installed by BindRoutes. Each model call returns an rx Observable.
 * await subscribes to it, pumps the Robolectric main looper until a value or error arrives, and
 * wraps the outcome in a Result. Each test goes ticket, then code request, then bind or verify.
 * Along the way it checks the codes and bound emails the server stores and the APIException codes
 * returned for wrong input.
 */
package com.dalvivex.sdk.platform.pluginui.bindemail

import android.app.Activity
import android.os.Looper
import com.landaRen.support.http.APIException
import com.landaren.combo.config.ConfigCenter
import com.landaren.stub.server.BindRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.Observable

/** The first commit's bind-email and verify-phone models against the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class BindEmailFlowTest {

    @Before
    fun setUp() {
        // The models are given a game activity before the server and config are set up.
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).create().get())
        val base = StandInServer.start()
        // Points the account API at the local server's base URL so the models' requests reach the
        // BindRoutes handlers.
        ConfigCenter.load("""{"env":0,"urls":{"accountApi":"$base"}}""")
        BindRoutes.install()
    }

    @Test
    fun ticketThenEmailCodeBindsTheEmailToTheAccount() {
        val model = BindEmailPluginModel()
        val ticket = await(model.createTicket("u1", "tok", "bind_email")).getOrThrow().ticket
        await(model.emailCaptcha("a@b.c", "r1", null, null, null)).getOrThrow()

        // A wrong code fails with -3202 and leaves user u1 without a bound email.
        val wrong = await(model.bindEmail(ticket, "0", "a@b.c")).exceptionOrNull()
        assertEquals(-3202, (wrong as APIException).code)
        assertNull(BindRoutes.emails["u1"])

        // BindRoutes.codes holds the code the server issued for this address, so passing it binds
        // the email to u1.
        await(model.bindEmail(ticket, BindRoutes.codes["a@b.c"]!!, "a@b.c")).getOrThrow()
        assertEquals("a@b.c", BindRoutes.emails["u1"])
    }

    @Test
    fun phoneCodeIsCheckedAgainstTheTicketItWasSentFor() {
        val model = VerifyPhonePluginModel()
        val ticket = await(model.createTicket("u2", "tok", "verify_mobile")).getOrThrow().ticket
        // An unknown ticket is refused with -3201 before any code is sent.
        val unknown = await(model.sendMobileCaptcha("nope", "verify_mobile", "+1555", null, "r", null, null, null)).exceptionOrNull()
        assertEquals(-3201, (unknown as APIException).code)

        await(model.sendMobileCaptcha(ticket, "verify_mobile", "+1555", null, "r", null, null, null)).getOrThrow()
        // The phone code is looked up in BindRoutes.codes by ticket, not by phone number.
        await(model.verifyMobileCaptcha(ticket, "verify_mobile", BindRoutes.codes[ticket])).getOrThrow()
    }

    /**
     * Waits up to 10 seconds. If nothing arrives, result is still null and the final !! throws
     * instead of returning.
     */
    private fun <T> await(observable: Observable<T>): Result<T> {
        var result: Result<T>? = null
        observable.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            // Idling the main looper lets results delivered on the main thread reach the
            // subscriber. The short sleep gives background I/O time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result!!
    }
}
