package com.landaren.platform.account.oversea.sdk

import org.robolectric.RuntimeEnvironment
import com.landaren.platform.account.oversea.sdk.debug.SignInDebugHelper
import com.landaren.platform.account.oversea.sdk.domain.VerifyTokensCallback
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.manager.AccountManager
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenListCallback
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountStoreTest {

    private fun account(aid: String, loginType: LoginType = LoginType.PASSWORD.EMAIL) = Account(
        mid = "m$aid", aid = aid, email = "$aid@example.test", loginType = loginType,
        sToken = Token.SToken("s$aid"), lToken = Token.LToken("l$aid"),
    )

    @Before
    fun setUp() {
        TorvoVexInfo.applicationContext = RuntimeEnvironment.getApplication()
        AccountManager.init(RuntimeEnvironment.getApplication())
        AccountManager.clearSignInHistory()
        AccountManager.clearCurrentAccount()
    }

    @Test
    fun historyKeepsTheNewestTenAndOneEntryPerAccountAndLoginType() {
        (1..11).forEach { AccountManager.updateCurrentAccountAndSignInHistory(account("$it")) }
        AccountManager.updateCurrentAccountAndSignInHistory(account("11"))

        val aids = AccountManager.getSignInHistory().data.map { it.account.aid }
        assertEquals(10, aids.size)
        assertFalse("1" in aids)
        assertEquals(1, aids.count { it == "11" })
    }

    @Test
    fun debugHistoryKeepsTheNewestTenWhenAKeptNameIsSavedAgain() {
        (1..10).forEach { SignInDebugHelper.saveAccount("user$it", "pw$it") }
        SignInDebugHelper.saveAccount("user5", "new")

        val kept = SignInDebugHelper.getHistoryAccounts()
        assertEquals(10, kept.size)
        assertEquals("new", kept.single { it.username == "user5" }.password)
    }

    private class Result : VerifyTokenListCallback {
        var error: AccountException? = null
        var success = false
        override fun onSuccess() { success = true }
        override fun onFailure(exception: AccountException) { error = exception }
    }

    @Test
    fun expiredTokenForcesSignOut() {
        val acc = account("7")
        AccountManager.updateCurrentAccountAndSignInHistory(acc)
        val result = Result()
        VerifyTokensCallback(Ref.IntRef().apply { element = 1 }, acc, result)
            .onFailure(acc.lToken!!, AccountApiException(-3201, "expired"))

        assertEquals(-3201, result.error?.code)
        assertNull(AccountManager.getCurrentAccount())
    }

    @Test
    fun invalidLTokenIsDroppedWithoutSignOut() {
        val acc = account("8")
        AccountManager.updateCurrentAccountAndSignInHistory(acc)
        val result = Result()
        VerifyTokensCallback(Ref.IntRef().apply { element = 1 }, acc, result)
            .onFailure(acc.lToken!!, AccountApiException(-100, "invalid"))

        assertTrue(result.success)
        assertNull(AccountManager.getCurrentAccount()?.lToken)
        assertEquals("8", AccountManager.getCurrentAccount()?.aid)
    }
}
