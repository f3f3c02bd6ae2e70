package com.dalvivex.sdk.platform.module.agegate

import android.app.Activity
import android.os.Looper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.LoadTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.UpdateTicketAction
import com.landaren.platform.utilities.LogRetentionHelper
import com.landaren.stub.server.AgeGateRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.passport.platform.os.IPassportPlatformOSModuleInternal
import com.torvinor.module.passport.platform.os.PassportPlatformOSHandler
import com.torvovex.ui.custom.PassportOSWebHelper
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

/** The passport age ticket (job 5.3) and the minor flag its answers teach the HTTP interceptor (5.8). */
@RunWith(RobolectricTestRunner::class)
class PassportAgeTicketTest {

    private lateinit var passport: IPassportPlatformOSModuleInternal
    private val sent = mutableListOf<RecordedRequest>()

    @Before
    fun setUp() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {}
        })
        val base = StandInServer.start()
        AgeGateRoutes.install()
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
        LogRetentionHelper.resetLrsag()
    }

    @After
    fun tearDown() {
        LogRetentionHelper.resetLrsag()
    }

    @Test
    fun aMinorsBirthdayMarksTheUserAndLaterRequestsCarryTheFlag() {
        val loaded = await<LoadTicketAction> { passport.loadTicket("minor-${System.nanoTime()}", it) }
        val ticketId = (loaded as AgeTicketAction.BirthdayRequired).ageTicketData.ticketId
        assertFalse(LogRetentionHelper.isMinor())

        val dated = await<UpdateTicketAction> { passport.updateTicket(ticketId, tenYearsAgo(), null, it) }
        assertEquals("ParentRequired", dated.javaClass.simpleName)
        assertTrue(LogRetentionHelper.isMinor())

        sent.clear()
        val mailed = await<UpdateTicketAction> { passport.updateTicket(ticketId, null, "parent@example.com", it) }
        assertEquals("ParentPending", mailed.javaClass.simpleName)
        val update = sent.single { it.path!!.contains("ageGate/updateTicket") }
        assertEquals("1", update.requestUrl?.queryParameter("lrsag"))
        assertEquals("1", update.getHeader("x-rpc-lrsag"))
    }

    @Test
    fun eachTicketStatusGivesItsActionAndAnUnknownOneFails() {
        val expected = mapOf(
            1 to "BirthdayRequired", 2 to "BirthdayAllowed", 3 to "ParentRequired", 4 to "ParentPending",
            10 to "RegisterNotAllowed", 11 to "RegisterWithEmail", 5 to "Failure"
        )
        val got = expected.keys.associateWith { status ->
            val payload = "status-$status-${System.nanoTime()}"
            AgeGateRoutes.presetStatus[payload] = status
            await<LoadTicketAction> { passport.loadTicket(payload, it) }.javaClass.simpleName
        }
        assertEquals(expected, got)
    }

    private fun tenYearsAgo(): String = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        add(Calendar.YEAR, -10)
        add(Calendar.MONTH, -1)
    }.timeInMillis.div(1000).toString()

    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
        var answer: T? = null
        call { answer = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return answer!!
    }
}
