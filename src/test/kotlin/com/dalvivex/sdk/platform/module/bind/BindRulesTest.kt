/*
 * Checks when the bind-email reminder and the new-device reminder are due, how the user centre
 * answers its callback, and when bindEmail refuses. Setup sets a fixed account as current on a
 * fresh game activity. Tests change that account's fields or the loaded switches, and teardown
 * logs out.
 */
package com.dalvivex.sdk.platform.module.bind

import android.app.Activity
import com.dalvivex.sdk.platform.callback.UserCenterCallback
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.other.DeviceSafeManager
import com.dalvivex.sdk.platform.module.other.UserCenterManager
import com.dalvivex.sdk.platform.module.web.WebManager
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.account.os.PlatformChannelModule
import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules behind the bind and account-security follow-ups and the user centre's answer. */
@RunWith(RobolectricTestRunner::class)
class BindRulesTest {

    private lateinit var game: Activity
    /**
     * Set as current in setUp; tests change its fields in place, and the managers see the change.
     */
    private val account = AccountEntity().apply { uid = "u-rules"; token = "t-rules"; name = "ruler"; type = 2 }

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        ComboApplication.setGameActivity(game)
        SdkConfig.getInstance().currentAccountEntity = account
    }

    @After
    fun tearDown() {
        LoginManager.getInstance().logout()
    }

    @Test
    fun theBindEmailReminderWaitsWholeDaysOfItsIntervalUnlessSkippingIsDisabled() {
        // An interval of 3.7 counts as 3 whole days: 2.5 days after the last dialog the reminder
        // is not due, and 3.1 days after it the reminder is due, although 3.1 is below 3.7.
        ConfigCenter.load("""{"env":0,"switches":{"email_bind_remind":true,"email_bind_remind_interval":3.7}}""")
        // With no saved dialog time, the reminder is due at once.
        PreferenceTools.remove(game, "oversea_bind_email_dialog_time_u-rules")
        assertTrue(BindManager.instance.needBindEmail())

        // 2_500 * 86_400 ms is 2.5 days, and 3_100 * 86_400 ms below is 3.1 days.
        PreferenceTools.saveLong(game, "oversea_bind_email_dialog_time_u-rules", System.currentTimeMillis() - 2_500 * 86_400L)
        assertFalse(BindManager.instance.needBindEmail())
        PreferenceTools.saveLong(game, "oversea_bind_email_dialog_time_u-rules", System.currentTimeMillis() - 3_100 * 86_400L)
        assertTrue(BindManager.instance.needBindEmail())

        // A dialog just shown would hold the reminder back, but with skipping disabled the
        // reminder is due anyway until the account has an email.
        PreferenceTools.saveLong(game, "oversea_bind_email_dialog_time_u-rules", System.currentTimeMillis())
        ConfigCenter.load("""{"env":0,"switches":{"email_bind_remind":true,"email_bind_remind_interval":3,"disable_email_bind_skip":true}}""")
        assertTrue(BindManager.instance.needBindEmail())
        account.email = "ruler@mail.test"
        assertFalse(BindManager.instance.needBindEmail())
    }

    @Test
    fun onlyAnAccountWithNeitherEmailNorMobileIsRemindedOfNewDevices() {
        // The account starts with neither email nor mobile, so the reminder is due; a mobile alone
        // stops it, and with no current account it is not due.
        assertTrue(DeviceSafeManager.instance.needDeviceRemind())
        account.mobile = "5550100"
        assertFalse(DeviceSafeManager.instance.needDeviceRemind())
        SdkConfig.getInstance().clearCurrentAccountEntity()
        assertFalse(DeviceSafeManager.instance.needDeviceRemind())
    }

    @Test
    fun aGuestsUserCentreCarriesNoTokenAndItsResultIsAnsweredOnce() {
        // Type 3 makes the opened URL carry empty uid and token values.
        account.type = 3
        val answers = mutableListOf<String>()
        UserCenterManager.getInstance().openUserCenter(object : UserCenterCallback {
            override fun onSuccess(msg: String?) { answers += "ok $msg" }
            override fun onFailed(code: Int, msg: String?) { answers += "failed $code $msg" }
        })
        val intent = shadowOf(game).nextStartedActivity
        // The user centre opens as an activity on the game, with its URL and callback index in the
        // extras.
        assertTrue(intent.getStringExtra(WebManager.EXTRA_URL)!!.contains("uid=&token=&"))

        val index = intent.getStringExtra(WebManager.EXTRA_CALLBACK_INDEX)!!
        // Only the first result reaches the callback; the later close with code 0 is dropped.
        UserCenterManager.getInstance().onCallback(index, -1, "Token Error")
        UserCenterManager.getInstance().onCallback(index, 0, "User Close")
        assertEquals(listOf("failed -1 Token Error"), answers)
    }

    @Test
    fun bindEmailNeedsALoginAndIsSkippedForAnAccountThatHasOne() {
        val codes = mutableListOf<Int>()
        // Logged out, bindEmail answers NOT_LOGGED_IN; after a login with an account that has an
        // email, it answers ALREADY_BOUND, and the codes are kept in call order.
        LoginManager.getInstance().logout()
        PlatformChannelModule.bindEmail { code, _ -> codes += code }
        SdkConfig.getInstance().currentAccountEntity = account.apply { email = "ruler@mail.test" }
        LoginManager.getInstance().loginResult(account.uid, account.token, false, "US")
        PlatformChannelModule.bindEmail { code, _ -> codes += code }
        assertEquals(listOf(PlatformChannelModule.NOT_LOGGED_IN, PlatformChannelModule.ALREADY_BOUND), codes)
    }
}
