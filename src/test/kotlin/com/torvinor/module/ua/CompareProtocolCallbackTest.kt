/*
 * Checks how CompareProtocolCallback weighs a cached agreement against the server's version and
 * what it saves. The compare helper runs one comparison and returns the entry handed to the save
 * function, or null if nothing was saved.
 */
package com.torvinor.module.ua

import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.module.ua.data.UserAgreementEntity
import com.torvinor.module.ua.data.UserAgreementInfoEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompareProtocolCallbackTest {

    private fun server(modified: Boolean, major: Long, minimum: Long) = UserAgreementInfoEntity(
        modified, UserAgreementEntity().apply { setMajor(major); setMinimum(minimum) }
    )

    private fun compare(cached: UserAgreementCacheEntity?, answer: UserAgreementInfoEntity): UserAgreementCacheEntity? {
        var saved: UserAgreementCacheEntity? = null
        // saved is read right after onSuccess returns, so this relies on the save function being
        // called synchronously.
        CompareProtocolCallback(cached, false) { saved = it }.onSuccess(answer)
        return saved
    }

    @Test
    fun newerServerMajorMakesAnAcceptedAgreementShowAgainAsAnUpdate() {
        // Worked case: cached major 1, accepted (-1); server major 2 gives saved major 2, needShow
        // 1 and isUpdate.
        val saved = compare(UserAgreementCacheEntity(major = 1, minimum = 0, needShow = -1), server(true, 2, 0))!!
        assertEquals(2L, saved.major)
        assertEquals(1, saved.needShow)
        assertTrue(saved.isUpdate)
    }

    @Test
    fun newerMinimumKeepsTheAcceptanceAndAnUnchangedVersionSavesNothing() {
        val saved = compare(UserAgreementCacheEntity(major = 1, minimum = 0, needShow = -1), server(true, 1, 3))!!
        assertEquals(3L, saved.minimum)
        assertEquals(-1, saved.needShow)
        assertFalse(saved.isUpdate)

        // Server not modified and both numbers equal (1 and 3): nothing is saved.
        assertNull(compare(UserAgreementCacheEntity(major = 1, minimum = 3, needShow = -1), server(false, 1, 3)))
    }
}
