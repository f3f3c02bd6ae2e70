/*
 * Handles the price-tier response for a product-list request. Each product in `paramData` is
 * matched to a tier by "price_tier", display maps are built, and the result is reported through
 * CallbackManager under "login_get_product_list". A null entity, a failure, or no matched product
 * reports -118 and traces pay (0, 3). A non-empty result reports 0 with the list and traces (0,
 * 2). The shared currency reference carries the last non-empty tier currency across products, and
 * the caller that passed it in can read it afterwards.
 */
package com.torvinor.module.platform

import android.text.TextUtils
import com.torvinor.module.platform.trace.MDKTracker
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class ProductListCallback(
    private val paramData: JSONArray,
    private val currency: Ref.ObjectRef<String>
) : ComboResponseCallback<PlatformApiServer.PriceTierListEntity?>() {

    /**
     * When `m__m` reports a redirect for index 0 (`onSuccess`) or 1 (`onFailure`), the call is
     * forwarded and the local handling is skipped.
     */
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun onSuccess(entity: PlatformApiServer.PriceTierListEntity?) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, entity)
            return
        }

        val apiResultCallback = CallbackManager.getInstance()
        if (entity == null) {
            apiResultCallback.callOtherResult(
                "login_get_product_list",
                -118,
                "getProductList failed | api error"
            )
            MDKTracker.tracePay(0, 3)
            return
        }

        val ret = ArrayList<HashMap<String, String?>>()
        for (i in 0 until paramData.length()) {
            // An entry is skipped and produces no row if it is not an object, or if it lacks
            // "product_id" or "price_tier".
            val product = paramData.optJSONObject(i) ?: continue
            val productIdentifier = product.optString("product_id")
            val priceTier = product.optString("price_tier")
            if (TextUtils.isEmpty(productIdentifier) || TextUtils.isEmpty(priceTier)) {
                continue
            }
            for (k in 0 until entity.tiers.size) {
                val tier = entity.tiers[k] ?: continue
                val tierId = tier.tierId
                // Only a tier's first price entry is used. Tiers with no id or no price entries
                // are ignored.
                val taxInfoList = tier.gettPrice() ?: continue
                if (TextUtils.isEmpty(tierId) || taxInfoList.isEmpty()) {
                    continue
                }
                val taxInfo = taxInfoList[0] ?: continue
                val price = taxInfo.price
                val symbol = taxInfo.symbol
                var amountDisplay = taxInfo.amountDisplay
                // The first tier whose id equals the product's "price_tier" and has a non-empty
                // price wins. The break ends the search, so each product gives at most one row.
                if (!TextUtils.isEmpty(price) && TextUtils.equals(tierId, priceTier)) {
                    val hashMap = HashMap<String, String?>()
                    hashMap["priceTier"] = priceTier
                    hashMap["productIdentifier"] = productIdentifier
                    hashMap["price"] = price
                    // Without a server display string, price is read as minor units: symbol "$"
                    // and price "499" give "$4.99". A non-numeric price throws
                    // NumberFormatException here.
                    if (amountDisplay.isNullOrEmpty()) {
                        amountDisplay =
                            symbol + StringUtils.safeFormat("%.2f", (price.toDouble() / 100))
                    }
                    hashMap["showPrice"] = amountDisplay
                    hashMap["currencySymbol"] = symbol
                    hashMap["countryCode"] = taxInfo.country
                    val temp = taxInfo.currency
                    // An empty tier currency keeps the caller's initial value or one set by an
                    // earlier product, so currencyCode may come from a different tier.
                    if (!TextUtils.isEmpty(temp)) {
                        currency.element = temp
                    }
                    hashMap["currencyCode"] = currency.element
                    ret.add(hashMap)
                    break
                }
            }
        }

        if (ret.isEmpty()) {
            apiResultCallback.callOtherResult(
                "login_get_product_list",
                -118,
                "getProductList failed | not find available price_tier"
            )
            MDKTracker.tracePay(0, 3)
        } else {
            apiResultCallback.callOtherResult(
                "login_get_product_list",
                0,
                "getProductList succeed",
                ret
            )
            MDKTracker.tracePay(0, 2)
        }
    }

    override fun onFailure(retCode: Int, throwable: Throwable) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, retCode, throwable)
            return
        }

        CallbackManager.getInstance().callOtherResult(
            "login_get_product_list",
            -118,
            "getProductList failed | api error"
        )
        MDKTracker.tracePay(0, 3)
    }

}
