package com.landaren.combo.account.os

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The game's login calls, from MHYCombo.invoke to the stand-in account server and back. */
@RunWith(RobolectricTestRunner::class)
class LoginInvokeTest {

    private val results = mutableListOf<Pair<String, JSONObject>>()

    @Before
    fun setUp() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                results += funcName to JSONObject(JSONObject(result).getString("data"))
            }
        })
        val base = StandInServer.start()
        AccountRoutes.install()
        ConfigCenter.load("""{"env":0,"urls":{"accountApi":"$base","loadConfig":"${base}combo/init/loadConfig"}}""")
        MHYCombo.invoke("login_init", null, 1)
        waitFor(1)
        results.clear()
    }

    @After
    fun tearDown() {
        LoginManager.getInstance().loginCancel()
        LoginManager.getInstance().logout()
    }

    private fun waitFor(count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (results.size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Logs in a saved account of the stand-in server; returns its uid. */
    private fun loginSaved(name: String): String {
        val held = AccountRoutes.addAccount(name, "right").apply { token = "t-$name" }
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = held.token; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        waitFor(1)
        return held.uid
    }

    private fun answerLatestDialog(button: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aSavedAccountLogsInAndTheGameGetsItsId() {
        val uid = loginSaved("hero@mail.test")

        val (name, data) = results.single()
        assertEquals("login_login", name)
        assertEquals(0, data.getInt("retcode"))
        assertEquals(uid, data.getJSONObject("data").getJSONObject("data").getString("open_id"))
    }

    @Test
    fun logoutAsksFirstAndOnlyTheConfirmButtonLogsOut() {
        val uid = loginSaved("leaver@mail.test")
        results.clear()

        MHYCombo.invoke("login_logout", null, 5)
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(emptyList<Pair<String, JSONObject>>(), results)
        assertEquals(uid, AccountModule.getAccountId())

        MHYCombo.invoke("login_logout", null, 6)
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor(1)
        assertEquals("login_logout" to 0, results.single().let { it.first to it.second.getInt("retcode") })
        assertEquals("", AccountModule.getAccountId())
    }

    @Test
    fun switchingRoleKeepsTheLoginAndNeedsOne() {
        MHYCombo.invoke("login_switch_role", null, 7)
        waitFor(1)
        assertEquals(-1, results.single().second.getInt("retcode"))
        results.clear()

        val uid = loginSaved("roles@mail.test")
        results.clear()
        MHYCombo.invoke("login_switch_role", null, 8)
        waitFor(1)
        assertEquals(0, results.single().second.getInt("retcode"))
        assertEquals(uid, AccountModule.getAccountId())
    }

    @Test
    fun aCancelledLoginAnswersTheCancelCode() {
        MHYCombo.invoke("login_login", null, 4)
        LoginManager.getInstance().loginCancel()
        waitFor(1)
        assertEquals(LOGIN_CALLBACK_CANCEL, results.single().second.getInt("retcode"))
    }
}
