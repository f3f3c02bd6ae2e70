/*
 * Robolectric tests that price products through GoogleGetProductListStrategy from StoreCatalog and
 * through PayModule.getProductList. Each success is recorded in prices with its cache-hit flag,
 * and each failure description in failures, in arrival order. setUp clears both StoreCatalog and
 * ChannelProductCacheManager.cacheMap, so the first run in a test always misses the cache, then
 * registers gem_60. run waits for exactly one new callback. Unknown ids are dropped from a mixed
 * request, and a request with no known id fails. A repeated request is answered from the cache.
 */
package com.dalvivex.sdk.platform.module.pay

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.StoreCatalog
import com.dalvivex.sdk.platform.callback.ProductPriceCallback
import com.dalvivex.sdk.platform.entity.ProductPriceEntity
import com.dalvivex.sdk.platform.module.goodsplat.cache.ChannelProductCacheManager
import com.dalvivex.sdk.platform.module.pay.action.GoogleGetProductListStrategy
import com.torvinor.forMDKOS.module.implementation.PayModule
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Store prices: unknown products are left out (none known is a failure); known ones are cached. */
@RunWith(RobolectricTestRunner::class)
class StorePriceStrategyTest {
    private val prices = mutableListOf<Pair<List<ProductPriceEntity>, Boolean>>()
    private val failures = mutableListOf<String?>()
    private val callback = object : ProductPriceCallback {
        override fun onSuccess(products: MutableList<ProductPriceEntity>, isCacheHit: Boolean) {
            prices += products.toList() to isCacheHit
        }

        override fun onFailed(desc: String?) {
            failures += desc
        }
    }

    @Before
    fun setUp() {
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).create().get())
        StoreCatalog.clear()
        // cacheMap outlives a single test, so without this a later test's first run could report a
        // cache hit.
        ChannelProductCacheManager.cacheMap.clear()
        StoreCatalog.register("gem_60", "60 gems", 990_000, "USD")
    }

    private fun run(vararg ids: String) {
        // Counting callbacks before the call lets the loop wait for the one this call adds; after
        // 5 s it gives up and leaves both lists unchanged.
        val before = prices.size + failures.size
        GoogleGetProductListStrategy(ids.toList(), callback).execute()
        val deadline = System.currentTimeMillis() + 5_000
        while (prices.size + failures.size == before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun anUnknownProductFails() {
        run("no_such_product")
        assertEquals(1, failures.size)
        assertTrue(prices.isEmpty())
    }

    @Test
    fun aKnownProductIsPricedThenServedFromTheCache() {
        // no_such_product is dropped here instead of failing the request, because gem_60 is known.
        run("gem_60", "no_such_product")
        // The same id a second time is served from the cache, so prices[1] carries isCacheHit =
        // true.
        run("gem_60")

        val (first, firstHit) = prices[0]
        assertEquals(listOf("gem_60"), first.map { it.productId })
        // The price is the registered value 990_000 rendered as text.
        assertEquals("990000", first[0].price)
        assertEquals("USD", first[0].currencyCode)
        assertEquals(false, firstHit)
        assertEquals(true, prices[1].second)
    }

    @Test
    fun thePayModuleRefusesProductInputItCannotRead() {
        // No waiting follows these calls, so both refusals must reach onFailed before
        // getProductList returns.
        PayModule().getProductList("USD", "not an array", callback)
        // A JSON array whose entry only has product_id is still refused, with a different message
        // than non-array input.
        PayModule().getProductList("USD", """[{"product_id":"gem_60"}]""", callback)

        assertEquals(
            listOf("getProductList failed | param data is not the array", "getProductList failed | not find valid product list"),
            failures
        )
    }
}
