/*
 * Calls the game-facing functions by name through MHYCombo.invoke after SDKConfig.init with a
 * plain test activity. Synchronous calls are checked by their returned strings, asynchronous ones
 * through the callback's results. Each result is parsed as JSON whose data field holds a second
 * JSON string, which answer unwraps after idling the main looper. The auto-test switch is cleared
 * after every test.
 */
package com.landaren.combo

import android.Manifest
import android.app.Activity
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The game's calls by name, through the start, as the example host makes them. */
@RunWith(RobolectricTestRunner::class)
class MHYComboTest {

    private val results = mutableListOf<Pair<String, JSONObject>>()
    private lateinit var game: Activity

    @Before
    fun start() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                results += funcName to JSONObject(result)
            }
        })
    }

    @After
    fun stopAutoTest() {
        // An empty string turns global auto test off again. Otherwise later tests would keep
        // getting mock answers like the pay_order one below.
        MHYCombo.invoke("launch_set_global_auto_test", "")
    }

    private fun answer(name: String): JSONObject {
        ShadowLooper.idleMainLooper()
        return JSONObject(results.last { it.first == name }.second.getString("data"))
    }

    @Test
    fun safeAreaComesBackToTheGame() {
        // 7 is the call index, and the answer arrives through the callback.
        MHYCombo.invoke("launch_get_safe_area", null, 7)

        val reply = answer("launch_get_safe_area")
        assertEquals(0, reply.getInt("retcode"))
        // The reported screenWidth equals the decor view's width.
        assertEquals(game.window.decorView.width, reply.getJSONObject("data").getInt("screenWidth"))
    }

    @Test
    fun permissionStateFollowsTheGrant() {
        assertEquals("false", MHYCombo.invoke("launch_is_permission_open", Manifest.permission.CAMERA))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("true", MHYCombo.invoke("launch_is_permission_open", Manifest.permission.CAMERA))
    }

    @Test
    fun vibrationTypeAndOpenUrl() {
        // The supported vibration type is one of "1", "2" or "3".
        assertTrue(MHYCombo.invoke("launch_get_vibration_supported_type", null) in setOf("1", "2", "3"))

        MHYCombo.invoke("launch_open_url", "https://example.org/page?open_bbs=0")
        // The view intent may be started from the activity or from the application context, so
        // both queues are checked.
        val opened = shadowOf(game).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/page?open_bbs=0", opened.dataString)
    }

    @Test
    fun autoTestMocksAndUnknownNames() {
        // An unknown name still answers through the callback, with retcode -1.
        MHYCombo.invoke("pay_nothing_here", null, 3)
        assertEquals(-1, answer("pay_nothing_here").getInt("retcode"))

        // With auto test on, pay_order answers with a mock that echoes index 4 and has ret 0 in
        // its data.
        MHYCombo.invoke("launch_set_global_auto_test", "true")
        MHYCombo.invoke("pay_order", "{}", 4)
        val mock = results.last { it.first == "pay_order" }.second
        assertEquals(4, mock.getInt("index"))
        assertEquals(0, JSONObject(mock.getString("data")).getInt("ret"))
    }
}
