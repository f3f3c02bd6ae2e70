package com.landaren.combo.account.os

import android.app.Activity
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
        SdkConfig.getInstance().clearCurrentAccountEntity()
    }

    private fun waitFor(count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (results.size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aSavedAccountLogsInAndTheGameGetsItsId() {
        val held = AccountRoutes.addAccount("hero@mail.test", "right").apply { token = "t-9" }
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = held.uid; token = "t-9"; type = 2 }
        MHYCombo.invoke("login_login", null, 2)
        waitFor(1)

        val (name, data) = results.single()
        assertEquals("login_login", name)
        assertEquals(0, data.getInt("retcode"))
        assertEquals(held.uid, data.getJSONObject("data").getJSONObject("data").getString("open_id"))
    }

    @Test
    fun aCancelledLoginAnswersTheCancelCode() {
        MHYCombo.invoke("login_login", null, 4)
        LoginManager.getInstance().loginCancel()
        waitFor(1)
        assertEquals(LOGIN_CALLBACK_CANCEL, results.single().second.getInt("retcode"))
    }
}
