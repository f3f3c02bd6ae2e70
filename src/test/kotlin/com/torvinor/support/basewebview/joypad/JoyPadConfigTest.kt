/*
 * Checks that JoyPadConfig notifies only its latest subscriber, and only when a setting really
 * changes.
 */
package com.torvinor.support.basewebview.joypad

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class JoyPadConfigTest {

    @Test
    fun onlyARealChangeReachesTheLatestSubscriber() {
        val calls = mutableListOf<String>()
        val first: () -> Unit = { calls += "first" }
        val latest: () -> Unit = { calls += "latest" }
        JoyPadConfig.subscribeOnConfigChange(first)
        JoyPadConfig.subscribeOnConfigChange(latest)

        JoyPadConfig.setJoyPadEnable(1)
        // The same value again is no change, so it must add no second call.
        JoyPadConfig.setJoyPadEnable(1)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("latest"), calls)
        // JoyPadConfig is shared, so both subscribers are removed for later tests.
        JoyPadConfig.unsubscribeOnConfigChange(first)
        JoyPadConfig.unsubscribeOnConfigChange(latest)
    }
}
