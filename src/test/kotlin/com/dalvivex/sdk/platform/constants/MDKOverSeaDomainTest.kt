/*
 * Loads configured URLs, lets MDKOverSeaDomain.setEnv read them, and checks the query suffixes its
 * getters append; the SDK language set before setEnv supplies the lang parameter, and teardown
 * clears it.
 */
package com.dalvivex.sdk.platform.constants

import com.dalvivex.sdk.platform.config.SdkConfig
import com.landaren.combo.config.ConfigCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MDKOverSeaDomainTest {
    @After
    fun tearDown() {
        SdkConfig.getInstance().setLang(null)
    }

    @Test
    fun setEnvAppendsTheFixedSuffixesToTheConfiguredUrls() {
        ConfigCenter.load(
            """{"env":0,"urls":{"koreaRealName":"http://127.0.0.1:1/kr?","jpPayAgeLimit":"http://127.0.0.1:1/age?x=1"}}"""
        )
        SdkConfig.getInstance().setLang("ko")

        MDKOverSeaDomain.setEnv()

        // The configured Korea URL already ends in a question mark, so lang follows it directly;
        // needGuardian=true is added only when the flag is true.
        assertEquals(
            "http://127.0.0.1:1/kr?lang=ko&uid=u1&token=t1&needGuardian=true",
            MDKOverSeaDomain.getKoreaRealNameUrl("u1", "t1", true)
        )
        assertEquals(
            "http://127.0.0.1:1/kr?lang=ko&uid=u1&token=t1",
            MDKOverSeaDomain.getKoreaRealNameUrl("u1", "t1", false)
        )
        // The expected URL keeps the configured query and adds uid and token after an ampersand.
        assertEquals("http://127.0.0.1:1/age?x=1&uid=u1&token=t1", MDKOverSeaDomain.getPayLimitUrl("u1", "t1", "ja"))
    }
}
