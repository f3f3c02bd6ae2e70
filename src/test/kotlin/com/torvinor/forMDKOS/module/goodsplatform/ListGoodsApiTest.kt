/*
 * Checks ListGoodsApi.fetchGoodsList against goods routes on the local StandInServer. setUp loads
 * three goods and publishes a CDN copy for demo_global, eu, USD and en. Each test then loads a
 * config whose list_goods_work_mode switch picks the mode. FALLBACK_MODE answers SUCCESS_CDN from
 * the CDN copy, filtered by goods type and with goods above the role level marked. SIMPLE_MODE
 * answers SUCCESS_NORMAL from the goods server with the asked ids. load polls while idling the
 * main looper until either callback has answered.
 */
package com.torvinor.forMDKOS.module.goodsplatform

import android.app.Activity
import android.os.Looper
import com.dalvivex.sdk.platform.callback.GetGoodsListCallback
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.GoodsPlatProductEntity
import com.dalvivex.sdk.platform.entity.GoodsPlatProductParam
import com.google.gson.JsonObject
import com.landaren.combo.config.ConfigCenter
import com.landaren.stub.server.PayRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.module.platform.data.SDKData
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The goods catalogue from the goods server or its CDN copy (stand-in), filtered for the game. */
@RunWith(RobolectricTestRunner::class)
class ListGoodsApiTest {
    private lateinit var base: String

    @Before
    fun setUp() {
        // Registers a created activity as the game activity before any SDK call is made.
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).create().get())
        base = StandInServer.start()
        PayRoutes.install()
        PayRoutes.goods.apply {
            // Removes the entries one by one, so the three goods below are the whole catalogue
            // even when routes from an earlier test remain.
            while (size() > 0) remove(0)
            add(goods("g1", "1", 0))
            add(goods("g2", "1", 30))
            add(goods("g3", "2", 0))
        }
        // The same region and language are passed to publishCdn below, and the tests ask for USD,
        // the currency published there.
        SdkConfig.getInstance().gameConfig.apply { region = "eu"; lang = "en" }
        SDKData.getInstance().gameData.roleLevel = "10"
        PayRoutes.publishCdn("demo_global", "eu", "USD", "en")
    }

    /**
     * level_min is compared with role level 10: g2 needs 30, which is above it, while g1 and g3
     * need 0.
     */
    private fun goods(id: String, type: String, levelMin: Int) = JsonObject().apply {
        addProperty("goods_id", id)
        addProperty("goods_type", type)
        addProperty("goods_name", "goods $id")
        addProperty("level_min", levelMin)
    }

    /**
     * Loads a config with both goods URLs under base and the mode switch, then fetches. Success
     * stores the type and a copy of the list; failure stores the error code with an empty list.
     */
    private fun load(mode: Int, params: GoodsPlatProductParam): Pair<Int, List<GoodsPlatProductEntity>> {
        ConfigCenter.load(
            """{"env":0,"game_biz":"demo_global","urls":{"listGoods":"${base}goods/listGoods","listGoodsCDN":"${base}goods-cdn"},
               "switches":{"list_goods_work_mode":$mode}}"""
        )
        var answer: Pair<Int, List<GoodsPlatProductEntity>>? = null
        ListGoodsApi.fetchGoodsList(params, mutableMapOf(), object : GetGoodsListCallback {
            override fun onSuccess(successType: Int, goodsList: MutableList<GoodsPlatProductEntity>) {
                answer = successType to goodsList.toList()
            }

            override fun onFailed(code: Int, desc: String?) {
                answer = code to emptyList()
            }
        })
        // Polls for up to ten seconds, idling the main looper each round so posted callbacks run.
        // If nothing answers, answer is still null and the !! below throws.
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return answer!!
    }

    @Test
    fun theCdnCopyIsFilteredByTypeAndMarksGoodsAboveTheRoleLevel() {
        val (type, list) = load(ListGoodsApi.FALLBACK_MODE, GoodsPlatProductParam(currency = "USD", goodsTypeList = listOf("1")))

        assertEquals(GetGoodsListCallback.SUCCESS_CDN, type)
        // The type filter "1" drops g3. g2 is kept but marked with purchaseEligible false and code
        // 1, while g1 carries no mark (null).
        assertEquals(listOf("g1", "g2"), list.map { it.goodsId })
        assertEquals(listOf(null, false), list.map { it.purchaseEligible })
        assertEquals(1, list[1].purchaseIneligibleCode)
    }

    @Test
    fun theServerAnswersTheAskedGoods() {
        // This time authKey and goodsIdList are given, and only g3 comes back even though its type
        // is 2.
        val (type, list) = load(
            ListGoodsApi.SIMPLE_MODE,
            GoodsPlatProductParam(currency = "USD", authKey = "k", goodsIdList = listOf("g3"))
        )

        assertEquals(GetGoodsListCallback.SUCCESS_NORMAL, type)
        assertEquals(listOf("g3"), list.map { it.goodsId })
    }
}
