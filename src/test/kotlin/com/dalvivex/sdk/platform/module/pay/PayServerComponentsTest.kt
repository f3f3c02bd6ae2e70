/*
 * Robolectric tests that run DefaultVerifyReceiptComponent and DefaultFirstPaymentComponent
 * against the local HTTP server started by StandInServer with PayRoutes installed. setUp points
 * the config's accountApi URL at that server's base address. The await helper turns each
 * component's callback into a plain return value by pumping the main looper until the callback
 * fires. One test expects an order number the server never issued to be refused. The other feeds
 * the order number returned by a reissue straight into a verify, so both calls must agree on the
 * same txid.
 */
package com.dalvivex.sdk.platform.module.pay

import android.app.Activity
import android.os.Looper
import com.dalvivex.sdk.platform.entity.FirstPaymentEntity
import com.dalvivex.sdk.platform.entity.PayVerifyEntity
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IFirstPaymentComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IVerifyReceiptComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins.DefaultFirstPaymentComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins.DefaultVerifyReceiptComponent
import com.landaRen.support.http.APIException
import com.landaren.combo.config.ConfigCenter
import com.landaren.stub.server.PayRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The default verify and first-payment (reissue) components against the stand-in order server. */
@RunWith(RobolectricTestRunner::class)
class PayServerComponentsTest {

    @Before
    fun setUp() {
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).create().get())
        // start() must run before ConfigCenter.load because the base address it returns is written
        // into the config JSON.
        val base = StandInServer.start()
        PayRoutes.install()
        ConfigCenter.load("""{"env":0,"urls":{"accountApi":"$base"}}""")
    }

    /**
     * Runs block with a setter callback, then alternates main-looper idling with 20 ms sleeps
     * until an answer arrives or 10 s pass; an answer delivered synchronously inside block skips
     * the loop entirely.
     */
    private fun <T> await(block: ((T) -> Unit) -> Unit): T {
        var answer: T? = null
        block { answer = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            // Callbacks posted to the main thread only run when the paused Robolectric looper is
            // idled; without this the loop would wait out the full 10 s.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // On timeout answer is still null, so !! throws and fails the test.
        return answer!!
    }

    /**
     * txid and order_no are wrapped in string arrays while receipt and receipt_sign stay plain
     * strings; the result is either a PayVerifyEntity or a Throwable, hence Any.
     */
    private fun verify(orderNo: String): Any = await { done ->
        DefaultVerifyReceiptComponent().onVerifyReceipt(
            mapOf("txid" to arrayOf("GPA.7"), "order_no" to arrayOf(orderNo), "receipt" to "{}", "receipt_sign" to "sig"),
            object : IVerifyReceiptComponent.ICallback {
                // Both callback branches feed the same done, so callers tell success from failure
                // by the answer's type.
                override fun onSuccess(entity: PayVerifyEntity) = done(entity)
                override fun onError(t: Throwable) = done(t)
            })
    }

    @Test
    fun anUnknownOrderFailsVerification() {
        val answer = verify("ord-unknown")
        assertTrue(answer is APIException)
        // The server answers an order it did not issue with APIException code -1001.
        assertEquals(-1001, (answer as APIException).code)
    }

    @Test
    fun aReissuedPurchaseGetsAnOrderThatThenVerifies() {
        // If onError fires instead, the cast to FirstPaymentEntity throws ClassCastException and
        // the test fails there.
        val reissued = await<Any> { done ->
            DefaultFirstPaymentComponent().onFirstPayment(
                mapOf("receipt" to "{}", "txid" to "GPA.7", "goods_id" to "gem_60", "currency" to "USD", "amount" to "99"),
                object : IFirstPaymentComponent.ICallback {
                    override fun onSuccess(entity: FirstPaymentEntity) = done(entity)
                    override fun onError(t: Throwable) = done(t)
                })
        } as FirstPaymentEntity

        val verified = verify(reissued.orderNo) as PayVerifyEntity

        assertEquals("GPA.7", reissued.txid)
        // toList() makes the comparison by contents whatever collection type txids has, so the
        // server must link the reissued order to txid GPA.7.
        assertEquals(listOf("GPA.7"), verified.txids.toList())
    }
}
