/*
 * Checks the notice JS bridges. PushAnnListBridge records a pushed announcement as unread only
 * while enable_logout_ann_redpoint is on. ConsumeRedPointBridge clears the announcement whose
 * ann_id and remind_version it names. NoticeHandler.instance.unreadAnnouncements is the shared
 * state read after each step. The main looper is idled after each invoke so that posted work
 * finishes before the check.
 */
package com.torvinor.module.notice

import android.app.Activity
import com.landaren.combo.config.ConfigCenter
import com.torvinor.module.notice.js.ConsumeRedPointBridge
import com.torvinor.module.notice.js.PushAnnListBridge
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NoticeBridgesTest {

    /**
     * One announcement, id 7, with remind 1 and remind_version 2.
     */
    private val list = JSONObject("""{"list":[{"ann_id":7,"remind":1,"remind_version":2}],"total":1}""")

    /**
     * Each call reloads the whole config, so the env is repeated and only the switch changes.
     */
    private fun settings(redPoint: Boolean) =
        ConfigCenter.load("""{"env":1,"switches":{"enable_logout_ann_redpoint":$redPoint}}""")

    private fun unreadIds() = NoticeHandler.instance.unreadAnnouncements().map { it.annId }

    @Test
    fun redPointBridgesActOnlyWhenTheBoxFlagIsOn() {
        // The game's start, with a sink of its own for the red-point notices (not an earlier class's).
        SDKConfig.instance.init(Robolectric.buildActivity(Activity::class.java).create().get(), object : ComboCallback {
            override fun onResult(funcName: String, result: String) {}
        })
        settings(redPoint = false)
        // With the flag off, pushing the same list leaves no unread entries.
        PushAnnListBridge().invoke(null, list, null, null, null)
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Int>(), unreadIds())

        settings(redPoint = true)
        PushAnnListBridge().invoke(null, list, null, null, null)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(7), unreadIds())

        // The payload names id 7 and version 2, matching the pushed entry, so that entry is
        // cleared.
        ConsumeRedPointBridge().invoke(null, JSONObject("""{"ann_id":7,"remind_version":2}"""), null, null, null)
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Int>(), unreadIds())
    }
}
