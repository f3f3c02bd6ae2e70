package com.landaren.combo.telemetry

import android.app.Activity
import com.landaren.combo.config.ConfigCenter
import com.landaren.stub.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class TelemetryReportWorkerTest {

    @Test
    fun eventsWaitForTheEnvironmentThenAllGoOut() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val received = Collections.synchronizedList(ArrayList<String>())
        StandInServer.route("POST", "telemetry/tracking") {
            received += it.body.readUtf8()
            StandInServer.json("""{"code":0}""")
        }
        val base = StandInServer.start()
        ConfigCenter.load("""{"env":1,"oversea":false,"urls":{"trackingUrl":"${base}telemetry/tracking?"}}""")

        TelemetryReportWorker.reportTraceEvent("early")
        Thread.sleep(300)
        assertTrue(received.isEmpty())

        TelemetryReportWorker.setEnv(activity.applicationContext, 1)
        TelemetryReportWorker.reportTraceEvent("late")
        val deadline = System.currentTimeMillis() + 5000
        while (received.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)

        assertEquals(setOf("early", "late"), received.toSet())
    }
}
