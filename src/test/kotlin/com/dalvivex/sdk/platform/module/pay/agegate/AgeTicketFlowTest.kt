package com.dalvivex.sdk.platform.module.pay.agegate

import android.app.Activity
import android.os.Looper
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.module.other.AgeConstant
import com.dalvivex.sdk.platform.module.other.AgeInputModel
import com.dalvivex.sdk.platform.module.pay.agegate.needvpc.AgeEmailInputModel
import com.dalvivex.sdk.platform.module.pay.agegate.needvpc.AgeEmailResendModel
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.rxadapter.Result
import com.landaren.stub.server.AgeGateRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.openapi.ComboApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.Observable
import java.util.Calendar
import java.util.TimeZone

/** The age ticket's statuses through the first-commit models, against the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class AgeTicketFlowTest {
    private var now = 1_800_000_000_000L

    @Before
    fun setUp() {
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).create().get())
        val base = StandInServer.start()
        ConfigCenter.load("""{"env":0,"urls":{"accountApi":"$base"}}""")
        AgeGateRoutes.install()
        AgeGateRoutes.clock = { now }
        SdkConfig.getInstance().setLang("en")
    }

    @After
    fun tearDown() {
        AgeGateRoutes.clock = System::currentTimeMillis
        SdkConfig.getInstance().setLang(null)
    }

    @Test
    fun aMinorNeedsAParentEmailWhoseMailResendsOnlyAfterTheCoolDown() {
        val ticket = await(AccountService.loadTicket("en", "minor-payload")).data
        assertEquals(1, ticket.status)

        val dated = await(AgeInputModel().ageUpdateTicket(ticket.ticketId, birthday(yearsAgo = 10)))
        assertEquals(AgeConstant.State.PARENT_REQUIRED, dated.data.status)

        val mailed = await(AgeEmailInputModel().ageUpdateTicket(ticket.ticketId, "parent@example.com")!!)
        assertEquals(AgeConstant.State.PARENT_PENDING, mailed.data.status)
        assertEquals(60, mailed.data.coolDown)

        now += 30_000
        val early = await(AgeEmailResendModel().ageResendEmail(ticket.ticketId))
        assertEquals(AgeGateRoutes.RESEND_TOO_MANY, early.retCode)
        assertEquals(30, early.data.coolDown)

        now += 31_000
        assertEquals(0, await(AgeEmailResendModel().ageResendEmail(ticket.ticketId)).retCode)
    }

    @Test
    fun anAdultPassesAndAPresetTicketKeepsItsStatus() {
        val ticket = await(AccountService.loadTicket("en", "adult-payload")).data
        assertEquals(2, await(AgeInputModel().ageUpdateTicket(ticket.ticketId, birthday(yearsAgo = 30))).data.status)

        AgeGateRoutes.presetStatus["blocked-payload"] = 10
        assertEquals(10, await(AccountService.loadTicket("en", "blocked-payload")).data.status)
    }

    private fun birthday(yearsAgo: Int): String = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        timeInMillis = now
        add(Calendar.YEAR, -yearsAgo)
        add(Calendar.MONTH, -1)
    }.timeInMillis.div(1000).toString()

    private fun await(call: Observable<Result<BaseResponse<AgeTicketEntity>>>): BaseResponse<AgeTicketEntity> {
        var body: BaseResponse<AgeTicketEntity>? = null
        call.subscribe({ body = it.response().body }, { throw it })
        val deadline = System.currentTimeMillis() + 10_000
        while (body == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return body!!
    }

}
