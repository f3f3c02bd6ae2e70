/*
 * Checks what UserAgreementHandler stores and reports when an agreement is accepted before login
 * and refused for an account. Both answers go through the UA repository and the callback
 * registered with CallbackManager.
 */
package com.torvinor.module.ua

import android.app.Activity
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgreementAnswerTest {

    /**
     * A getter, so each use asks ServiceLocator again rather than keeping one repository.
     */
    private val repository get() = ServiceLocator.provideUaRepository()

    @Before
    fun setUp() {
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).create().get())
        UAContext.setAppId("7")
    }

    @Test
    fun acceptStoresMinusOneForThePreLoginEntryAndRefuseStoresOneForTheAccount() {
        val heard = mutableListOf<String>()
        CallbackManager.registerCallback(object : IUAResultCallback {
            override fun onShown() {}
            override fun onSkip(message: String?) {}
            override fun onAccept() { heard += "accept" }
            override fun onRefuse() { heard += "refuse" }
        })

        // A pre-login accept writes the external entry with needShow -1 and tells the registered
        // callback.
        UserAgreementHandler.instance.onAccept(false, null, null, null, false)
        assertEquals(-1, repository.getExternalUserAgreementInfo()!!.needShow)
        assertEquals(listOf("accept"), heard)

        // Seeded as accepted (-1) at major 3; the refusal must turn needShow to 1 and leave the
        // major alone.
        repository.saveInternalUserAgreementInfo("u1", UserAgreementCacheEntity(major = 3, needShow = -1))
        UserAgreementHandler.instance.onRefuse("u1", null)
        val account = repository.getInternalUserAgreementInfo("u1")!!
        assertEquals(1, account.needShow)
        assertEquals(3L, account.major)
        // The accept cleared the callback, so the refusal reaches nobody.
        assertEquals(listOf("accept"), heard)
    }
}
