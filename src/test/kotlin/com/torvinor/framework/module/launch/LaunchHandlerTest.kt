/*
 * Checks LaunchHandler.instance after SDKConfig has been set up with a ComboCallback that records
 * each (function name, result) pair. The tests cover three things. The first is the vibration type
 * derived from the device's vibrator. The second is the auto-test mock table set through
 * setGlobalAutoTest. The third is getSafeArea, whose answer reaches the game through that callback
 * as an index plus a JSON data string.
 */
package com.torvinor.framework.module.launch

import android.app.Activity
import android.content.Context
import android.os.Vibrator
import com.landaren.combo.base.IInvokeCallback
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchHandlerTest {

    private val results = mutableListOf<Pair<String, String>>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Every answer sent to the game is appended to results; the safe-area test reads only the
        // last one.
        SDKConfig.instance.init(activity, ComboCallback { name, result -> results += name to result })
    }

    @Test
    fun vibrationTypeFollowsWhatTheDeviceCanDo() {
        @Suppress("DEPRECATION")
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The shadow vibrator's flags are changed in place, and the checks run in order:
        // amplitude, then basic, then invalid.
        shadowOf(vibrator).setHasAmplitudeControl(true)
        assertEquals(LaunchHandler.VIBRATION_TYPE_AMPLITUDE, LaunchHandler.instance.getVibrationSupportedType())
        shadowOf(vibrator).setHasAmplitudeControl(false)
        assertEquals(LaunchHandler.VIBRATION_TYPE_BASIC, LaunchHandler.instance.getVibrationSupportedType())
        // Amplitude control is still off here; once the device has no vibrator at all, the type
        // becomes invalid.
        shadowOf(vibrator).setHasVibrator(false)
        assertEquals(LaunchHandler.VIBRATION_TYPE_INVALID, LaunchHandler.instance.getVibrationSupportedType())
    }

    @Test
    fun mockTableMocksByModuleAndAnExplicitMockWinsOverAnIgnoredModule() {
        val handler = LaunchHandler.instance
        // The table ignores the pay module, yet it lists pay_order with a mocked response.
        handler.setGlobalAutoTest(
            """{"ignoreModule":["pay"],"mockFunctions":[{"method":"pay_order","response":"{\"ret\":7}"}]}"""
        )
        // Cases: pay_order is mocked because it is listed explicitly. pay_query falls in the
        // ignored pay module, so it is not mocked. login_init and notice_open are in modules that
        // are not ignored, so they are mocked. A name without an underscore is not mocked.
        assertTrue(handler.needMockFunction("pay_order"))
        assertFalse(handler.needMockFunction("pay_query"))
        assertTrue(handler.needMockFunction("login_init"))
        assertTrue(handler.needMockFunction("notice_open"))
        assertFalse(handler.needMockFunction("nounderscore"))

        // With false, the response is wrapped as an index of 3 plus the raw response as data; with
        // true, it comes back unwrapped.
        val wrapped = JSONObject(handler.mockFunctionDueAutoTest("pay_order", 3, false))
        assertEquals(3, wrapped.getInt("index"))
        assertEquals("{\"ret\":7}", wrapped.getString("data"))
        assertEquals("{\"ret\":7}", handler.mockFunctionDueAutoTest("pay_order", 3, true))

        // The string "false" turns the mock mode off, so even the listed function is no longer
        // mocked.
        handler.setGlobalAutoTest("false")
        assertFalse(handler.needMockFunction("pay_order"))
    }

    @Test
    fun safeAreaWithoutCutoutIsTheWholeViewAndReachesTheGame() {
        // The index 5 comes back in the outer result, so the game can match the answer to its
        // call.
        LaunchHandler.instance.getSafeArea(IInvokeCallback(5, "launch_get_safe_area"))

        val (name, result) = results.last()
        assertEquals("launch_get_safe_area", name)
        val outer = JSONObject(result)
        assertEquals(5, outer.getInt("index"))
        val body = JSONObject(outer.getString("data"))
        assertEquals(0, body.getInt("retcode"))
        val area = body.getJSONObject("data")
        // Without a cutout, x is 0 and the width and height equal the screen's.
        assertEquals(0, area.getInt("x"))
        assertEquals(area.getInt("screenWidth"), area.getInt("width"))
        assertEquals(area.getInt("screenHeight"), area.getInt("height"))
    }
}
