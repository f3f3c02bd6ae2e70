/*
 * Checks how ProductListCallback turns a price-tier answer into the product list it sends through
 * SDKConfig's callback. Each test builds it over p1 on tier t1 and p2 on tier t9 and reads the
 * JSON results collected. The tier answer here has only t1, so only p1 can be listed.
 */
package com.torvinor.module.platform

import com.google.gson.Gson
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductListCallbackTest {

    private val results = mutableListOf<JSONObject>()

    private fun callback(currency: String): ProductListCallback {
        // Replaces SDKConfig's callback on each call, so every JSON result lands in this test
        // instance's list.
        SDKConfig.instance.callback = ComboCallback { _, result -> results += JSONObject(result) }
        val products = JSONArray("""[{"product_id":"p1","price_tier":"t1"},{"product_id":"p2","price_tier":"t9"}]""")
        return ProductListCallback(products, Ref.ObjectRef<String>().apply { element = currency })
    }

    @Test
    fun matchedTierIsListedWithItsPriceInHundredths() {
        val entity = Gson().fromJson(
            """{"tiers":[{"tier_id":"t1","t_price":[{"price":"199","symbol":"$","country":"US","currency":""}]}]}""",
            PlatformApiServer.PriceTierListEntity::class.java
        )
        callback("USD").onSuccess(entity)

        val result = results.single()
        assertEquals(0, result.getInt("retcode"))
        val item = result.getJSONArray("data").getJSONObject(0)
        assertEquals(1, result.getJSONArray("data").length())
        assertEquals("p1", item.getString("productIdentifier"))
        // The tier's price "199" is in hundredths: 199 / 100 with the symbol "$" gives "$1.99".
        assertEquals("$1.99", item.getString("showPrice"))
        // The code comes from the currency passed to the callback, not from the tier's empty
        // currency field.
        assertEquals("USD", item.getString("currencyCode"))
    }

    @Test
    fun noMatchingTierIsAFailure() {
        callback("USD").onSuccess(PlatformApiServer.PriceTierListEntity())
        // An empty tier list matches neither product.
        assertEquals(-118, results.single().getInt("retcode"))
    }
}
