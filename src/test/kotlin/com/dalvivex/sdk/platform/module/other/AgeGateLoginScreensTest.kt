/*
 * Exercises the legacy login's age gate through SdkActivity and a local test server. The tests
 * cover a saved account stopped for the birth month, the same login while the age gate is
 * unavailable, backing out of the prompt on the SDK's own account list, the age-verify page, a
 * blocked ticket and the birth-month range check. The game callback records each answer's name and
 * retcode. Setup installs the account and age-gate routes and points the account API at the
 * server, and teardown resets the route flags and the current account. Helpers pump the main
 * looper and wait for the next started activity.
 */
package com.dalvivex.sdk.platform.module.other

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.coordinator.SdkActivityUIEvent
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.other.view.AgeInputLayout
import com.dalvivex.sdk.platform.pluginui.selectaccount.SelectAccountComboUIEvent
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaren.combo.MHYCombo
import com.landaren.combo.account.os.LOGIN_CALLBACK_CANCEL
import com.landaren.combo.account.os.followScreens
import com.landaren.combo.account.os.noSdkScreenOpen
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.sdk.platformmdkos.R
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.AgeGateRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The legacy login age gate: the saved-account login, the age-verify page, the birth-month entry, the blocked account. */
@RunWith(RobolectricTestRunner::class)
class AgeGateLoginScreensTest {
    private lateinit var game: Activity
    /** The game's answers: the call's name and its retcode. */
    private val answers = mutableListOf<Pair<String, Int>>()

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                // Only JSON results count: the data field must itself hold a JSON string, and a
                // missing retcode reads as 0.
                if (result.startsWith("{")) JSONObject(result).optString("data").ifEmpty { null }
                    ?.let { answers += funcName to JSONObject(it).optInt("retcode") }
            }
        })
        val base = StandInServer.start()
        AccountRoutes.install()
        AgeGateRoutes.install()
        ConfigCenter.load("""{"env":0,"urls":{"accountApi":"$base","loadConfig":"${base}combo/init/loadConfig",
            "accountPlatMobileEmailRegister":"${base}web/mobileEmailRegister?"}}""")
    }

    @After
    fun tearDown() {
        AgeGateRoutes.signInPayload = null
        AgeGateRoutes.signInsUnavailable = false
        SdkConfig.getInstance().clearCurrentAccountEntity()
    }

    @Test
    fun aSavedAccountThatNeedsTheAgeGateAsksTheBirthMonthAndAnAdultLogsIn() {
        // A unique name and token per run keep accounts on the shared server and in the local
        // store apart.
        val held = AccountRoutes.addAccount("grown${System.nanoTime()}@mail.test", "pw").apply { token = "t-${System.nanoTime()}" }
        // Saved locally as type 2 with the current login time, so the saved-account list can offer
        // it.
        AccountEntityDaoImpl().saveOrUpdate(AccountEntity().apply {
            uid = held.uid; token = held.token; type = 2; loginAccount = held.name; loginTime = System.currentTimeMillis()
        })
        val payload = "list-${System.nanoTime()}"
        // From here on, the age-gate routes stop logins with this payload.
        AgeGateRoutes.signInPayload = payload
        enterTheGameFromTheSavedAccountList()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Here the prompt is a platform AlertDialog, and its positive button leads on to the
        // birth-month entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val asked = waitForStart()
        assertEquals(MDKOSRouter.AGE_INPUT, asked.getStringExtra(SdkActivity.EXTRA_MODEL))
        assertEquals(payload, asked.getStringExtra("age_gate_payload"))
        val entry = Robolectric.buildActivity(SdkActivity::class.java, asked).setup().get()
        val form = entry.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as AgeInputLayout
        // Thirty years back with month 5 gives an adult birth date inside the accepted range.
        form.birthYear = Calendar.getInstance().get(Calendar.YEAR) - 30
        form.birthMonth = 5
        entry.findViewById<View>(R.id.button_oversea_age_gate_confirm).performClick()
        idle()
        // A second dialog must be confirmed before the login finishes.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_oversea_two_bt_confirm).performClick()
        waitUntil { SdkConfig.getInstance().currentAccountEntity?.uid == held.uid }

        assertEquals(held.uid, SdkConfig.getInstance().currentAccountEntity?.uid)
        // The ticket named in the intent ends at status 2.
        assertEquals(2, AgeGateRoutes.tickets.getValue(asked.getStringExtra("age_gate_ticket")!!).status)
    }

    @Test
    fun aSavedAccountWhileTheAgeGateIsUnavailableIsRemovedAndTheAccountScreenOpens() {
        val dao = AccountEntityDaoImpl()
        // Deletes every locally saved account of types 1 to 6, so that only the account added
        // below remains.
        dao.getAllByTypesOrderByLoginTime(1, 2, 3, 4, 5, 6).forEach { dao.deleteById(it.id) }
        val held = AccountRoutes.addAccount("pending${System.nanoTime()}@mail.test", "pw").apply { token = "t-${System.nanoTime()}" }
        dao.saveOrUpdate(AccountEntity().apply {
            uid = held.uid; token = held.token; type = 2; loginAccount = held.name; loginTime = System.currentTimeMillis()
        })
        // The age-gate routes now answer logins as unavailable.
        AgeGateRoutes.signInsUnavailable = true
        enterTheGameFromTheSavedAccountList()
        var confirm: View? = null
        // Polls for a dialog holding a view whose text is the localized unavailable-confirm
        // string, and keeps that view for the click below.
        waitUntil { confirm = ShadowDialog.getLatestDialog()?.window?.decorView?.let { button(it, OSTools.getString("account_age_gate_unavailable_confirm")) }; confirm != null }

        // The account is removed from the local store before the notice is confirmed.
        assertNull(dao.getAllByTypesOrderByLoginTime(2).firstOrNull { it.uid == held.uid })
        confirm!!.performClick()
        // Confirming the notice then opens the account-login model.
        assertEquals(LoginManager.ACCOUNT_LOGIN_MODEL, waitForStart().getStringExtra(SdkActivity.EXTRA_MODEL))
    }

    @Test
    fun backOnTheAgeGateOfTheSdksSavedAccountScreenAndClosingTheScreenCancelsTheLogin() {
        // The SDK's own saved-account screen this time (not the game's), with no other SDK screen open.
        followScreens(game)
        noSdkScreenOpen()
        // The account list is served by SdkActivity with the select model, so entering the game
        // below happens on an SDK screen.
        ReplaceableUIManager.registerInterfaceImpl(SdkActivityUIEvent("Login.OverseaAccountListLogin", MDKOSRouter.SELECT_UI))
        val held = AccountRoutes.addAccount("back${System.nanoTime()}@mail.test", "pw").apply { token = "t-${System.nanoTime()}" }
        AccountEntityDaoImpl().saveOrUpdate(AccountEntity().apply {
            uid = held.uid; token = held.token; type = 2; loginAccount = held.name; loginTime = System.currentTimeMillis()
        })
        LoginManager.getInstance().logout()
        AgeGateRoutes.signInPayload = "back-${System.nanoTime()}"
        // login_init must have answered before login_login is called.
        MHYCombo.invoke("login_init", null, 1)
        waitUntil { answers.any { it.first == "login_init" } }

        MHYCombo.invoke("login_login", null, 2)
        val shown = waitForStart()
        assertEquals(MDKOSRouter.SELECT_UI, shown.getStringExtra(SdkActivity.EXTRA_MODEL))
        val list = Robolectric.buildActivity(SdkActivity::class.java, shown).setup()
        // Entering the game with the current account brings up the age-gate prompt.
        list.get().findViewById<View>(R.id.button_oversea_current_enter_game).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.button_oversea_two_bt_confirm) != null }
        // The player presses back on the age prompt, then on the account screen, which the system then ends.
        ShadowDialog.getLatestDialog().onBackPressed()
        idle()
        list.get().onBackPressed()
        list.pause().stop().destroy()
        waitUntil { answers.any { it.first == "login_login" } }

        // There is exactly one login_login answer, and it reports a cancel.
        assertEquals(listOf("login_login" to LOGIN_CALLBACK_CANCEL), answers.filter { it.first == "login_login" })
    }

    /**
     * Searches depth first for a TextView with exactly this text and returns the first match, or
     * null.
     */
    private fun button(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun theAgeVerifyPageLoadsTheTicketAndOpensTheBirthMonthEntry() {
        val payload = "verify-${System.nanoTime()}"
        // The model extra can name a page class directly; here it names the age-verify page,
        // opened with a fresh payload.
        val page = open("com.dalvivex.sdk.platform.module.other.AgeVerifyActivity", payload)
        page.findViewById<View>(R.id.button_oversea_two_bt_confirm).performClick()

        val next = waitForStart()
        assertEquals(MDKOSRouter.AGE_INPUT, next.getStringExtra(SdkActivity.EXTRA_MODEL))
        assertEquals(payload, next.getStringExtra("age_gate_payload"))
        // The ticket the page loaded is the one named in the intent, and it is still at status 1.
        assertEquals(AgeGateRoutes.tickets.values.single { it.id == next.getStringExtra("age_gate_ticket") }.status, 1)
    }

    @Test
    fun aBlockedTicketRemovesTheWaitingAccountAndOpensTheAgeGatePage() {
        val dao = AccountEntityDaoImpl()
        // Saved locally and held as the temporary account; both must be gone once the ticket is
        // blocked.
        val waiting = AccountEntity().apply { uid = "u${System.nanoTime()}"; token = "t"; type = 2; loginAccount = "kid@mail.test" }
        val saved = dao.saveOrUpdate(waiting)
        SdkConfig.getInstance().setTempAccountEntity(saved)
        val payload = "blocked-${System.nanoTime()}"
        // Status 10 is the one the passport status test maps to RegisterNotAllowed.
        AgeGateRoutes.presetStatus[payload] = 10

        open("com.dalvivex.sdk.platform.module.other.AgeVerifyActivity", payload)
            .findViewById<View>(R.id.button_oversea_two_bt_confirm).performClick()

        // The page opens in the SDK's web view when there is one, else in the browser.
        val web = waitForStart()
        // Takes the URL from the intent data or, failing that, from the joined extras, so either
        // way of opening the page is covered.
        val url = web.dataString ?: web.extras?.keySet()?.joinToString { web.extras?.get(it).toString() }.orEmpty()
        assertTrue(url, url.contains("ticket_payload=$payload"))
        assertNull(SdkConfig.getInstance().tempAccountEntity)
        assertNull(dao.getAllByTypesOrderByLoginTime(2).firstOrNull { it.uid == waiting.uid })
    }

    @Test
    fun birthMonthsOutsideAgesThreeTo120AreRefusedWithoutARequest() {
        val host = openHost(MDKOSRouter.AGE_INPUT, "range-${System.nanoTime()}")
        // Calls the page's check directly instead of going through the form.
        val screen = host.page as AgeInputActivity
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val before = AgeGateRoutes.tickets.size
        // An age of 1, an age of 122 and month 13 each fail the check and show the invalid-date
        // toast.
        for ((y, m) in listOf(year - 1 to 1, year - 122 to 1, year - 30 to 13)) {
            screen.checkAgeValidation("ticket-x", "", false, y, m)
            idle()
            assertEquals(OSTools.getString("account_age_date_invalid"), ShadowToast.getTextOfLatestToast())
        }
        // The ticket count is unchanged, so none of the three cases reached the server.
        assertEquals(before, AgeGateRoutes.tickets.size)
    }

    /**
     * Builds and sets up SdkActivity for a model with a payload and a fixed age_gate_time extra.
     */
    private fun openHost(model: String, payload: String): SdkActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SdkActivity::class.java)
            .putExtra(SdkActivity.EXTRA_MODEL, model)
            .putExtra("age_gate_payload", payload)
            .putExtra("age_gate_time", "1800000000")
        return Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()
    }

    /**
     * Same as openHost; used where the model names a page class.
     */
    private fun open(model: String, payload: String): SdkActivity = openHost(model, payload)

    /**
     * Pumps the looper for up to 10 s; on timeout it returns and leaves the failure to the caller.
     */
    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * nextStartedActivity removes the intent it returns, so each call waits for a new start; after
     * 10 s without one, it throws.
     */
    private fun waitForStart(): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            app.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing started")
    }

    /** The game draws the saved-account list itself; the login shows it, the player enters the game. */
    private fun enterTheGameFromTheSavedAccountList() {
        ReplaceableUIManager.registerInterfaceImpl(object : SelectAccountComboUIEvent() {
            override fun show() {}
            override fun close() {}
        })
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
        // Idled here so that the list is shown before its enter-game button is pressed.
        idle()
        MHYCombo.invoke("plugin_do_action", """{"element_id":"Login.OverseaAccountListLogin.EnterGameButton","params":{}}""", 3)
    }
}
