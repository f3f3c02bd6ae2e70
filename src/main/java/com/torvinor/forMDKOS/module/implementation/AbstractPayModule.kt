/*
 * An abstract base routes payment and product-price requests to the shared SDK proxy singleton,
 * and subclasses supply the pay client and the strategy objects the proxy runs. Listings from the
 * goods platform are fetched first, then their display prices are replaced with prices looked up
 * through the product-list strategy, and then the product price cache is refreshed. Control moves
 * through nested asynchronous callbacks, so each result reaches the caller only from inside the
 * innermost callback that produces it. Stage timings and outcomes are reported to the tracker and
 * the Kibana reporter along the way.
 */
package com.torvinor.forMDKOS.module.implementation

import android.os.SystemClock
import android.text.TextUtils
import com.torvinor.forMDKOS.data.PayData
import com.torvinor.forMDKOS.module.abstraction.IPayModule
import com.torvinor.forMDKOS.module.goodsplatform.ListGoodsApi
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.AccountMismatchChecker
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.utils.JSONHelper
import com.dalvivex.sdk.platform.DalvivexSDKProxy as MiHoYoSDKProxy
import com.dalvivex.sdk.platform.callback.GetGoodsListCacheCallback
import com.dalvivex.sdk.platform.callback.GetGoodsListCallback
import com.dalvivex.sdk.platform.callback.GetProductInfosCallback
import com.dalvivex.sdk.platform.callback.InitAllGoodsCallback
import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.callback.ProductPriceCallback
import com.dalvivex.sdk.platform.callback.PromotionalMessageCallback
import com.dalvivex.sdk.platform.common.utils.KibanaDataReportUtils
import com.dalvivex.sdk.platform.entity.GoodsPlatProductEntity
import com.dalvivex.sdk.platform.entity.GoodsPlatProductParam
import com.dalvivex.sdk.platform.entity.InitAllGoodsEntity
import com.dalvivex.sdk.platform.entity.ProductPriceEntity
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.action.IGetProductInfoStrategy
import com.dalvivex.sdk.platform.module.pay.action.IGetProductListStrategy
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import org.json.JSONArray

abstract class AbstractPayModule : IPayModule {

    /**
     * The pay client is built before the account check, so it exists even when the payment is
     * refused. On a mismatch the callback gets -999 with an empty second argument, and the proxy
     * is never called.
     */
    override fun pay(data: PayData, callback: PayCallback) {
        val client = getPayClient(data, callback)
        val activity = ComboApplication.getCurrentActivity()
        if (AccountMismatchChecker.isMismatch(activity)) {
            callback.onFailed(-999, "", "account id mismatch")
        } else {
            MiHoYoSDKProxy.getInstance().pay(client)
        }
    }

    /**
     * Subclasses bind the pay data and callback into the client that the proxy executes.
     */
    abstract fun getPayClient(payData: PayData, payCallback: PayCallback): AbstractPayClient

    /**
     * Data must be a JSON array of strings, such as ["a","b"], which gives two ids; "[]" or null
     * ends in the "not find valid" failure. Any exception, including a malformed-JSON parse error,
     * becomes the generic failure.
     */
    override fun setProducts(data: String?, callback: GetProductInfosCallback) {
        try {
            val productList: List<String>? = getProductListFromFSP(data)
            if (productList.isNullOrEmpty()) {
                callback.onFailed("set products failed | not find valid product list")
                return
            }

            val dataStrategy = getProductInfoStrategy(productList, callback)
            MiHoYoSDKProxy.getInstance().setProducts(dataStrategy)
        } catch (e: Exception) {
            callback.onFailed("set products failed | an error occurred")
        }
    }

    /**
     * Returns an IGetProductInfoStrategy?, and setProducts hands the returned value to the proxy
     * exactly as it comes back.
     */
    abstract fun getProductInfoStrategy(
        productList: List<String>,
        callback: GetProductInfosCallback
    ): IGetProductInfoStrategy?


    override fun updateProductListCache(productList: List<String>) {
        // The merge and the refresh only happen when the configured gameBiz equals "nap_global";
        // for any other value this method returns without doing anything.
        if (TextUtils.equals(ConfigCenter.currentConfig().gameBiz, "nap_global")) {
            ListGoodsApi.initAllGoodsId(object : InitAllGoodsCallback {
                override fun onSuccess(allGoodsList: MutableList<InitAllGoodsEntity>) {
                    val newList = ArrayList<String>()
                    // Each entry adds its goodsId and then its noDiscountGoodsId, each only when
                    // non-empty, so one entry can add zero, one or two ids.
                    for (he in allGoodsList) {
                        if (!TextUtils.isEmpty(he.goodsId)) {
                            he.goodsId?.let { newList.add(it) }
                        }
                        if (!TextUtils.isEmpty(he.noDiscountGoodsId)) {
                            he.noDiscountGoodsId?.let { newList.add(it) }
                        }
                    }
                    // The caller's ids are appended after the platform ids, with no
                    // de-duplication. For example, platform ids [g1, g1nd] plus caller ids [g1, x]
                    // give [g1, g1nd, g1, x].
                    for (s in productList) {
                        if (!TextUtils.isEmpty(s)) {
                            newList.add(s)
                        }
                    }
                    getProductListInner(
                        newList,
                        // prices are only requested here to refresh the product cache
                        object : ProductPriceCallback {
                            override fun onSuccess(ifs: MutableList<ProductPriceEntity>, isCacheHit: Boolean) {
                            }

                            override fun onFailed(desc: String?) {
                            }
                        }
                    )
                }

                // A failure is only reported. Nothing is retried and no cache refresh happens on
                // this call.
                override fun onFailed(code: Int, desc: String) {
                    KibanaDataReportUtils.handleMessage(
                        KibanaDataReportUtils.create(),
                        "getListgoods initProductList:loadAllGoodsCDN:failed"
                    )
                }
            })
        }
    }

    /**
     * Null or empty input is logged and yields null. Otherwise Gson parses the string, and
     * setProducts catches any parse exception.
     */
    private fun getProductListFromFSP(data: String?): List<String>? {
        if (data.isNullOrEmpty()) {
            ComboLog.e("param data is null")
            return null
        }
        return GsonUtils.toList(data, String::class.java)
    }

    /**
     * Only objects that have both a non-empty product_id and a non-empty price_tier contribute
     * their id, and non-object elements are skipped. For example,
     * [{"product_id":"p1","price_tier":"t1"},{"product_id":"p2"}] yields ["p1"].
     */
    private fun getProductListFromFGPL(data: String?): List<String>? {
        val productList: MutableList<String> = mutableListOf()

        if (data.isNullOrEmpty()) {
            ComboLog.e("getProductList param data is null")
            return null
        }
        // The JSONArray constructor throws when the data is not a JSON array, and getProductList
        // turns that into its "not the array" failure.
        val dataArray = JSONArray(data)
        val size = dataArray.length()
        for (i in 0 until size) {
            val item = dataArray.optJSONObject(i)
            if (null != item) {
                val id: String = item.optString("product_id")
                val tier: String = item.optString("price_tier")
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(tier)) {
                    productList.add(id)
                }
            }
        }
        return productList
    }

    override fun getProductListFromGoodsPlat(data: String?, callback: GetGoodsListCallback) {
        // The start time is taken from the monotonic elapsedRealtime clock, so the durations below
        // are immune to wall-clock changes.
        val requestStartTime = SystemClock.elapsedRealtime()

        val dataMap = KibanaDataReportUtils.create()
        KibanaDataReportUtils.addData(dataMap, "data" to (data ?: "null"))
        KibanaDataReportUtils.handleMessage(dataMap, "getListgoods start invoke")

        // When the parse yields null, including for null input mapped to "", a default
        // GoodsPlatProductParam is requested instead.
        val requestData =
            JSONHelper.fromJSON(data ?: "", GoodsPlatProductParam::class.java) ?: GoodsPlatProductParam()

        KibanaDataReportUtils.handleMessage(dataMap, "getListgoods start request data from server")
        ListGoodsApi.fetchGoodsList(requestData, dataMap, object : GetGoodsListCallback {
            override fun onSuccess(successType: Int, goodsList: MutableList<GoodsPlatProductEntity>) {
                // serverTime splits the total into two parts. With start 1000, serverTime 1300 and
                // end 1450, the tracked values are server 300, thirdparty 150 and total 450.
                val serverTime = SystemClock.elapsedRealtime()

                replaceShowPrice(successType, goodsList, dataMap, object : GetGoodsListCacheCallback {
                    override fun onSuccess(
                        successType: Int,
                        isCacheHit: Boolean,
                        goodsListReplacedPrice: MutableList<GoodsPlatProductEntity>
                    ) {
                        val endTime = SystemClock.elapsedRealtime()

                        // The caller is notified before tracking, so tracking delays never hold up
                        // the result.
                        callback.onSuccess(successType, goodsListReplacedPrice)
                        MDKOSTracker.trackGoodsPlat(
                            4,
                            hashMapOf(
                                "result" to "1",
                                "is_cache_hit" to (if (!isCacheHit) "0" else "1"),
                                "server_duration" to "${serverTime - requestStartTime}",
                                "thirdparty_duration" to "${endTime - serverTime}",
                                "total_duration" to "${endTime - requestStartTime}"
                            )
                        )
                    }

                    // A failed price replacement still reports success, with result "1" and
                    // is_cache_hit "0", and hands back the server list unchanged except for any
                    // mutations already made.
                    override fun onFailed(code: Int, desc: String) {
                        val endTime = SystemClock.elapsedRealtime()

                        callback.onSuccess(successType, goodsList)
                        MDKOSTracker.trackGoodsPlat(
                            4,
                            hashMapOf(
                                "result" to "1",
                                "is_cache_hit" to "0",
                                "server_duration" to "${serverTime - requestStartTime}",
                                "thirdparty_duration" to "${endTime - serverTime}",
                                "total_duration" to "${endTime - requestStartTime}"
                            )
                        )
                    }
                })
            }

            // When the server fetch fails, server_duration equals total_duration and
            // thirdparty_duration is "0", because no price lookup ran.
            override fun onFailed(code: Int, desc: String) {
                val endTime = SystemClock.elapsedRealtime()

                KibanaDataReportUtils.handleMessage(dataMap, "getListgoods get data from server failed. $desc")
                callback.onFailed(code, desc)
                MDKOSTracker.trackGoodsPlat(
                    4,
                    hashMapOf(
                        "result" to "2",
                        "is_cache_hit" to "0",
                        "server_duration" to "${endTime - requestStartTime}",
                        "thirdparty_duration" to "0",
                        "total_duration" to "${endTime - requestStartTime}"
                    )
                )
            }

        })

    }

    /**
     * Collects every non-empty goodsId and noDiscountGoodsId, prices them through
     * getProductListInner, and rewrites the matching entries' price fields in place.
     */
    fun replaceShowPrice(
        successType: Int,
        goodsList: MutableList<GoodsPlatProductEntity>,
        dataMap: Map<String, Any?>?,
        callback: GetGoodsListCacheCallback
    ) {
        val productList = ArrayList<String>()
        for (he in goodsList) {
            if (!TextUtils.isEmpty(he.goodsId)) {
                he.goodsId?.let { it1 -> productList.add(it1) }
            }
            if (!TextUtils.isEmpty(he.noDiscountGoodsId)) {
                he.noDiscountGoodsId?.let { it1 -> productList.add(it1) }
            }
        }

        getProductListInner(productList, object : ProductPriceCallback {
            override fun onSuccess(ifs: MutableList<ProductPriceEntity>, isCacheHit: Boolean) {
                val newGoodsList = ArrayList<GoodsPlatProductEntity>()
                val unReasonableDiscountMap = linkedMapOf<String, String>()
                // Each goods entry takes one of three paths. If its discounted id is priced, the
                // discounted price is used and the undiscounted display price becomes the
                // original. If only the undiscounted id is priced, that id is promoted to goodsId.
                // If neither is priced, the entry is left out of newGoodsList.
                goodsList.forEach { goods ->
                    val targetProduct = ifs.find { it.productId == goods.goodsId }
                    val noDiscountTargetProduct = ifs.find { it.productId == goods.noDiscountGoodsId }
                    if (targetProduct != null) {
                        ComboLog.d("getListgoods replaceShowPrice success ${targetProduct.productId} price to: ${targetProduct.rawPrice}")
                        goods.price?.apply {
                            amountDisplay = targetProduct.rawPrice
                            amount = targetProduct.price
                            amountDecimal = null
                            currency = targetProduct.currencyCode
                            currencySymbol = targetProduct.currencySymbol
                            tier = null
                            originalAmountDisplay = noDiscountTargetProduct?.rawPrice
                        }
                        // noDiscountGoodsId is cleared when no price came back for it, so only a
                        // priced undiscounted id survives.
                        goods.noDiscountGoodsId = noDiscountTargetProduct?.productId
                        // The discount check only runs when both prices share the same currency
                        // symbol and code, so prices in different currencies are never compared.
                        if (noDiscountTargetProduct != null
                            && TextUtils.equals(
                                targetProduct.currencySymbol,
                                noDiscountTargetProduct.currencySymbol
                            )
                            && TextUtils.equals(
                                targetProduct.currencyCode,
                                noDiscountTargetProduct.currencyCode
                            )
                        ) {
                            try {
                                // For example, a discounted price of 120 against an undiscounted
                                // 100 flags the goodsId with its name, or "" when the name is
                                // null. If the conversion throws, the error is logged and the item
                                // is not flagged.
                                if (targetProduct.price.toLong() > noDiscountTargetProduct.price.toLong()) {
                                    goods.goodsId?.also { id ->
                                        unReasonableDiscountMap[id] = goods.goodsName ?: ""
                                    }
                                }
                            } catch (e: Throwable) {
                                ComboLog.e("getListgoods number parse error")
                            }
                        }
                        newGoodsList.add(goods)
                    } else if (noDiscountTargetProduct != null) {
                        ComboLog.d("getListgoods replaceShowPrice by noDiscount success ${noDiscountTargetProduct.productId} price to: ${noDiscountTargetProduct.rawPrice}")
                        goods.price?.apply {
                            amountDisplay = noDiscountTargetProduct.rawPrice
                            amount = noDiscountTargetProduct.price
                            amountDecimal = null
                            currency = noDiscountTargetProduct.currencyCode
                            currencySymbol = noDiscountTargetProduct.currencySymbol
                            tier = null
                            originalAmountDisplay = null
                        }
                        // The undiscounted product takes the goodsId slot, and noDiscountGoodsId
                        // is cleared, so callers see an ordinary undiscounted item.
                        goods.goodsId = noDiscountTargetProduct.productId
                        goods.noDiscountGoodsId = null
                        newGoodsList.add(goods)
                    }
                }

                // All flagged pairs go out in one report, in goods order because the map is
                // linked. A repeated id keeps the last name written.
                if (unReasonableDiscountMap.isNotEmpty()) {
                    val reportMap = KibanaDataReportUtils.create()
                    for (entry in unReasonableDiscountMap.entries) {
                        KibanaDataReportUtils.addData(reportMap, entry.key to entry.value)
                    }
                    KibanaDataReportUtils.handleMessage(reportMap, "UnreasonableDiscountPrice")
                }

                // The caller gets its result first. The collected ids then go to
                // updateProductListCache, which triggers a second lookup only for "nap_global".
                callback.onSuccess(successType, isCacheHit, newGoodsList)

                updateProductListCache(productList)
            }

            override fun onFailed(desc: String?) {
                ComboLog.d("getListgoods getProductListInner failed. $desc")
                // A null dataMap is reported as an empty map, and the failure code passed on is
                // always -1.
                KibanaDataReportUtils.handleMessage(dataMap ?: emptyMap(), "getListgoods replaceShowPrice failed: $desc")
                callback.onFailed(-1, desc ?: "")
            }

        })
    }

    override fun getProductList(currency: String?, data: String?, callback: ProductPriceCallback) {
        try {
            // The try block also wraps getProductListInner, so exceptions thrown there surface
            // with the same "not the array" message.
            val productList: List<String>? = getProductListFromFGPL(data)
            if (productList.isNullOrEmpty()) {
                callback.onFailed("getProductList failed | not find valid product list")
                return
            }
            getProductListInner(productList, callback)
        } catch (e: Exception) {
            callback.onFailed("getProductList failed | param data is not the array")
        }
    }

    /**
     * setProducts does not go through here, but the getProductList, replaceShowPrice and
     * cache-refresh paths all do. Overriding it changes how prices are fetched for every one of
     * them.
     */
    open fun getProductListInner(productList: List<String>, callback: ProductPriceCallback) {
        val data = getProductListStrategy(productList, callback)
        MiHoYoSDKProxy.getInstance().getProductList(data)
    }

    /**
     * The returned strategy carries both the ids and the callback, so the proxy delivers prices
     * straight to whichever callback was passed in.
     */
    abstract fun getProductListStrategy(
        list: List<String>,
        callback: ProductPriceCallback
    ): IGetProductListStrategy

    override fun showPromotionalMessage(callback: PromotionalMessageCallback) {
        // This always reports an error through onError and never succeeds.
        callback.onError("no such method <login_show_promotional_message>")
    }
}
