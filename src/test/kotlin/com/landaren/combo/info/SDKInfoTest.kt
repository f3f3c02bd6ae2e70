package com.landaren.combo.info

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SDKInfoTest {

    @Test
    fun callerDeviceIdWinsAndIsUrlEncoded() {
        SDKInfo.callerInfo.deviceId = "a b/c"
        assertEquals("a+b%2Fc", SDKInfo.deviceId())
        SDKInfo.callerInfo.deviceId = ""
    }

    @Test
    fun unsetSubChannelFallsBackToTheOfficialPackageChannel() {
        // no combo_sdk_area resource: the package area stays "cn", whose official channel is 1
        assertEquals(1, SDKInfo.subChannelId())
    }
}
