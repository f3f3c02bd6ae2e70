/*
 * Drives the game-facing login calls through MHYCombo.invoke under Robolectric and checks the
 * answers the game receives, which collect as name-and-JSON pairs in results. Each test first
 * seeds the server routes (AccountRoutes, PassportRoutes, AgeGateRoutes, BindRoutes, or ad hoc
 * StandInServer.route handlers). It then plays the player's part, either by building SdkActivity
 * from the intents the game activity was asked to start or by sending plugin_do_action element
 * ids. Much of the state is static and shared across tests: SdkConfig's current account, the route
 * tables, initConfig, ABTestHandler.userCenterConfig and AgeGateRoutes.signInPayload. Tests that
 * change this state put it back. CommunityConfiguredApp swaps in a Resources object that serves a
 * passport settings JSON under one fixed identifier.
 */
package com.landaren.combo.account.os

import org.junit.Assert.assertFalse
import com.landaren.platform.utilities.LogRetentionHelper
import android.content.DialogInterface
import android.os.Looper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.landaren.combo.MHYCombo
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.telemetry.freshTelemetryReportWorker
import android.view.View
import com.landaren.sdk.platformmdkos.R
import com.landaren.platform.account.oversea.sdk.webview.TorvoVexWebView
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.torvinor.module.passport.platform.os.abtest.ABTestHandler
import com.torvovex.ui.custom.PassportWebContainer
import com.dalvivex.sdk.platform.module.web.WebManager
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.login.SelectUiActivity
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaren.stub.server.AgeGateRoutes
import android.view.ViewGroup
import android.widget.Button
import org.junit.After
import org.robolectric.shadows.ShadowDialog
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.plugin.ui.UIStack
import com.landaren.stub.ad.AdReport
import com.landaren.stub.ad.Attribution
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.BindRoutes
import com.landaren.stub.server.PassportRoutes
import com.landaren.stub.server.StandInServer
import com.torvovex.AccountManager
import com.torvinor.module.platform.data.SDKData
import com.torvovex.guest.GuestAccountManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.net.Uri
import com.dalvivex.sdk.platform.SchemeActivity
import com.landaren.platform.account.oversea.sdk.AuthData
import com.landaren.platform.account.oversea.sdk.manager.TokenManager
import org.robolectric.annotation.Config
import java.util.concurrent.atomic.AtomicInteger

/**
 * The game's login calls, from MHYCombo.invoke to the stand-in servers and back: the legacy
 * stack (account server) and, with passport on, the passport stack (account SDK).
 */
@RunWith(RobolectricTestRunner::class)
class LoginInvokeTest : GameStartTest() {

    /**
     * Runs after every test so that a sign-in payload set by the age-gate test does not carry into
     * the next test through the static field.
     */
    @After
    fun tearDown() {
        AgeGateRoutes.signInPayload = null
    }

    /** The next SDK screen that the game's activity is asked to open (null when none opens). */
    private fun nextScreen(): String? {
        // Polls for up to five seconds. Each round drains the main looper, checks for a started
        // intent and then sleeps 20 ms. The screen may be started only after background work posts
        // back to the main thread.
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the intent it returns, so a second call does not see the
            // same screen again. The result is the EXTRA_MODEL string, or null if the intent has
            // none.
            shadowOf(game).nextStartedActivity?.let { return it.getStringExtra(SdkActivity.EXTRA_MODEL) }
            Thread.sleep(20)
        }
        return null
    }

    /** Logs in a saved account of the stand-in account server; returns its uid. */
    private fun loginSaved(name: String): String {
        val held = AccountRoutes.addAccount(name, "right").apply { token = "t-$name" }
        // Puts the same uid and token into SdkConfig as the current account, so that login_login
        // finds a saved account instead of opening a screen.
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = held.token; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        // Waits for the single login answer before the uid is returned. Callers clear results
        // themselves when they need an empty list.
        waitFor(1)
        return held.uid
    }

    /**
     * Idles the looper first so that the dialog posted by the call exists. It idles again after
     * the click so that the button's handler has run before the caller asserts.
     */
    private fun answerLatestDialog(button: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aSavedAccountLogsInAndTheGameGetsItsId() {
        val uid = loginSaved("hero@mail.test")

        // loginAnswer splits the answer into its retcode and the login JSON. A code of 0 together
        // with open_id equal to the held uid means the saved account was used.
        val (code, login) = loginAnswer()
        assertEquals(0, code)
        assertEquals(uid, login.getString("open_id"))
        // the success tip names the account (masked) for the game to show
        val tip = ReplaceableUIManager.getInterfaceEvent("Login.SuccessTip").elementsManager()
        assertTrue(tip.getElement("Login.SuccessTip.Tip").text!!.contains("he****@mail.test"))
    }

    @Test
    fun anInitTellsTheFacadeTheChannelHasAUserCentre() {
        // Starts from empty init data so that the init must fetch its config again.
        SDKData.getInstance().initData = SDKData.InitData()
        MHYCombo.invoke("login_init", null, 3)
        waitFor(1)
        assertEquals(0, results.single().second.getInt("retcode"))
        assertTrue(AccountModule.hasUserCenter())
    }

    @Test
    fun initAfterAnEnvironmentSwitchAsksThatEnvironmentsServer() {
        val asked = AtomicInteger()
        // Counts every request to env 1's loadConfig path and answers with the shared initConfig.
        StandInServer.route("GET", "env1/combo/init/loadConfig") { asked.incrementAndGet(); StandInServer.ok(AccountRoutes.initConfig) }
        // Maps env 1's loadConfig URL to the counting route. An asked count of exactly 1 below
        // shows that init went to that environment's server and not the default one.
        loadSettings(""""environments":[{"env":1,"urls":{"loadConfig":"${base}env1/combo/init/loadConfig"}}],""")

        MHYCombo.invoke("login_set_environment", "1", 2)
        MHYCombo.invoke("login_init", null, 3)
        waitFor(1, "login_init")
        assertEquals(0, results.single().second.getInt("retcode"))
        assertEquals(1, asked.get())
    }

    @Test
    fun gameEventsAfterAnEnvironmentSwitchGoToThatEnvironmentsUpload() {
        val sent = java.util.concurrent.CopyOnWriteArrayList<String>()
        // One tracking route per environment. Each records its environment's prefix followed by
        // the request body, so a later check can tell which upload received which event.
        for (env in 1..2) StandInServer.route("POST", "env$env/telemetry/tracking") { sent += "env$env " + it.body.readUtf8(); StandInServer.json("""{"code":0}""") }
        // Only env 1 lists this rule URL. Its "link rules" entry shows that the rules were fetched
        // from the switched environment.
        StandInServer.route("GET", "env1/inner-open/blackDevice") { sent += "link rules"; StandInServer.ok(com.google.gson.JsonObject()) }
        loadSettings(""""environments":[{"env":1,"urls":{"trackingUrl":"${base}env1/telemetry/tracking?",""" +
            """"h5InnerOpenBlackDeviceConfig":"${base}env1/inner-open/blackDevice"}},""" +
            """{"env":2,"urls":{"trackingUrl":"${base}env2/telemetry/tracking?"}}],""")
        freshTelemetryReportWorker() // the worker is process-wide

        // "staging" is not an environment number. The call is refused with -1, and that refusal is
        // the only answer so far.
        MHYCombo.invoke("login_set_environment", "staging", 2)
        assertEquals(-1, results.single().second.getInt("retcode"))
        // a switch away and a switch back each move the game's events (the trace stream restarts)
        for ((i, env) in listOf(1, 2, 1).withIndex()) {
            MHYCombo.invoke("login_set_environment", "$env", 3)
            MHYCombo.invoke("login_init", null, 4)
            waitUntil { results.size == i + 2 }
            MHYCombo.invoke("tracer_record_game_event", """{"event_name":"event_$i"}""")
            // The event name carries the round index, so an event from an earlier round cannot
            // satisfy this round's check.
            waitUntil { sent.any { it.startsWith("env$env ") && it.contains("event_$i") } }
            assertTrue(sent.any { it.startsWith("env$env ") && it.contains("event_$i") })
        }
        // The environment left at the end is 1, the last entry of the list.
        assertTrue("link rules" in sent)
        assertEquals(1, SDKInfo.envInfo.env)
    }

    @Test
    fun anInitConfigAskingForTheAnalyticsInstanceIdHandsItToAttributionAtTheNextStart() {
        // initConfig is shared by every test, so the flag is removed in the finally block even if
        // an assertion fails.
        AccountRoutes.initConfig.addProperty("fetch_instance_id", true)
        try {
            MHYCombo.invoke("login_init", null, 2)
            waitFor(1)
            // The game starts again: the SDK joins its modules anew, with the config it kept.
            MHYCombo::class.java.getDeclaredField("started").apply { isAccessible = true }.set(null, false)
            // Emptied so that the wait below is satisfied only by a value handed over during this
            // second start.
            Attribution.providerValues.clear()
            MHYCombo.invoke("login_init", null, 3)
            waitUntil { Attribution.providerValues.isNotEmpty() }
            assertEquals(AdReport.getFirebaseAppInstanceId(0), Attribution.providerValues["combo-firebase-instance-id"])
        } finally {
            AccountRoutes.initConfig.remove("fetch_instance_id")
        }
    }

    @Test
    fun aCancelledLoginAnswersTheCancelCode() {
        MHYCombo.invoke("login_login", null, 4)
        // Cancels while the login is still open, which yields one answer carrying the cancel code.
        LoginManager.getInstance().loginCancel()
        waitFor(1)
        assertEquals(LOGIN_CALLBACK_CANCEL, results.single().second.getInt("retcode"))
    }

    @Test
    fun logoutAsksFirstAndOnlyTheConfirmButtonLogsOut() {
        val uid = loginSaved("leaver@mail.test")
        results.clear()

        MHYCombo.invoke("login_logout", null, 5)
        // Declining the confirmation produces no answer and leaves the same account signed in.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(emptyList<Pair<String, JSONObject>>(), results)
        assertEquals(uid, AccountModule.getAccountId())

        // Marks the player as a minor just before the confirmed logout. The last assertion then
        // shows that the logout cleared the flag.
        LogRetentionHelper.setLrsag(LogRetentionHelper.Lrsag.MINOR)
        MHYCombo.invoke("login_logout", null, 6)
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor(1)
        assertEquals("login_logout" to 0, results.single().let { it.first to it.second.getInt("retcode") })
        // After the confirmed logout the account id is the empty string, not null.
        assertEquals("", AccountModule.getAccountId())
        // the age gate's minor flag goes with the account
        assertFalse(LogRetentionHelper.isMinor())
    }

    @Test
    fun switchingRoleKeepsTheLoginAndNeedsOne() {
        MHYCombo.invoke("login_switch_role", null, 7)
        waitFor(1)
        // Without a login the switch is refused with -1.
        assertEquals(-1, results.single().second.getInt("retcode"))
        results.clear()

        val uid = loginSaved("roles@mail.test")
        results.clear()
        // With a login the switch succeeds and keeps the same account.
        MHYCombo.invoke("login_switch_role", null, 8)
        waitFor(1)
        assertEquals(0, results.single().second.getInt("retcode"))
        assertEquals(uid, AccountModule.getAccountId())
    }

    @Test
    fun enteringTheGameNeedsALoginAndKeepsTheRolesProgress() {
        MHYCombo.invoke("login_will_enter_game", null, 8)
        waitFor(1)
        // The retcode for entering without a login.
        assertEquals(-117, results.single().second.getInt("retcode"))
        results.clear()
        loginSaved("player@mail.test")
        results.clear()

        MHYCombo.invoke("login_create_role", """{"role_id":"r2","server_id":"s1","role_level":"1"}""", 9)
        MHYCombo.invoke("login_level_up", """{"roleLevel":"7"}""", 10)
        MHYCombo.invoke("login_set_server_id", "s2", 11)
        MHYCombo.invoke("login_will_enter_game", null, 12)
        MHYCombo.invoke("login_enter_game", """{"roleId":"r2"}""", 13)
        // Of the five calls, two answers are awaited, and both must be 0.
        waitFor(2)
        assertEquals(listOf(0, 0), results.map { it.second.getInt("retcode") })
        // Later calls override earlier ones. The role id r2 comes from create_role. The server
        // changes from s1 to s2 through set_server_id, and the level changes from 1 to 7 through
        // level_up.
        assertEquals(listOf("r2", "s2", "7"), listOf(AccountModule.getRoleId(), AccountModule.getServerId(), AccountModule.getRoleLevel()))
        results.clear()

        // A channel that requires real names sends a player without one to the real-name page.
        loadSettings(""""real_name_required":"true",""")
        MHYCombo.invoke("login_will_enter_game", null, 14)
        waitFor(1)
        assertEquals(-118, results.single().second.getInt("retcode"))
        assertTrue(shadowOf(game).nextStartedActivity.getStringExtra(WebManager.EXTRA_URL)!!.contains("web/realName"))
    }

    @Test
    fun exitAndTheSilentLogoutAnswerTheGame() {
        MHYCombo.invoke("login_exit", null, 15)
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE)
        MHYCombo.invoke("login_exit", null, 16)
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE)
        // The two exits are answered in call order: first the declined one, then the confirmed
        // one.
        assertEquals(listOf(EXIT_CALL_BACK_CANCEL_CODE, EXIT_CALL_BACK_SUCCESS_CODE), results.map { it.second.getInt("retcode") })
        results.clear()

        loginSaved("quiet@mail.test")
        results.clear()
        // Unlike login_logout, this call shows no dialog. The account id is emptied straight away.
        MHYCombo.invoke("login_logout_without_confirm", null, 17)
        waitFor(1)
        assertEquals(0, results.single().second.getInt("retcode"))
        assertEquals("", AccountModule.getAccountId())
    }

    @Test
    fun aPageOpensSignedInThroughTheCrossToken() {
        usePassport(true)
        signedInBefore("web")
        // The given URL already has a query, so the token is appended with "&" after "lang=en".
        MHYCombo.invoke("login_open_url_with_login_status", """{"url":"https://game.test/news?lang=en","type":"1"}""", 18)
        var opened: Intent? = null
        // Keeps the first started intent. Its data URI carries the page address.
        waitUntil { shadowOf(game).nextStartedActivity?.also { opened = it } != null }
        val url = opened!!.data.toString()
        assertTrue(url, url.startsWith("https://game.test/news?lang=en&cross_token="))
    }

    @Test
    fun passportPasswordLoginOnTheAccountScreenAndAWrongPasswordKeepsItOpen() {
        usePassport(true)
        // nanoTime makes the name unique, so it cannot clash with an account that another test
        // added to the route table.
        val held = PassportRoutes.addAccount("pw${System.nanoTime()}@mail.test", "right-pass")
        MHYCombo.invoke("login_login", null, 2)
        assertEquals(LoginManager.ACCOUNT_LOGIN_MODEL, nextScreen())

        // The player's part: the screen's two fields and its login button.
        val screen = AccountLoginComboUIEvent.presenter!!
        // A wrong password produces no answer after idling, and the screen stays usable for the
        // next attempt.
        screen.check(held.name, "wrong")
        idle()
        assertTrue(results.isEmpty())

        screen.check(held.name, "right-pass")
        waitFor(1)
        val (code, login) = loginAnswer()
        assertEquals(0, code)
        assertEquals(held.aid, login.getString("open_id"))
    }

    @Test
    fun theLegacyAccountScreenLogsInAsAGuestOrByPassword() {
        // Leaves a saved guest behind. Logging it out below makes the next login open the
        // saved-account list rather than sign the guest in again.
        signInAsAGuest()
        assertTrue(loginAnswer().second.getBoolean("guest"))
        PlatformChannelModule.logout(null)
        results.clear()

        val held = AccountRoutes.addAccount("legacy${System.nanoTime()}@mail.test", "right")
        MHYCombo.invoke("login_login", null, 4)
        // The saved guest opens the saved-account list, where the player goes on to another account.
        Robolectric.buildActivity(SdkActivity::class.java, started(MDKOSRouter.SELECT_UI)).setup().get()
            .findViewById<View>(R.id.button_oversea_current_other_login).performClick()
        assertEquals(LoginManager.ACCOUNT_LOGIN_MODEL, nextScreen())
        val screen = AccountLoginComboUIEvent.presenter!!
        // An empty password and then a wrong one both end without an answer. Only the third
        // attempt completes the login.
        screen.check(held.name, "")
        screen.check(held.name, "wrong")
        idle()
        assertTrue(results.isEmpty())
        screen.check(held.name, "right")
        waitFor(1)
        assertEquals(0 to held.uid, loginAnswer().let { (code, login) -> code to login.getString("open_id") })
    }

    @Test
    fun aGuestLinksAnExistingAccountWithItsPasswordAndAWrongOneIsRefused() {
        signInAsAGuest()
        // The guest's uid is kept so that the binding record can be looked up by it later.
        val guest = SdkConfig.getInstance().currentAccountEntity.uid
        val held = AccountRoutes.addAccount("linked${System.nanoTime()}@mail.test", "right")
        MHYCombo.invoke("login_guest_bind_phone", null, 4)
        // Opens the popup's bind-account path before the link button can be used.
        MHYCombo.invoke("plugin_do_action", """{"element_id":"Login.OverseaBindAccountPopup.BindAccountButton"}""", 5)
        // Sends the link button with the account name and the chosen password as its params.
        fun link(password: String) = MHYCombo.invoke("plugin_do_action",
            """{"element_id":"Login.OverseaBindAccount.LinkButton","params":{"account":"${held.name}","password":"$password"}}""", 6)

        link("wrong")
        // Waits until the refusal toast appears. No binding is recorded for the guest in that
        // case.
        waitUntil { ShadowToast.getTextOfLatestToast() == "account or password error" }
        assertEquals("account or password error", ShadowToast.getTextOfLatestToast())
        assertFalse(BindRoutes.boundGuests.containsKey(guest))
        link("right")
        // The success tip screen is built from its started intent, and pressing back lets the bind
        // call answer the game.
        Robolectric.buildActivity(SdkActivity::class.java, started("com.dalvivex.sdk.platform.module.bind.BindSuccessTipsActivity"))
            .setup().get().onBackPressed()
        waitFor(1, "login_guest_bind_phone")

        assertEquals(0, results.single { it.first == "login_guest_bind_phone" }.second.getInt("retcode"))
        // After linking, the current account is the held account and no longer the guest.
        assertEquals(held.uid, SdkConfig.getInstance().currentAccountEntity.uid)
        // The guest is linked once on the server; the link is undone for the classes after this one.
        assertEquals(held.uid, BindRoutes.boundGuests.remove(guest))
    }

    @Test
    fun afterALogoutTheSavedAccountListOpensAndThePickedAccountSignsIn() {
        // Two saved accounts are made. Clearing results after the first keeps only the second
        // login's answer, and the logout then clears results again.
        val first = loginSaved("first${System.nanoTime()}@mail.test")
        results.clear()
        loginSaved("second${System.nanoTime()}@mail.test")
        MHYCombo.invoke("login_logout", null, 3)
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE)
        results.clear()

        MHYCombo.invoke("login_login", null, 4)
        val host = Robolectric.buildActivity(SdkActivity::class.java, started(MDKOSRouter.SELECT_UI)).setup().get()
        // The player's part: the list's arrow shows both accounts (the last one first); the second is picked.
        host.findViewById<View>(R.id.layout_oversea_current).performClick()
        // The drop-down's rows are the second child of the popup window's content view.
        val rows = ((host.page as SelectUiActivity).window!!.contentView as ViewGroup).getChildAt(1) as ViewGroup
        assertEquals(3, rows.childCount)
        rows.getChildAt(1).performClick()
        host.findViewById<View>(R.id.button_oversea_current_enter_game).performClick()
        waitFor(1)
        // loginOpenId pairs the retcode with open_id. The first account is the one picked from the
        // list.
        assertEquals(0 to first, loginOpenId())

        // Signed in again, the player's user centre opens.
        MHYCombo.invoke("login_open_user_center", null, 5)
        // The user centre URL carries the signed-in uid as a query parameter followed by "&".
        assertTrue(started("com.dalvivex.sdk.platform.module.web.WebActivity").getStringExtra(WebManager.EXTRA_URL)!!.contains("uid=$first&"))
    }

    @Test
    fun afterARestartWithoutLogoutTheLastAccountSignsInAgainBehindTheNotice() {
        val uid = loginSaved("back${System.nanoTime()}@mail.test")
        // A new start of the game over the same stored data: what lived in memory is gone.
        SdkConfig.getInstance().clearCurrentAccountEntity()
        results.clear()
        MHYCombo.invoke("login_init", null, 3)
        waitFor(1)
        results.clear()

        MHYCombo.invoke("login_login", null, 4)
        // While the sign-in runs, the loading notice is on the UI stack, and no screen is started,
        // as the last assertion checks.
        assertTrue(ReplaceableUIManager.getInterfaceEvent("Common.Loading") in UIStack.uiStacks)
        waitFor(1)
        assertEquals(0 to uid, loginOpenId())
        assertEquals(null, shadowOf(game).nextStartedActivity)
    }

    @Test
    fun theListLeftForAnotherAccountClosesWithTheLoginAndALaterListCancels() {
        followScreens(game)
        val held = AccountRoutes.addAccount("other${System.nanoTime()}@mail.test", "right")
        loginSaved("listed${System.nanoTime()}@mail.test")
        PlatformChannelModule.logout(null)
        results.clear()
        MHYCombo.invoke("login_login", null, 3)
        // Both screens are built through Robolectric controllers, so the test can check that they
        // are finishing and then end them itself.
        val list = Robolectric.buildActivity(SdkActivity::class.java, started(MDKOSRouter.SELECT_UI)).setup()
        list.get().findViewById<View>(R.id.button_oversea_current_other_login).performClick()
        val screen = Robolectric.buildActivity(SdkActivity::class.java, started(LoginManager.ACCOUNT_LOGIN_MODEL)).setup()
        AccountLoginComboUIEvent.presenter!!.check(held.name, "right")
        waitFor(1)
        // Both screens are closing; the system then ends them.
        assertTrue(screen.get().isFinishing && list.get().isFinishing)
        // Robolectric does not destroy a finishing activity on its own, so the lifecycle is run to
        // its end here.
        listOf(screen, list).forEach { it.pause().stop().destroy() }
        PlatformChannelModule.logout(null)
        results.clear()

        MHYCombo.invoke("login_login", null, 4)
        val again = Robolectric.buildActivity(SdkActivity::class.java, started(MDKOSRouter.SELECT_UI)).setup()
        // Destroying the list without a pick ends the login with the cancel code.
        again.pause().stop().destroy()
        waitFor(1)
        assertEquals(LOGIN_CALLBACK_CANCEL, loginAnswer().first)
    }

    @Test
    fun aLegacyPasswordLoginThatNeedsTheAgeGateAsksTheBirthMonthBeforeItEnds() {
        AgeGateRoutes.install()
        // A unique payload. The age input screen must receive it unchanged as its age_gate_payload
        // extra.
        AgeGateRoutes.signInPayload = "login-${System.nanoTime()}"
        val held = AccountRoutes.addAccount("young${System.nanoTime()}@mail.test", "right")
        MHYCombo.invoke("login_login", null, 2)
        assertEquals(LoginManager.ACCOUNT_LOGIN_MODEL, nextScreen())

        AccountLoginComboUIEvent.presenter!!.check(held.name, "right")
        // The age prompt; the player goes on to give the birth month.
        var next: View? = null
        // Waits until the age prompt dialog has its confirm button, then keeps that button for the
        // click.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.button_oversea_two_bt_confirm)?.also { next = it } != null }
        next!!.performClick()
        assertEquals(AgeGateRoutes.signInPayload, started(MDKOSRouter.AGE_INPUT).getStringExtra("age_gate_payload"))
        // The login is still open at this point, so the game has had no answer yet.
        assertTrue(results.isEmpty())
    }

    @Test
    fun theLoginScreenClosedWithNoSdkScreenLeftAnswersTheCancel() {
        MHYCombo.invoke("login_login", null, 2)
        val screen = Robolectric.buildActivity(SdkActivity::class.java, started(LoginManager.ACCOUNT_LOGIN_MODEL)).setup()
        // The account screen opened and idle produces no answer. Only its destruction below does.
        idle()
        assertTrue(results.isEmpty())

        // The system closes it; no other SDK screen is open.
        screen.pause().stop().destroy()
        waitFor(1)
        assertEquals(LOGIN_CALLBACK_CANCEL, loginAnswer().first)
    }

    @Test
    fun theSocialSignInScreenOpensAndItsProvidersSignIn() {
        MHYCombo.invoke("login_login", null, 2)
        started(LoginManager.ACCOUNT_LOGIN_MODEL)
        // "Switch account" after the community app's sign-in (AuthLoginManager) shows it.
        ReplaceableUIManager.getInterfaceEvent("Login.SocialLogin").showUI()
        val screen = Robolectric.buildActivity(SdkActivity::class.java, started("com.dalvivex.sdk.platform.module.login.SocialLoginActivity"))
            .setup().get()
        val picker = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (0 until picker.childCount).map { picker.getChildAt(it) as Button }.single { it.text == OSTools.getString("gl_login") }.performClick()
        waitFor(1)
        val (code, login) = loginAnswer()
        assertEquals(0, code)
        // The account the server created for this provider has a name starting with "gl-".
        assertTrue(AccountRoutes.accounts.values.single { it.uid == login.getString("open_id") }.name.startsWith("gl-"))
    }

    @Test
    fun theMoreButtonOpensTheOtherWaysToSignIn() {
        // The init config offers guest and three providers: the screen shows two and "more".
        MHYCombo.invoke("login_login", null, 2)
        // The first screen is built straight from the game's started intent. The facebook button
        // is absent there and only reachable through "more".
        val screen = Robolectric.buildActivity(SdkActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        assertEquals(null, screen.findViewById<View>(R.id.button_oversea_facebook))
        screen.findViewById<View>(R.id.button_oversea_more).performClick()
        idle()
        val more = shadowOf(screen).nextStartedActivity
        assertEquals("com.dalvivex.sdk.platform.module.login.MoreLoginActivity", more.getStringExtra(SdkActivity.EXTRA_MODEL))

        // The more screen is built from the intent the first screen started.
        Robolectric.buildActivity(SdkActivity::class.java, more).setup().get()
            .findViewById<View>(R.id.button_oversea_facebook).performClick()
        waitFor(1)
        val (code, login) = loginAnswer()
        assertEquals(0, code)
        // the account the server made for the provider's identity
        assertTrue(AccountRoutes.accounts.values.single { it.uid == login.getString("open_id") }.name.endsWith("@provider.test"))
    }

    @Test
    fun passportGuestLoginFromTheGamesGuestButton() {
        usePassport(true)
        MHYCombo.invoke("login_login", null, 2)
        idle()
        // Sent after idling, so the passport login screen is up when the game presses its guest
        // button.
        MHYCombo.invoke("plugin_do_action", """{"element_id":"Login.OverseaAccountLogin.GuestLoginButton"}""", 3)
        waitFor(1)

        val (code, login) = loginAnswer()
        assertEquals(0, code)
        assertEquals(GuestAccountManager.getGuestAccountEntity()!!.uid, login.getString("open_id"))
    }

    @Test
    fun passportProviderLoginRegistersANewAccount() {
        usePassport(true)
        MHYCombo.invoke("login_login", null, 2)
        idle()
        MHYCombo.invoke("plugin_do_action", """{"element_id":"Login.OverseaAccountLogin.GoogleLoginButton"}""", 3)
        waitFor(1)

        val (code, login) = loginAnswer()
        assertEquals(0, code)
        // The open id is the aid of the passport's current account, the one the provider login
        // registered.
        assertEquals(PassportOSHelper.passportPlatform()!!.currentAccount!!.aid, login.getString("open_id"))
    }

    @Test
    fun passportAutoLoginVerifiesTheCurrentAccountAndAnExpiredOneGoesToTheLoginScreen() {
        usePassport(true)
        // signedInBefore leaves a passport account that auto login can verify.
        val held = signedInBefore("auto")

        MHYCombo.invoke("login_login", null, 2)
        waitFor(1)
        val (code, login) = loginAnswer()
        assertEquals(0, code)
        assertEquals(held.aid, login.getString("open_id"))
        results.clear()

        // Once the tokens are expired, verification fails. The login then opens the account screen
        // and gives no answer.
        PassportRoutes.expireTokens(held)
        // Drains every queued start, so nextScreen reads only the screen started by the next
        // login.
        while (shadowOf(game).nextStartedActivity != null) Unit
        MHYCombo.invoke("login_login", null, 3)
        assertEquals(LoginManager.ACCOUNT_LOGIN_MODEL, nextScreen())
        assertTrue(results.isEmpty())
    }

    @Test
    fun passportSavedAccountListLogsInThePickedAccount() {
        usePassport(true)
        val older = signedInBefore("older")
        signedInBefore("newer")
        // Clears only the current account (false), so the saved list still has both entries and
        // opens.
        AccountManager.clearCurrentAccount(false)

        MHYCombo.invoke("login_login", null, 2)
        // The list shows (the SDK's own screen, or the game's where it registered one).
        idle()
        // The game's part: it picks the second row (the older account), deletes the first row
        // (the list's delete action, confirmed) and enters the game.
        MHYCombo.invoke("plugin_do_action",
            """{"element_id":"Login.OverseaAccountListLogin.AccountList","params":{"item_index":1}}""", 3)
        MHYCombo.invoke("plugin_do_action",
            """{"element_id":"Login.OverseaAccountListLogin.AccountList","params":{"action_index":10002,"item_index":0}}""", 4)
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE)
        // After the confirmed delete, one account that is not a third-party one is left.
        assertEquals(1L, PassportOSHelper.getAccountListCountExcludeThirdParty())
        MHYCombo.invoke("plugin_do_action", """{"element_id":"Login.OverseaAccountListLogin.EnterGameButton"}""", 5)
        // Waits for the login_login answer by name, because other plugin actions may answer too.
        waitFor(1, "login_login")

        val (code, login) = loginAnswer()
        assertEquals(0, code)
        assertEquals(older.aid, login.getString("open_id"))
    }

    @Test
    fun passportSavedAccountListScreenShowsBothAccountsAndItsCloseButtonCancels() {
        usePassport(true)
        signedInBefore("shown")
        signedInBefore("listed")
        AccountManager.clearCurrentAccount(false)

        MHYCombo.invoke("login_login", null, 2)
        val host = Robolectric.buildActivity(SdkActivity::class.java, started(MDKOSRouter.SELECT_UI)).setup().get()
        host.findViewById<View>(R.id.layout_oversea_current).performClick()
        val list = host.page as SelectUiActivity
        // Two accounts plus one more row, the same count as the legacy list.
        assertEquals(3, ((list.window!!.contentView as ViewGroup).getChildAt(1) as ViewGroup).childCount)
        // The drop-down is dismissed so that the title bar underneath can be clicked.
        list.window!!.dismiss()
        // The title bar's close button (over the list's content).
        (((list.mLayout!!.getChildAt(0) as ViewGroup).getChildAt(1)) as ViewGroup).getChildAt(2).performClick()
        waitFor(1)
        // The close button finishes the host screen and answers the login with the cancel code.
        assertTrue(host.isFinishing)
        assertEquals(LOGIN_CALLBACK_CANCEL, loginAnswer().first)
    }

    @Test
    @Config(application = CommunityConfiguredApp::class)
    fun deletingTheAccountInTheNewUserCentreLogsTheGameOut() {
        // The user centre v2: switched on by the box, the A/B scene and a microblog client id.
        PassportRoutes.abScenes["uc"] = mapOf("userCenterType" to "v2")
        // Reset so that the wait below sees only the config loaded after these settings.
        ABTestHandler.userCenterConfig = null
        loadSettings(""""switches":{"enable_user_center_v2":true},""")
        usePassport(true)
        // The A/B config is fetched in the background after passport is turned on. It must be
        // present before the user centre opens.
        waitUntil { ABTestHandler.userCenterConfig != null }
        signedInBefore("centre")
        MHYCombo.invoke("login_login", null, 2)
        waitFor(1)
        results.clear()

        MHYCombo.invoke("login_open_user_center", null, 3)
        var intent: Intent? = null
        waitUntil { shadowOf(game).nextStartedActivity?.also { intent = it } != null }
        val host = Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()
        // The passport container's web view, whose bridge the page would call.
        val page = (shadowOf(host).contentView as PassportWebContainer).webView
        // The page's part: the account was deleted there, and it says so through its bridge.
        (shadowOf(page).getJavascriptInterface(TorvoVexWebView.JS_OBJECT_NAME) as JsBridge)
            .postMessage("""{"type":"resultCallback","data":{"type":"delete_account","retcode":0}}""")
        waitFor(1)
        assertEquals(0x0004, results.single().second.getInt("retcode"))
        // The deleted account is no longer the current one.
        assertEquals(null, SdkConfig.getInstance().currentAccountEntity)
        // The next login does not sign the deleted account in again: the saved-account list opens.
        results.clear()
        // Drains queued starts, so the next screen read is the one this login opens.
        while (shadowOf(game).nextStartedActivity != null) Unit
        MHYCombo.invoke("login_login", null, 4)
        assertEquals(MDKOSRouter.SELECT_UI, nextScreen())
        assertTrue(results.isEmpty())
        // Puts the shared scene table and A/B config back for the tests after this one.
        PassportRoutes.abScenes.remove("uc")
        ABTestHandler.userCenterConfig = null
    }

    @Test
    @Config(application = CommunityConfiguredApp::class)
    fun passportCommunityAppSignInReturnsThroughTheDeepLink() {
        usePassport(true)
        // The community app is installed, and (signed in there) it makes an auth ticket for the game.
        val signIn = Intent(Intent.ACTION_VIEW, Uri.parse("hoyolabauth://signin"))
        // Registers an activity for the sign-in intent, so the app resolves it as installed.
        shadowOf(game.packageManager).addResolveInfoForIntent(signIn, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "community.test"; name = "community.test.Auth" }
        })
        val held = signedInBefore("community")
        var ticket: String? = null
        // Asks the token manager for an auth ticket with the key from CommunityConfiguredApp's
        // settings. The success callback stores the ticket.
        TokenManager.createAuthTicketBySToken(game.packageName, "community-key", { t, _, _, _ -> ticket = t }, {}, {})
        // The ticket arrives through the main looper, so the test idles until it is set.
        while (ticket == null) idle()
        // Leaves the saved account but no current one, so the login waits for the community
        // sign-in.
        AccountManager.clearCurrentAccount(false)

        MHYCombo.invoke("login_login", null, 2)
        idle()
        while (shadowOf(game).nextStartedActivity != null) Unit
        MHYCombo.invoke("plugin_do_action", """{"element_id":"Login.OverseaAccountLogin.CommunityLoginButton"}""", 3)
        idle()
        // The started intent carries the authData that the login expects back. Its key must match
        // the configured one.
        val authData = shadowOf(game).nextStartedActivity.getSerializableExtra("authData") as AuthData
        assertEquals("community-key", authData.authorizeKey)

        // The app's answer: the ticket (handed out encrypted) and the login's lifecycle id.
        val link = "app://auth?actionTicket=${Uri.encode(ticket)}&lifecycleId=${authData.lifecycleId}"
        // Creating SchemeActivity with the deep link hands the ticket and lifecycle id back to the
        // login in progress.
        Robolectric.buildActivity(SchemeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create()
        waitFor(1, "login_login")

        val (code, login) = loginAnswer()
        assertEquals(0, code)
        assertEquals(held.aid, login.getString("open_id"))
    }

    /** login_login opens the legacy account screen, where the player signs in as a guest. */
    private fun signInAsAGuest() {
        MHYCombo.invoke("login_login", null, 2)
        assertEquals(LoginManager.ACCOUNT_LOGIN_MODEL, nextScreen())
        MHYCombo.invoke("plugin_do_action", """{"element_id":"Login.OverseaAccountLogin.GuestLoginButton"}""", 3)
        // Waits by name, because the plugin action may answer too.
        waitFor(1, "login_login")
    }
}

/** An app whose bundled passport settings carry a community-app authorize key for env 0. */
class CommunityConfiguredApp : Application() {
    /**
     * Built lazily on the first getResources call. It reuses the base resources' assets, metrics
     * and configuration, and overrides only the two lookups below.
     */
    private val configured by lazy {
        val base = super.getResources()
        @Suppress("DEPRECATION")
        object : Resources(base.assets, base.displayMetrics, base.configuration) {
            // Only the settings name maps to CONFIG_ID. Every other name goes to the normal
            // lookup.
            override fun getIdentifier(name: String?, defType: String?, defPackage: String?): Int =
                if (name == "combo_porte_os_config_json") CONFIG_ID else super.getIdentifier(name, defType, defPackage)

            // The id from getIdentifier returns the JSON. Every other id is read normally.
            override fun getString(id: Int): String = if (id == CONFIG_ID) CONFIG else super.getString(id)
        }
    }

    /**
     * Every resource read through this app goes through the wrapped object.
     */
    override fun getResources(): Resources = configured

    private companion object {
        /**
         * The identifier that getIdentifier hands out and getString recognizes. The two overrides
         * must agree on it.
         */
        const val CONFIG_ID = 0x7f7f0001
        /**
         * One environment, enabled for env 0. Its authorize key "community-key" is the one the
         * deep-link test requests and checks. Its A/B scene "uc" matches the scene the user centre
         * test puts into PassportRoutes.abScenes.
         */
        const val CONFIG = """{"environments":[{"enable_envs":"0","hoyolab_authorize_key":"community-key",
            "twitter_client_id":"tw-client","abtest":{"app_id":"1","app_key":"ab-key","user_center_scene_id":"uc"}}]}"""
    }
}
