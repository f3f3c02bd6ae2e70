/*
 * Plays a whole login from a device the account has not granted. The test sets the SDK up against
 * StandInServer itself, seeds a pre-grant ticket, and checks that login_login stays unanswered
 * while the game's email-code screen is up. The player asks for the code, types a wrong one, then
 * the right one. Only the right one answers the login, closes the screen, drops the grant on the
 * server and gives the account a token other than the seeded one.
 */
package com.landaren.combo.account.os

import android.app.Activity
import android.os.Looper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.pluginui.devicegrant.DeviceGrantEmailComboUIEvent
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.BindRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The new-device grant, from MHYCombo.invoke: a login from a device the account has not granted
 * waits on the email-code page (drawn by the game) until the code the server sent is typed.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceGrantInvokeTest {

    /**
     * Each answer as the function name and the JSON parsed from its "data" string.
     */
    private val results = mutableListOf<Pair<String, JSONObject>>()

    /**
     * doAction needs a callback; the test judges by the screen flag, results and the server's maps
     * instead.
     */
    private val noAnswer = object : INormalCallback {
        override fun onSuccess(result: String?) {}
        override fun onFailed(code: Int, e: Exception?) {}
    }

    /**
     * Cancelling before logging out ends a login still held on the grant screen, so none is left
     * open for the next test.
     */
    @After
    fun tearDown() {
        LoginManager.getInstance().loginCancel()
        LoginManager.getInstance().logout()
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Each turn runs the due main-looper tasks and sleeps 20 ms; after ten seconds it returns
        // without failing, and the assertion after it reports the miss.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aLoginFromANewDeviceEndsOnceTheEmailedCodeGrantsIt() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                results += funcName to JSONObject(JSONObject(result).getString("data"))
            }
        })
        val base = StandInServer.start()
        AccountRoutes.install()
        BindRoutes.install()
        // Only the account api, the init config and the device list point at the server.
        ConfigCenter.load("""{"env":0,"urls":{"accountApi":"$base","loadConfig":"${base}combo/init/loadConfig",
            "otherDevicesList":"${base}device/list"}}""")
        MHYCombo.invoke("login_init", null, 1)
        waitUntil { results.size == 1 }
        results.clear()

        var up = false
        ReplaceableUIManager.registerInterfaceImpl(object : DeviceGrantEmailComboUIEvent() {
            override fun show() { up = true }
            override fun close() { up = false }
        })
        val held = AccountRoutes.addAccount("newdev@mail.test", "pw").apply { token = "t-newdev" }
        // The ticket "dg-newdev" belongs to the uid, and the uid has a pending grant under that
        // ticket; with these seeded, the login waits on the email page.
        BindRoutes.tickets["dg-newdev"] = held.uid
        BindRoutes.deviceGrants[held.uid] = "dg-newdev"
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = held.token; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        waitUntil { up }
        assertTrue(results.isEmpty())

        ReplaceableUIManager.doAction("Login.OverseaNewDeviceEmailVerify.GetCaptchaButton", JSONObject(), noAnswer)
        // the code is mailed, and the page has the pre-grant's ticket once it says so
        waitUntil { ShadowToast.getTextOfLatestToast() == OSTools.getString("captcha_success") }
        // The server keeps the mailed code under the pre-grant ticket, a key beginning "grant-";
        // the first such entry gives the ticket and code pair.
        val (ticket, code) = BindRoutes.codes.entries.first { it.key.startsWith("grant-") }.toPair()

        // A wrong code leaves the page up and the login unanswered.
        val next = "Login.OverseaNewDeviceEmailVerify.NextButton"
        // A code that differs from the real one: "111111" when the real code is "000000",
        // otherwise "000000".
        ReplaceableUIManager.doAction(next, JSONObject().put("captcha", if (code == "000000") "111111" else "000000"), noAnswer)
        waitUntil { ShadowToast.getTextOfLatestToast() == "wrong code" }
        assertEquals("wrong code", ShadowToast.getTextOfLatestToast())
        // After the wrong code, the ticket's code is still held on the server.
        assertTrue(up && results.isEmpty() && BindRoutes.codes.containsKey(ticket))

        ReplaceableUIManager.doAction(next, JSONObject().put("captcha", code), noAnswer)
        waitUntil { results.isNotEmpty() }
        assertEquals(0, results.single().second.getInt("retcode"))
        assertFalse(up)
        // The grant is gone on the server, the same uid stays current, and its token is no longer
        // the seeded one.
        assertFalse(BindRoutes.deviceGrants.containsKey(held.uid))
        assertEquals(held.uid, SdkConfig.getInstance().currentAccountEntity.uid)
        assertNotEquals("t-newdev", SdkConfig.getInstance().currentAccountEntity.token)
    }
}
