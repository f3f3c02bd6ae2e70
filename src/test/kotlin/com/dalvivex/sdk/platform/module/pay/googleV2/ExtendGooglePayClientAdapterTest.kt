/*
 * Checks how the extended pay client built for the default game reports a purchase error back to
 * the game's PayCallback. The test loads a config with no switches and builds the client through
 * AbstractExtendPayClient's builder. It then hands a cancel-like error to the adapter's result
 * subscriber for a host activity. Finally it checks which callback ran and that the host activity
 * is finishing.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2

import android.app.Activity
import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.ExtendGooglePayClient
import com.landaren.combo.config.ConfigCenter
import com.torvinor.forMDKOS.data.PayData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** How the end of a purchase reaches the game: a store cancel counts as cancel only when the switch says so. */
@RunWith(RobolectricTestRunner::class)
class ExtendGooglePayClientAdapterTest {

    @Test
    fun aCancelIsAFailureWithoutTheCancelSwitch() {
        // An empty switches object leaves the cancel switch off, so the cancel-like error below
        // must come back as a failure.
        ConfigCenter.load("""{"env":0,"switches":{}}""")
        val answers = mutableListOf<String>()
        val client = AbstractExtendPayClient.getBuilder(AbstractExtendPayClient.DEFAULT_GAME)!!.build(
            PayData(99, "gem_60", "60 gems", "", "", "game-1", "USD", "", null, null, null),
            object : PayCallback {
                override fun onSuccess(orderNo: String?) { answers += "success" }
                override fun onFailed(code: Int, orderNo: String?, msg: String?) { answers += "failed $code $orderNo" }
                override fun onCancel(msg: String?) { answers += "cancel" }
            }
        ) as ExtendGooglePayClient
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The message reads like a store cancel and carries code 1, but without the switch it
        // still goes to onFailed, not onCancel.
        client.adapter.getPayResultSubscriber(host).onError(OSException("Launching billing failed | user canceled", 1))

        // Exactly one callback runs. The failure carries code -999 and uses PayData's sixth
        // argument, game-1, as the order number.
        assertEquals(listOf("failed -999 game-1"), answers)
        // On this error path the subscriber also finishes the host activity it was given.
        assertTrue(host.isFinishing)
    }
}
