package com.landaren.combo.account.os

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StoreCatalog
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.db.daoImpl.GoogleOrderDaoImpl
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.tracer.db.TraceEventDao
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.PayRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.platform.data.SDKData
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The game's pay and product calls, from MHYCombo.invoke through the pay module to the stand-ins and back. */
@RunWith(RobolectricTestRunner::class)
class PayInvokeTest {

    /**
     * Answers in arrival order: the call's name, paired with the inner answer object (see the
     * callback).
     */
    private val results = mutableListOf<Pair<String, JSONObject>>()
    /**
     * The host activity for the SDK. Started pay screens are looked up on it first.
     */
    private lateinit var game: Activity

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                // An answer to no indexed call (the price tiers' product list) comes as it is.
                val answer = JSONObject(result)
                // Indexed answers carry their payload as a JSON string under `data`, which is
                // parsed here: `{"index":3,"data":"{\"retcode\":0}"}` is stored as
                // `{"retcode":0}`. The price tiers' product list has no `index` and is stored
                // whole.
                results += funcName to if (answer.has("index")) JSONObject(answer.getString("data")) else answer
            }
        })
        // Returns the server's base URL, which ends in a slash; the config below appends paths
        // straight to it.
        val base = StandInServer.start()
        AccountRoutes.install()
        PayRoutes.install()
        ConfigCenter.load(
            """{"env":0,"game_biz":"demo_global","app_key":"demo-key","urls":{"accountApi":"$base","loadConfig":"${base}combo/init/loadConfig",
               "listGoods":"${base}goods/listGoods","priceTierList":"${base}pricetier/list"},"switches":{"enable_google_cancel_callback":true,"list_goods_work_mode":0}}"""
        )
        // Clearing first keeps catalog entries or purchases from an earlier test out of this one.
        StoreCatalog.clear()
        // Prices are in millionths of the currency: the tests below see 990_000 as $0.99 and
        // 1_990_000 as $1.99.
        StoreCatalog.register("gem_60", "60 gems", 990_000, "USD")
        StoreCatalog.register("gem_60_full", "60 gems", 1_990_000, "USD")
        // Init's own answer is awaited and then cleared, so every test starts with an empty
        // `results`.
        MHYCombo.invoke("login_init", null, 1)
        waitFor(1)
        results.clear()
    }

    @After
    fun tearDown() {
        StoreCatalog.clear()
        // Logout and clearing the saved account entity keep the next test's `askToPay` from
        // finding a logged-in user.
        LoginManager.getInstance().logout()
        SdkConfig.getInstance().clearCurrentAccountEntity()
        // The pay steps' trace events wait in the JVM-wide trace store (no upload URL here); once
        // they are all written, they are dropped so later tests start from an empty store.
        var written = -1
        // Counts are read 300 ms apart until two reads agree, taken to mean the background writes
        // have stopped.
        while (TraceEventDao.count() != written) {
            written = TraceEventDao.count()
            Thread.sleep(300)
        }
        // Only as many of the oldest events as were counted are deleted.
        TraceEventDao.deleteOldestEvents(written)
    }

    /**
     * Polls for up to 10 s, idling the main looper between checks so posted callbacks run. It
     * returns on timeout without failing, which leaves the assertions that follow to fail. `count`
     * is used only by the default condition.
     */
    private fun waitFor(count: Int, until: () -> Boolean = { results.size >= count }) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Index 7 is the call index; the answer is looked up by function name.
     */
    private fun call(name: String, params: String?): JSONObject {
        MHYCombo.invoke(name, params, 7)
        waitFor(1)
        // `single` fails the test unless exactly one answer with this name arrived.
        return results.single { it.first == name }.second
    }

    /** Logs a saved account in (once), then asks for gem_60; the game's part: it hosts the pay screen the SDK opens. */
    private fun payOrder(beforePay: () -> Unit = {}): JSONObject {
        askToPay(beforePay)
        // The pay screen may be started from the game activity or from the application context, so
        // both are checked.
        val opened = shadowOf(game).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        Robolectric.buildActivity(SdkActivity::class.java, opened).setup()
        waitFor(1)
        // `askToPay` cleared `results`, so the single answer is the one to `pay_order`.
        return results.single().second
    }

    private fun askToPay(beforePay: () -> Unit = {}) {
        // Only the first pay in a test logs in; a second `payOrder` reuses that login.
        if (LoginManager.getInstance().currentLogin == null) {
            val held = AccountRoutes.addAccount("payer@mail.test", "right").apply { token = "t-pay" }
            // A saved entity with a token the server knows makes `login_login` log in without a
            // screen.
            SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = "t-pay"; type = 2 }
            MHYCombo.invoke("login_login", null, 2)
            waitFor(1)
        }
        // Runs after login and before `results` is cleared, so whatever `beforePay` triggers is
        // dropped from `results`.
        beforePay()
        results.clear()
        MHYCombo.invoke("pay_order", """{"amount":99,"product_id":"gem_60","currency":"USD","name":"60 gems"}""", 3)
    }

    @Test
    fun aPayerOtherThanThePlatformUserIsRefusedBeforeAnyScreen() {
        val platformUser = SDKData.getInstance().userData
        // A platform user other than the logged-in account; the real one is put back in `finally`
        // even if paying throws.
        SDKData.getInstance().userData = SDKData.UserData("someone-else")
        try {
            askToPay()
            waitFor(1)
        } finally {
            SDKData.getInstance().userData = platformUser
        }

        val answer = results.single().second
        assertEquals(-107, answer.getInt("retcode"))
        assertTrue(answer.getString("msg").contains("account id mismatch"))
        // The refusal comes before any pay screen is started from the game.
        assertEquals(null, shadowOf(game).nextStartedActivity)
    }

    @Test
    fun anUnpaidPurchaseAnswersCancel() {
        val answer = payOrder()
        // Without `payNextFlowForTest` the store flow ends unpaid, and the game gets -108.
        assertEquals(-108, answer.getInt("retcode"))
        assertTrue(StoreCatalog.ownedPurchases.isEmpty())
    }

    @Test
    fun aPaidPurchaseIsVerifiedAndConsumed() {
        // Makes the next store purchase flow end as paid.
        StoreCatalog.payNextFlowForTest = true
        val answer = payOrder()

        assertEquals(answer.toString(), 0, answer.getInt("retcode"))
        val orderNo = answer.getJSONObject("data").getString("order_no")
        // `orders` is keyed by order number; the order saved for the paid purchase names `gem_60`.
        assertEquals("gem_60", PayRoutes.orders.getValue(orderNo).get("goods_id").asString)
        // An empty `ownedPurchases` shows the purchase was consumed after it was verified.
        assertTrue(StoreCatalog.ownedPurchases.isEmpty())
    }

    @Test
    fun anOrderCarriesTheGameAndTheRegionAndRoleTheGameReported() {
        StoreCatalog.payNextFlowForTest = true
        val answer = payOrder {
            MHYCombo.invoke("login_set_server_id", "eu01", 4)
            MHYCombo.invoke("login_will_enter_game", """{"roleId":"r-42","roleLevel":"7"}""", 5)
            // `waitFor(0)` ignores the count and waits only for the role call to be answered.
            waitFor(0) { results.any { it.first == "login_will_enter_game" } }
        }

        val order = PayRoutes.orders.getValue(answer.getJSONObject("data").getString("order_no"))
        assertEquals("demo_global", order.get("game").asString)
        assertEquals("eu01", order.get("region").asString)
        // The order's `uid` carries the role id the game reported, not the account id.
        assertEquals("r-42", order.get("uid").asString)
    }

    @Test
    fun aPaidPurchaseLeftUnverifiedIsRepairedOnTheNextPurchase() {
        // the first purchase is paid but the order server is down when it is verified
        StandInServer.route("POST", "order/verify") { StandInServer.json("down", 500) }
        StoreCatalog.payNextFlowForTest = true
        assertEquals(-107, payOrder().getInt("retcode"))
        // The paid but unverified purchase remains owned by the store.
        assertEquals(1, StoreCatalog.ownedPurchases.size)

        // Installing the pay routes again makes verify answer normally.
        PayRoutes.install()
        val again = payOrder()
        // The repair of the earlier purchase runs after the new pay answer, so the test waits for
        // it separately.
        waitFor(0) { StoreCatalog.ownedPurchases.isEmpty() }

        // the store says the item is still owned: this purchase fails, the earlier one is finished silently
        assertEquals(-107, again.getInt("retcode"))
        assertTrue(again.getString("msg").contains("already owned"))
        assertTrue(StoreCatalog.ownedPurchases.isEmpty())
    }

    @Test
    fun paidPurchasesLeftUndeliveredAreRepairedAndForgottenThoughTheyEndOutOfOrder() {
        // three purchases paid and saved with their orders, never delivered; the server knows the first two orders
        val dao = GoogleOrderDaoImpl()
        // Three paid, unacknowledged purchases. Each is kept by the store and saved locally under
        // the order number `saved-<product>`. Only the first two order numbers exist on the
        // server.
        val purchases = listOf("gem_60", "gem_60_full", "gem_300").map { product ->
            if (product != "gem_300") PayRoutes.orders["saved-$product"] = JsonObject()
            Purchase("""{"productId":"$product","purchaseToken":"tok-$product","orderId":"GPA.$product","purchaseState":1,
                "acknowledged":false}""", "sig").also { purchase ->
                StoreCatalog.ownedPurchases += purchase
                // Product type "1" is the key that `getAllOrderByProductType` uses below to read
                // back the remaining local orders.
                dao.replaceOrder(GoogleOrderUtils.input(purchase).apply { orderNo = "saved-$product"; productType = "1" })
            }
        }
        // the first one's verify is answered once the second has been consumed
        StandInServer.pass("first repair ends last") { request, answer ->
            if (request.path!!.contains("order/verify") && StandInServer.bodyJson(request).toString().contains("saved-gem_60\"")) {
                val deadline = System.currentTimeMillis() + 10_000
                // Holds the first verify answer until the second purchase is consumed (at most 10
                // s), so the two repairs finish in reverse order.
                while (purchases[1] in StoreCatalog.ownedPurchases && System.currentTimeMillis() < deadline) Thread.sleep(10)
            }
            answer
        }
        try {
            // The new gem_60 purchase itself fails, with -107.
            assertEquals(-107, payOrder().getInt("retcode"))
            // Done when one purchase is still owned and one local order is left: the unknown
            // `gem_300`.
            waitFor(0) { StoreCatalog.ownedPurchases.size == 1 && dao.getAllOrderByProductType("1").size == 1 }
        } finally {
            // The pass-through is reset in `finally` so no later test's verify is held.
            StandInServer.pass("first repair ends last") { _, answer -> answer }
        }

        // the known two are delivered and forgotten; the unknown one waits for a later repair
        assertEquals(listOf(purchases[2]), StoreCatalog.ownedPurchases.toList())
        assertEquals(listOf("saved-gem_300"), dao.getAllOrderByProductType("1").map { it.orderNo })
    }

    @Test
    fun aStorePurchaseWithoutALocalOrderIsReissuedAndCanBeBoughtAgain() {
        // bought earlier, but the device kept no order for it
        StoreCatalog.ownedPurchases += Purchase("""{"productId":"gem_60","purchaseToken":"lost-token","orderId":"GPA.lost",
            "purchaseState":1,"acknowledged":false}""", "lost-sig")
        // Counts the server's orders, so the repair's new order can be seen below.
        val ordersBefore = PayRoutes.orders.size

        assertEquals(-107, payOrder().getInt("retcode"))
        waitFor(0) { StoreCatalog.ownedPurchases.isEmpty() }

        // besides the new purchase's order, the repair made one anew (first payment) before consuming
        assertTrue(StoreCatalog.ownedPurchases.isEmpty())
        // Two new orders: one for the refused new purchase and one made by the repair for the lost
        // purchase before it was consumed.
        assertEquals(ordersBefore + 2, PayRoutes.orders.size)
        StoreCatalog.payNextFlowForTest = true
        // With the old purchase consumed, gem_60 can be bought again and the pay succeeds.
        assertEquals(0, payOrder().getInt("retcode"))
    }

    @Test
    fun priceTiersComeFromThePriceTierServer() {
        // Tier t2 exists only on the price tier server, at 499 shown as $4.99. t1 is not added
        // here.
        PayRoutes.priceTiers.add(JsonParser.parseString(
            """{"tier_id":"t2","t_price":[{"price":"499","symbol":"$","country":"US","currency":"USD"}]}"""))
        try {
            MHYCombo.invoke("login_get_price_tier",
                """{"currency":"USD","data":[{"product_id":"gem_60","price_tier":"t1"},{"product_id":"gem_tier_only","price_tier":"t2"}]}""", 7)
            waitFor(1)
        } finally {
            // The added tier is removed in `finally`, so the shared route list does not keep it.
            PayRoutes.priceTiers.remove(0)
        }

        val (name, answer) = results.single()
        // The answer comes back under `login_get_product_list`, without an index, so `data` is a
        // top-level array. Compare the nested `data.data` in the next test.
        assertEquals("login_get_product_list", name)
        assertEquals(0, answer.getInt("retcode"))
        val rows = answer.getJSONArray("data")
        assertEquals(1, rows.length())
        // Only the row priced through t2 comes back; gem_60 on t1 is not in the answer.
        assertEquals("gem_tier_only", rows.getJSONObject(0).getString("productIdentifier"))
        assertEquals("$4.99", rows.getJSONObject(0).getString("showPrice"))
    }

    @Test
    fun theProductListCarriesStorePrices() {
        val answer = call("login_get_product_list",
            """{"currency":"USD","data":[{"product_id":"gem_60","price_tier":"t1"},{"product_id":"gem_60_full"}]}""")

        assertEquals(0, answer.getInt("retcode"))
        val rows = answer.getJSONObject("data").getJSONArray("data")
        // Of the two products asked for, only gem_60 comes back, priced from its catalog entry.
        assertEquals(1, rows.length())
        assertEquals("gem_60", rows.getJSONObject(0).getString("productId"))
        assertEquals("$0.99", rows.getJSONObject(0).getString("rawPrice"))
    }

    @Test
    fun prefetchedProductsComeBackWithStorePrices() {
        // `no_such_product` has no catalog entry and does not appear among the returned rows.
        val answer = call("login_set_products", """["gem_60_full","no_such_product"]""")

        assertEquals(0, answer.getInt("retcode"))
        val rows = answer.getJSONObject("data").getJSONArray("data")
        assertEquals(1, rows.length())
        assertEquals("$1.99", rows.getJSONObject(0).getString("rawPrice"))
    }

    @Test
    fun theGoodsListShowsStorePrices() {
        PayRoutes.goods.apply {
            // The goods route list is emptied in place, so the server answers only the two goods
            // added here.
            while (size() > 0) remove(0)
            add(JsonObject().apply {
                addProperty("goods_id", "gem_60"); addProperty("no_discount_goods_id", "gem_60_full")
                addProperty("goods_name", "60 gems"); addProperty("goods_type", "1")
                add("price", JsonObject().apply { addProperty("amount", "1") })
            })
            // A good with an empty price and no catalog entry, which the answer leaves out.
            add(JsonObject().apply { addProperty("goods_id", "unsold"); add("price", JsonObject()) })
        }
        val answer = call("login_get_goods_list", """{"auth_key":"k","currency":"USD"}""")

        assertEquals(answer.toString(), 0, answer.getInt("retcode"))
        val goods = answer.getJSONObject("data").getJSONArray("data")
        assertEquals(1, goods.length())
        val price = goods.getJSONObject(0).getJSONObject("price")
        assertEquals("$0.99", price.getString("amount_display"))
        // The display price comes from the store price of `goods_id`; the original price comes
        // from `no_discount_goods_id`.
        assertEquals("$1.99", price.getString("original_amount_display"))
    }

    @Test
    fun thePromotionalMessageFailsWithCodeZero() {
        val answer = call("login_show_promotional_message", null)
        assertEquals(0, answer.getInt("retcode"))
        // The failure still has retcode 0; only the message tells that the method is unknown.
        assertTrue(answer.getString("msg"), answer.getString("msg").contains("no such method"))
    }
}
