/*
 * Sends a parent-consent request for a missing ticket to a local test server and checks the JSON
 * body and language header it receives. Setup points the account API at the server and records
 * each body and X-Rpc-Language header on the consent route. It also sets the SDK language, which
 * teardown clears so the setting does not leak into other tests.
 */
package com.dalvivex.sdk.platform.common.http

import android.app.Activity
import android.os.Looper
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.pay.agegate.restrict.AgeParentConsentModel
import com.landaren.stub.server.StandInServer
import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A first-commit model's request, through AccountService, to the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class AgeGateModelsTest {
    private val bodies = mutableListOf<String>()
    private val languages = mutableListOf<String?>()

    @Before
    fun setUp() {
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).create().get())
        val base = StandInServer.start()
        ConfigCenter.load("""{"env":0,"urls":{"accountApi":"$base"}}""")
        StandInServer.route("POST", "age-gate/ticket/parent-consent") { request ->
            bodies += request.body.readUtf8()
            languages += request.getHeader("X-Rpc-Language")
            StandInServer.ok(mapOf("ticket_id" to "t1"))
        }
        SdkConfig.getInstance().setLang("fr")
    }

    @After
    fun tearDown() {
        SdkConfig.getInstance().setLang(null)
    }

    @Test
    fun parentConsentSendsAMissingTicketAsAnEmptyTicketId() {
        var done = false
        // Any error is rethrown from the error handler; done turns true only once a successful
        // response arrives.
        AgeParentConsentModel().ageRequestParentConsent(null).subscribe({ done = it.response().isSuccessful() }, { throw it })

        // The reply arrives asynchronously, so the main looper is pumped every 20 ms for up to 10
        // s; on timeout the loop simply ends and the assertion below fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertTrue(done)
        assertEquals(listOf("""{"ticket_id":""}"""), bodies)
        assertEquals(listOf<String?>("fr"), languages)
    }
}
