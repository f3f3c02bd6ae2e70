package com.landaren.combo.account.os

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.coordinator.SdkActivityUIEvent
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaRen.support.utils.ActivityManager
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.BaseActivityComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.plugin.ui.UIStack
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.webview.TorvoVexWebView
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.BindRoutes
import com.landaren.stub.server.PassportRoutes
import com.landaren.stub.server.StandInServer
import com.landaren.stub.server.UploadRoutes
import com.torvinor.framework.ComboCallback
import com.torvinor.openapi.ComboApplication
import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.passport.platform.os.PassportPlatformOSHandler
import com.torvovex.guest.GuestAccountManager
import com.torvovex.ui.custom.PassportConsts
import com.torvovex.ui.custom.PassportOSWebHelper
import com.torvovex.ui.custom.PassportWebContainer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The game's start that the login tests share: the game's activity, SDKConfig.init with a callback
 * that keeps each answer, settings pointing at the stand-in servers (account, bind, passport,
 * uploads), login_init, no saved or current account and no SDK screen open; afterwards the login
 * ends and passport is left off.
 */
abstract class GameStartTest(
    /** Top-level settings keys that a test class adds, each JSON member followed by a comma. */
    private val extraSettings: String = "",
    /** How far the main looper's clock moves at each wait step (null: only what is due runs). */
    private val step: Duration? = null,
) {
    protected lateinit var game: Activity
    protected lateinit var base: String
    protected val results = mutableListOf<Pair<String, JSONObject>>()
    /** The names of the notices the SDK pushed on its own with a payload that is no JSON. */
    protected val notices = mutableListOf<String>()

    @Before
    fun startTheGame() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                // Notices the SDK pushes on its own (such as the red point) carry no "data".
                if (!result.startsWith("{")) notices += funcName
                else JSONObject(result).optString("data").ifEmpty { null }?.let { results += funcName to JSONObject(it) }
            }
        })
        base = StandInServer.start()
        AccountRoutes.install()
        BindRoutes.install()
        PassportRoutes.install()
        UploadRoutes.install()
        PassportRoutes.loadKey(javaClass.getResource("/account/passport_rsa_private_pkcs8.pem")!!.readText())
        AccountRoutes.loadKey(javaClass.getResource("/account/account_rsa_private_pkcs8.pem")!!.readText())
        loadSettings()
        MHYCombo.invoke("login_init", null, 1)
        waitFor(1)
        results.clear()
        usePassport(false)
        deleteLegacyAccounts()
        LoginManager.getInstance().logout()
        noSdkScreenOpen()
        // The saved-account list is the SDK's own (where an earlier class left a game's in its place).
        ReplaceableUIManager.registerInterfaceImpl(SdkActivityUIEvent("Login.OverseaAccountListLogin", MDKOSRouter.SELECT_UI))
    }

    @After
    fun endTheGame() {
        LoginManager.getInstance().loginCancel()
        PlatformChannelModule.logout(null)
        ReplaceableUIManager.closeToastWithLoading()
        shadowOf(Looper.getMainLooper()).idle()
        // The passport module is left off and without server settings, bound to no test's servers.
        ConfigCenter.load("""{"env":0,"urls":{}}""")
        usePassport(false)
    }

    /** The settings pointing at the stand-in servers, with [extra] top-level keys besides the class's. */
    protected fun loadSettings(extra: String = "") = ConfigCenter.load(
        """{$extraSettings$extra"env":0,"app_key":"test-key","passport_app_id":"1","passport_env":2,"game_biz":"test_global",
          "account_rsa_public_key":"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDaZrYGK/r46vZih0OrPiZHAJ6hrmb46JvU6hmcAwYLWaSbTU3H2lLoC6woUIXsQbNm3diUISpfwyllQ22wwRlqp3Q2iNidbXOfAUuLWGTslOq6adGZpoG3rI3N+HP/+qhCviWJb8mvalDuQ5tWWfZ99D8Dct2UG5zIDdjZGDfGdwIDAQAB","urls":{
          "accountApi":"$base","loadConfig":"${base}combo/init/loadConfig","realNameURL":"${base}web/realName?from=sdk",
          "koreaRealName":"${base}web/realName/kr?","abtestUrl":"${base}abtest/config",
          "h5InnerOpenBlackDeviceConfig":"${base}inner-open/blackDevice","h5InnerOpenMemConfig":"${base}inner-open/memory",
          "passportApi":"$base","passportBox":"$base","passportStaticConfig":"$base",
          "passportDataUpload":"$base","passportWeb":"${base}web/passport/"}}"""
    )

    /**
     * Installs the passport module switched [on] or off; on, it starts with no saved account (and
     * the legacy account list already migrated, as after an earlier session).
     */
    protected fun usePassport(on: Boolean) {
        PassportPlatformOSHandler.install(game, PassportOSWebHelper(), enabled = on)
        if (on) {
            GuestAccountManager.deleteGuestAccount()
            PassportOSHelper.passportPlatform()!!.deleteAllAccounts()
            PassportOSHelper.passportPlatform()!!.accountListMigrationStatus = true
        }
    }

    /** Signs [name] in with the account SDK, as an earlier session of the game did. */
    protected fun signedInBefore(name: String): PassportRoutes.Account {
        val held = PassportRoutes.addAccount("$name${System.nanoTime()}@mail.test", "right-pass")
        var signedIn = false
        PassportOSHelper.passportPlatform()!!.appLoginByPassword(held.name, "right-pass", LoginType.PASSWORD.EMAIL) { signedIn = true }
        while (!signedIn) idle()
        return held
    }

    /** No legacy account saved by an earlier test is signed in again. */
    protected fun deleteLegacyAccounts() =
        AccountEntityDaoImpl().run { getAllByTypesOrderByLoginTime(1, 2, 3, 4, 5, 6).forEach { deleteById(it.id) } }

    protected fun idle(times: Int = 10) = repeat(times) {
        step?.let { shadowOf(Looper.getMainLooper()).idleFor(it) } ?: shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    /** Runs the main looper until [check] holds, for ten seconds at most. */
    protected fun waitUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) idle(1)
    }

    /** Waits for [count] answers (to [name] only, when given). */
    protected fun waitFor(count: Int, name: String? = null) =
        waitUntil { results.count { name == null || it.first == name } >= count }

    /** The next screen started whose [key] extra is [value] (earlier ones are passed over). */
    protected fun started(value: String, key: String = SdkActivity.EXTRA_MODEL): Intent {
        var found: Intent? = null
        waitUntil {
            found = generateSequence { shadowOf(game).nextStartedActivity }.firstOrNull { it.getStringExtra(key) == value }
            found != null
        }
        return found ?: throw AssertionError("$value did not open")
    }

    /** Opens the passport web [page] that was asked for: its intent, and the bridge its script posts to. */
    protected fun passportPage(page: String): Pair<Intent, JsBridge> {
        val intent = started(page, PassportConsts.WEB_PAGE)
        val host = Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()
        val webView: TorvoVexWebView = (shadowOf(host).contentView as PassportWebContainer).webView
        return intent to shadowOf(webView).getJavascriptInterface(TorvoVexWebView.JS_OBJECT_NAME) as JsBridge
    }

    /** The page's result message of [type] (the resultCallback bridge) with [data]. */
    protected fun JsBridge.result(type: String, data: JSONObject = JSONObject()) =
        postMessage(JSONObject().put("type", "resultCallback")
            .put("data", JSONObject().put("type", type).put("retcode", 0).put("data", data)).toString())

    /** The login answer: its retcode and the login data the game gets (empty on failure). */
    protected fun loginAnswer(): Pair<Int, JSONObject> {
        val (_, data) = results.single { it.first == "login_login" }
        return data.getInt("retcode") to (data.optJSONObject("data")?.optJSONObject("data") ?: JSONObject())
    }

    /** The login answer's retcode and the account id the game gets. */
    protected fun loginOpenId(): Pair<Int, String> = loginAnswer().let { (code, login) -> code to login.optString("open_id") }
}

/** As at a game's start: no SDK screen or UI counts as open (earlier classes leave theirs open). */
fun noSdkScreenOpen() {
    (ActivityManager::class.java.getDeclaredField("activities").apply { isAccessible = true }
        .get(ActivityManager.getInstance()) as MutableMap<*, *>).clear()
    UIStack.uiStacks.clear()
}

/**
 * The SDK follows the screens of this test's app: its lifecycle trackers register once a process,
 * on the first test's app, and are registered again here.
 */
fun followScreens(game: Activity) {
    listOf(ComboApplication::class.java to "lifecycleRegistered", BaseActivityComboUIEvent::class.java to "registered")
        .forEach { (owner, flag) -> owner.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false) }
    ComboApplication.setGameActivity(game)
}
