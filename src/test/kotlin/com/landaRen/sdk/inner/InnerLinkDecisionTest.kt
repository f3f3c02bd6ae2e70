/*
 * Checks the access decisions of three inner-link open configs: block-device, A/B test and memory.
 * The config JSON is written straight into the shared preferences that AbstractInnerLinkOpenConfig
 * reads. Each test stores JSON with stored, builds a config by name with a no-op listener, and
 * calls access with an AccessInfo. The memory rule matches the AccessInfo's first value against
 * config ids. The block rule reads the second and third values as device and OS version.
 */
package com.landaRen.sdk.inner

import android.app.Activity
import android.content.SharedPreferences
import com.landaRen.sdk.inner.api.AccessInfo
import com.landaRen.sdk.inner.api.IConfigInnerInterface
import com.landaRen.sdk.inner.impl.LinkInnerOpenABTestConfig
import com.landaRen.sdk.inner.impl.LinkInnerOpenBlockDeviceConfig
import com.landaRen.sdk.inner.impl.LinkInnerOpenMemoryConfig
import com.landaRen.sdk.inner.impl.abtract.AbstractInnerLinkOpenConfig
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InnerLinkDecisionTest {
    /**
     * No-op listener, since these tests only read stored values and never wait for a request
     * result.
     */
    private val api = object : IConfigInnerInterface {
        override fun notifyRequestResult(configName: String, config: String) {}
    }

    @Before
    fun host() {
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    /**
     * Stores [json] as the config named [name], as a finished request would, in the preferences
     * the configs hold (made once per class loader, so not necessarily this test's application).
     */
    private fun stored(name: String, json: String) {
        // prefs is a private static field, so it is reached by reflection and read with get(null).
        // commit writes synchronously, so the value is present before access runs.
        val field = AbstractInnerLinkOpenConfig::class.java.getDeclaredField("prefs").apply { isAccessible = true }
        (field.get(null) as SharedPreferences).edit().putString(name, json).commit()
    }

    @Test
    fun blockListDeniesAMatchingDeviceWithWildcardVersionOnly() {
        // Pixel 8 matches the listed device and * matches any OS version, so it is denied. Pixel 7
        // matches no entry and is allowed.
        stored("block", """{"switch":true,"deviceBlackConfigs":[{"device":"Pixel 8","osVersion":"*"}]}""")
        val config = LinkInnerOpenBlockDeviceConfig("block", api)
        assertFalse(config.access(AccessInfo("act", "Pixel 8", "14")))
        assertTrue(config.access(AccessInfo("act", "Pixel 7", "14")))
    }

    @Test
    fun blockListSwitchedOffAllowsEveryDevice() {
        // With switch false, even a full wildcard entry denies nothing.
        stored("block", """{"switch":false,"deviceBlackConfigs":[{"device":"*","osVersion":"*"}]}""")
        assertTrue(LinkInnerOpenBlockDeviceConfig("block", api).access(AccessInfo("act", "Pixel 8", "14")))
    }

    @Test
    fun abTestOpensOnlyWithSwitchOne() {
        val config = LinkInnerOpenABTestConfig("ab", api)
        // The same config object sees each new stored value. An empty value gives no access,
        // switch "1" opens it, and "0" closes it again.
        stored("ab", "")
        assertFalse(config.access(AccessInfo("act", "m", "v")))
        stored("ab", """{"config_id":"7","configs":{"switch":"1"}}""")
        assertTrue(config.access(AccessInfo("act", "m", "v")))
        stored("ab", """{"config_id":"7","configs":{"switch":"0"}}""")
        assertFalse(config.access(AccessInfo("act", "m", "v")))
    }

    @Test
    fun memoryRuleFollowsThePageEntry() {
        // Entry free has zero thresholds and opens. Entry never has mem_android -1 and stays
        // closed. An id with no entry at all is closed too.
        stored(
            "mem",
            """{"game_biz":"g","configs":[{"id":"free","mem_android":0,"mem_android_java_heap":0},""" +
                """{"id":"never","mem_android":-1,"mem_android_java_heap":100}]}"""
        )
        val config = LinkInnerOpenMemoryConfig("mem", api)
        assertTrue(config.access(AccessInfo("free", "m", "v")))
        assertFalse(config.access(AccessInfo("never", "m", "v")))
        assertFalse(config.access(AccessInfo("unknown", "m", "v")))
    }
}
