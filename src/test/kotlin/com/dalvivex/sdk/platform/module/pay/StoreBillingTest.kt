/*
 * Robolectric tests that drive the shared GoogleIABAgent.INSTANCE against StoreCatalog, with
 * gem_60 registered before each test and the catalog cleared after it. A purchase launch never
 * delivers purchases here; it ends in an OSException with code 1 and a "user canceled" message
 * when nothing is owned, or code 7 when StoreCatalog already holds an owned purchase.
 * GoogleBillingAck is checked to consume an owned purchase and report true. When the risk flow
 * carries a recorded risk, it still consumes but then fails with that exact exception. Every
 * helper waits through waitFor, which pumps the main looper for at most 5 s.
 */
package com.dalvivex.sdk.platform.module.pay

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StoreCatalog
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base.AbstractRiskFlow
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.impl.GoogleBillingAck
import com.landaRen.support.http.APIException
import com.torvinor.openapi.ComboApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.subscriptions.CompositeSubscription

/** The purchase and consume steps against the store stand-in, which never sells anything itself. */
@RunWith(RobolectricTestRunner::class)
class StoreBillingTest {
    /**
     * Set in setUp; serves both as the game activity and as the host passed to launchGoogleIAB.
     */
    private lateinit var activity: Activity
    private val agent = GoogleIABAgent.INSTANCE

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).create().get()
        ComboApplication.setGameActivity(activity)
        // Clearing before registering keeps products and owned purchases left by an earlier test
        // from affecting this one.
        StoreCatalog.clear()
        StoreCatalog.register("gem_60", "60 gems", 990_000, "USD")
    }

    @After
    fun tearDown() = StoreCatalog.clear()

    /**
     * Returns silently when the 5 s limit passes; callers then fail on their own assertions or on
     * !!.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun details(): ProductDetailCompat {
        var found: ProductDetailCompat? = null
        val query = GoogleQueryProductDetail("gem_60", "1")
        // The subscription is made before the query starts and keeps only the gem_60 entry from
        // the emitted map.
        query.skuWithSkuDetails.subscribe { found = it["gem_60"] }
        agent.queryProductDetails(query)
        waitFor { found != null }
        // Throws if no details arrived within 5 s.
        return found!!
    }

    private fun launch(): Throwable? {
        val compat = details()
        var error: Throwable? = null
        var bought: List<Purchase>? = null
        // Purchases go to bought and failures to error; the subject is subscribed before the
        // launch begins.
        agent.launchBillingFlow.createSubject().subscribe({ bought = it }, { error = it })
        agent.launchGoogleIAB(activity, compat)
        waitFor { error != null || bought != null }
        // The store never sells, so a purchase list arriving here fails the test; only the error
        // is returned.
        assertNull(bought)
        return error
    }

    /**
     * Adds an unacknowledged purchase with the given token to ownedPurchases and returns a
     * GoogleOrder with the same productId, productType "1" and token, so the ack step targets that
     * purchase.
     */
    private fun own(token: String): GoogleOrder {
        StoreCatalog.ownedPurchases.add(
            Purchase("""{"productId":"gem_60","purchaseToken":"$token","orderId":"GPA.1","purchaseState":1,"acknowledged":false}""", "sig")
        )
        return GoogleOrder().apply { productId = "gem_60"; productType = "1"; purchaseToken = token }
    }

    /**
     * Builds GoogleBillingAck with a fresh report client, Scene.Pay and a new
     * CompositeSubscription; both halves of the pair stay null if nothing answers within 5 s.
     */
    private fun ack(order: GoogleOrder, flow: AbstractRiskFlow): Pair<Boolean?, Throwable?> {
        var result: Boolean? = null
        var error: Throwable? = null
        GoogleBillingAck(BusinessDataReportClient(), Scene.Pay, CompositeSubscription(), flow)
            .execute(agent, order).subscribe({ result = it }, { error = it })
        waitFor { result != null || error != null }
        return result to error
    }

    /**
     * A flow with no recorded risk unless updateRisk is called on it.
     */
    private fun flow() = object : AbstractRiskFlow() {
        override fun destroy() {}
    }

    @Test
    fun aPurchaseEndsCancelledAndUnpaid() {
        // launch() returns null if no error arrives, and the cast then fails the test.
        val error = launch() as OSException
        assertEquals(1, error.code)
        assertEquals("Launching billing failed | user canceled", error.message)
        assertTrue(StoreCatalog.ownedPurchases.isEmpty())
    }

    @Test
    fun anOwnedItemAnswersAlreadyOwnedAndIsConsumedOnAck() {
        val order = own("tok-1")
        // An owned item makes the launch fail with code 7 rather than 1, and it still delivers no
        // purchases.
        assertEquals(7, (launch() as OSException).code)

        val (result, error) = ack(order, flow())

        assertEquals(true, result)
        assertNull(error)
        // The emptied list shows the ack consumed the owned purchase.
        assertTrue(StoreCatalog.ownedPurchases.isEmpty())
    }

    @Test
    fun aRecordedRiskFailsTheAckAfterTheStoreConsumed() {
        val risk = APIException(APIException.PAY_RISK_SPECIFIC, "risky")
        // The risk is recorded before the ack starts, so the ack sees it after consuming.
        val flow = flow().apply { updateRisk(risk) }

        val (result, error) = ack(own("tok-2"), flow)

        assertNull(result)
        // assertSame requires the recorded instance itself, not a wrapper around it.
        assertSame(risk, error)
        assertTrue(StoreCatalog.ownedPurchases.isEmpty())
    }
}
