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
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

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

        freshTelemetryReportWorker()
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

/** The worker is process-wide and the start of an earlier test may have set it up: back to before setEnv. */
internal fun freshTelemetryReportWorker() {
    fun <T> field(name: String) = TelemetryReportWorker.javaClass.getDeclaredField(name)
        .apply { isAccessible = true }.get(TelemetryReportWorker) as T
    field<AtomicInteger>("envReference").set(TelemetryReportWorker.DEFAULT_ENV)
    field<AtomicBoolean>("hasTraceInit").set(false)
}
