package com.landaren.combo.account.os

import android.app.Activity
import android.os.Looper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.interf.IAccountModule
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.openapi.ComboApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The platform channel's init and login against the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class PlatformChannelLoginTest {

    private lateinit var game: Activity
    /**
     * Each callback appends one line, such as "success <message>", "cancel", "failure <code>" or
     * "init".
     */
    private val answers = mutableListOf<String>()
    /**
     * The init failure code, after conversion by `codeOf`.
     */
    private var failed = 0

    private val loginCallback = object : IAccountModule.ILoginCallback {
        override fun onSuccess(message: String?) { answers += "success $message" }
        override fun onCancel() { answers += "cancel" }
        override fun onFailure(code: Int, message: String?) { answers += "failure $code" }
    }

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        ComboApplication.setGameActivity(game)
        val base = StandInServer.start()
        AccountRoutes.install()
        // Only the account API and the config URL are set, which is enough for init and login.
        ConfigCenter.load("""{"env":0,"urls":{"accountApi":"$base","loadConfig":"${base}combo/init/loadConfig"}}""")
    }

    @After
    fun tearDown() {
        SdkConfig.getInstance().clearCurrentAccountEntity()
        // Cancels a login screen left open by a test, so its callback cannot land in the next
        // test.
        LoginManager.getInstance().loginCancel()
    }

    /**
     * Polls up to 10 s, idling the main looper, and returns on timeout without failing.
     */
    private fun waitFor(count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (answers.size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun init() {
        PlatformChannelModule.realInit(object : IAccountModule.IAccountModuleInitCallback {
            override fun onSuccess(message: String?) { answers += "init" }
            override fun onFailure(code: Int, message: String?) { answers += "init failure $code" }
        })
        waitFor(1)
        // Init's answer is dropped, so the login assertions count only login answers.
        answers.clear()
    }

    @Test
    fun initWithoutAConfigUrlFailsAsAConfigError() {
        // A config without a `loadConfig` URL.
        ConfigCenter.load("""{"env":0,"urls":{}}""")
        PlatformChannelModule.realInit(object : IAccountModule.IAccountModuleInitCallback {
            override fun onSuccess(message: String?) {}
            override fun onFailure(code: Int, message: String?) { failed = codeOf(code) }
        })
        // The check runs right after `realInit` with no wait, so the failure has to be reported
        // synchronously. The account code is converted first with `codeOf`.
        assertEquals(ComboResultCode.COMBO_INIT_FAILED_SDK_CONFIG_ERROR, failed)
    }

    private fun codeOf(accountCode: Int) = AccountCallbackResultHelper.convertAccountCode2InitCode(accountCode)

    @Test
    fun aSavedAccountWithAValidTokenLogsInWithoutAScreen() {
        init()
        val held = AccountRoutes.addAccount("player@mail.test", "secret").apply { token = "t-1" }
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply {
            // The saved token matches the token the server holds for this account, which is the
            // path that needs no screen.
            uid = held.uid; token = "t-1"; type = 2; loginAccount = held.name
        }

        PlatformChannelModule.login(loginCallback)
        waitFor(1)

        assertEquals(1, answers.size)
        // The success message has to carry the account's uid.
        assertEquals(true, answers[0].startsWith("success") && answers[0].contains(held.uid))
        // After login, the module's account id is that uid.
        assertEquals(held.uid, PlatformChannelModule.accountId)
    }

    @Test
    fun aRefusedTokenOpensTheLoginScreenAndClosingItCancels() {
        init()
        val held = AccountRoutes.addAccount("other@mail.test", "secret").apply { token = "fresh" }
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply {
            // A saved token the server does not hold ("stale" versus "fresh").
            uid = held.uid; token = "stale"; type = 2
        }

        PlatformChannelModule.login(loginCallback)
        var started: android.content.Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s until the game activity starts the login screen.
        while (started == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(game).nextStartedActivity
            Thread.sleep(20)
        }

        // The started intent asks `SdkActivity` for the account login model.
        assertEquals(LoginManager.ACCOUNT_LOGIN_MODEL, started?.getStringExtra(SdkActivity.EXTRA_MODEL))
        LoginManager.getInstance().loginCancel()
        // Cancelling answers "cancel" with no main-looper idling, and it is the only answer given.
        assertEquals(listOf("cancel"), answers)
    }
}
