/*
 * Checks the grey release in DrmManager. With the drm_gray_config rules loaded, isGray is true for
 * the feature at percent 100 that has no other limit. It is false at percent 0, with enable false,
 * with a manufacturer list naming another maker, and for a feature with no rule. Each isGray call
 * sends one report with a feature_id through H5LogProxy.reporter, which the test swaps for a
 * collecting one and clears at the end.
 */
package com.torvinor.framework.drm

import android.app.Activity
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.traceapi.IComboReportInterface
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrmManagerTest {

    @Test
    fun greyReleaseFollowsTheRulesAndReportsEachCheck() {
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        ConfigCenter.load(
            """{"switches":{"drm_gray_config":{
                "all_in":{"percent":100},
                "none_in":{"percent":0},
                "switched_off":{"percent":100,"enable":false},
                "other_maker":{"manufacturers":["nobody"]}}}}"""
        )
        val reports = mutableListOf<JSONObject>()
        // The reporter is set before DrmManager.init, and each event string is parsed as JSON.
        // Events without a feature_id are other reports and are filtered out below.
        H5LogProxy.reporter = object : IComboReportInterface<String> {
            override fun init(context: android.content.Context) {}
            override fun recordEvent(event: String) { reports += JSONObject(event) }
        }
        DrmManager.init()

        assertTrue(DrmManager.isGray("all_in"))
        assertFalse(DrmManager.isGray("none_in"))
        assertFalse(DrmManager.isGray("switched_off"))
        assertFalse(DrmManager.isGray("other_maker"))
        assertFalse(DrmManager.isGray("no_rule"))

        val grayReports = reports.filter { it.has("feature_id") }
        // One report per call, in call order, including one for the unknown "no_rule".
        assertEquals(listOf("all_in", "none_in", "switched_off", "other_maker", "no_rule"), grayReports.map { it.getString("feature_id") })
        // is_gray is reported as the string "true", not as a JSON boolean.
        assertEquals("true", grayReports.first().getString("is_gray"))
        // The reporter is a static field, so resetting it keeps the collecting one from reaching
        // later tests in the same JVM.
        H5LogProxy.reporter = null
    }
}
