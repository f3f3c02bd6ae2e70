/*
 * Covers the launch utilities, grey-feature check, SDK identity, plugin actions and three upload
 * paths. All of them are reached by name through MHYCombo.invoke after SDKConfig.init with a test
 * activity. Each test starts a local server with UploadRoutes, whose received map records request
 * bodies per path. The config aims the trace and telemetry URLs at that server and defines one
 * grey feature at 100 percent and one disabled. Synchronous calls return their answer directly.
 * Asynchronous ones land in results, which reply reads after idling the looper, and uploads are
 * polled with waitFor.
 */
package com.landaren.combo

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.telemetry.TelemetryReportWorker
import com.landaren.combo.telemetry.freshTelemetryReportWorker
import com.landaren.combo.tracer.DatauploadReporter
import com.landaren.combo.tracer.freshTraceReportWorker
import com.landaren.example.GameActivity
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.report.data.ReportEventRepository
import com.landaren.stub.server.StandInServer
import com.landaren.stub.server.UploadRoutes
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Launch utilities, grey check, identity, plugin actions and the uploads, through the start. */
@RunWith(RobolectricTestRunner::class)
class LaunchAndReportTest {

    /**
     * Raw result strings keyed by function name, in arrival order. reply and the later tests take
     * the last match.
     */
    private val results = mutableListOf<Pair<String, String>>()
    private lateinit var game: Activity
    private lateinit var base: String

    @Before
    fun start() {
        base = StandInServer.start()
        UploadRoutes.install()
        // percent 100 makes open_feature grey for every device, and enable false turns
        // closed_feature off.
        ConfigCenter.load(
            """{"env":0,"oversea":false,"game_biz":"test_global","urls":{"sdkTrackingUrl":"${base}trace/upload","trackingUrl":"${base}telemetry/tracking?"},
               "switches":{"drm_gray_config":{"open_feature":{"percent":100},"closed_feature":{"enable":false}}}}"""
        )
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKConfig.instance.init(game, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                results += funcName to result
            }
        })
    }

    /**
     * Idles the looper once, then throws NoSuchElementException if no answer for name has arrived.
     */
    private fun reply(name: String): JSONObject {
        ShadowLooper.idleMainLooper()
        return JSONObject(results.last { it.first == name }.second)
    }

    /**
     * Polls for up to about 5 seconds. Each round advances the main looper clock by 11 seconds, so
     * any task posted with the worker's delay becomes due.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // the event is stored on a writer thread first; then the worker's 10 s delay is let pass
        Thread.sleep(300)
        while (!what() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
            Thread.sleep(100)
        }
    }

    @Test
    fun notificationIsShownThenDeleted() {
        val manager = game.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 42 is the key both the show and delete calls use.
        MHYCombo.invoke("launch_show_notification", """{"id":42,"title":"Daily","content":"Resin is full"}""")
        assertNotNull(shadowOf(manager).getNotification(42))

        // Deleting takes the id as a plain string.
        MHYCombo.invoke("launch_del_notification", "42")
        assertEquals(null, shadowOf(manager).getNotification(42))
    }

    @Test
    fun notificationSettingOpensTheAppsPageWhenAllowed() {
        // With the permission granted, the setting call opens the app notification settings page
        // directly, with the package name as an extra.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MHYCombo.invoke("launch_open_notification_setting", null)
        val opened = shadowOf(game).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", opened.action)
        assertEquals(game.packageName, opened.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    @Test
    fun refusedPermissionOnThePermissionScreenComesBackAsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        // refused once, may be asked again: "denied" (1), not "rejected for good" (2)
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // The last argument is the call's index, which the plugin test below shows is echoed back.
        MHYCombo.invoke("launch_request_permission_v2", """{"permission":"${Manifest.permission.CAMERA}","request_info":{"requestDescription":"To scan codes"}}""", 5)
        val intent = shadowOf(game).nextStartedActivity
        assertTrue(intent.component!!.className.endsWith("PermissionActivity"))

        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(intent.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(screenClass, intent).setup().get()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Feeds the denial back as the system would. With rationale allowed this becomes answer 1,
        // and the screen finishes.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals("1", reply("launch_request_permission_v2").getString("data"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theExampleGameHandsThePermissionAnswersOn() {
        // Reloads the config as oversea before GameActivity starts. The example activity keeps its
        // own results list.
        ConfigCenter.load("""{"env":0,"oversea":true}""")
        val example = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // the system's answer to the permission screen the activity started: granted
        fun grant(): Int {
            // Takes the activity's latest start-for-result and answers it with the permission
            // names it asked for, all granted. It then runs the looper so the answer is delivered
            // and returns the request code.
            val asked = shadowOf(example).nextStartedActivityForResult
            shadowOf(example).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED)))
            ShadowLooper.idleMainLooper()
            return asked.requestCode
        }

        MHYCombo.invoke("launch_request_permission", Manifest.permission.CAMERA, 6)
        grant()
        // A granted camera permission answers "0".
        assertEquals("0", JSONObject(example.results.last { it.first == "launch_request_permission" }.second).getString("data"))

        // the notification request: its tips first, then the system's question
        MHYCombo.invoke("launch_open_notification_setting", null)
        ShadowLooper.idleMainLooper()
        // Clicks the positive button of the tips dialog, which leads on to the system permission
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The notification permission request uses request code 1200, and granting it reports
        // notificationSettingChange as "true".
        assertEquals(1200, grant())
        assertEquals("true", example.results.last { it.first == "notificationSettingChange" }.second)
    }

    @Test
    fun ratingBadgeIsShownOverTheGameAndHidden() {
        // The badge is added directly to the decor view. Counting children of its type checks that
        // it is added once and then removed completely.
        val decor = game.window.decorView as android.view.ViewGroup
        MHYCombo.invoke("launch_show_rating_badge", null)
        ShadowLooper.idleMainLooper()
        assertEquals(1, (0 until decor.childCount).count { decor.getChildAt(it) is com.dalvivex.sdk.platform.module.other.view.MovableImageFrameLayout })

        MHYCombo.invoke("launch_hide_rating_badge", null)
        ShadowLooper.idleMainLooper()
        assertEquals(0, (0 until decor.childCount).count { decor.getChildAt(it) is com.dalvivex.sdk.platform.module.other.view.MovableImageFrameLayout })
    }

    @Test
    fun greyCheckFollowsTheProductSwitch() {
        // DrmManager is initialised before the checks so it reads the grey config loaded in start.
        com.torvinor.framework.drm.DrmManager.init()
        assertEquals("true", MHYCombo.invoke("launch_is_gray", "open_feature"))
        assertEquals("false", MHYCombo.invoke("launch_is_gray", "closed_feature"))
        // A feature with no config entry is not grey.
        assertEquals("false", MHYCombo.invoke("launch_is_gray", "unknown_feature"))
    }

    @Test
    fun sdkIdentityIsStable() {
        // The device id is non-empty and identical across two calls in the same process.
        val first = JSONObject(MHYCombo.invoke("launch_get_sdk_info", null))
        val second = JSONObject(MHYCombo.invoke("launch_get_sdk_info", null))
        assertTrue(first.getString("device_id").isNotEmpty())
        assertEquals(first.getString("device_id"), second.getString("device_id"))
        assertFalse(first.getString("combo_version").isEmpty())
    }

    @Test
    fun pluginActionAnswersThroughTheTransferBridge() {
        // Index 9 comes back in the OnGetInvokeResponse envelope. An unknown element id gives
        // retcode -1, and doAction returns false.
        MHYCombo.invoke("plugin_do_action", """{"element_id":"Nowhere.button","params":{}}""", 9)
        val sent = JSONObject(results.last { it.first == "OnGetInvokeResponse" }.second)
        assertEquals(9, sent.getInt("index"))
        assertEquals(-1, JSONObject(sent.getString("data")).getInt("retcode"))
        assertFalse(ReplaceableUIManager.doAction("Nowhere.button", JSONObject(), NoCallback))
    }

    @Test
    fun accountEventsReachTheDataUpload() {
        MHYCombo.invoke("launch_get_sdk_info", null)
        // The account report uploads to the local server, and the repository is initialised with
        // the application before anything is reported.
        TorvoVexInfo.dataUploadUrl = base
        ReportEventRepository.init(RuntimeEnvironment.getApplication())
        // Counting before reporting means bodies left over from earlier tests can't satisfy the
        // wait.
        val before = UploadRoutes.count("loginsdk/dataUpload")
        ReportUtils.reportSignInApiCall()
        waitFor { UploadRoutes.count("loginsdk/dataUpload") > before }
        // The newest body on that path carries the sign_in_api_call event.
        assertTrue(UploadRoutes.received["loginsdk/dataUpload"]!!.last().contains("sign_in_api_call"))
    }

    @Test
    fun traceEventsReachTheTraceUpload() {
        MHYCombo.invoke("launch_get_sdk_info", null)
        val before = UploadRoutes.count("trace/upload")
        freshTraceReportWorker()
        DatauploadReporter.instance.recordEvent("""{"event_name":"launch_test","value":1}""")
        // earlier tests' stored events go first, 30 to a batch
        val sent = { UploadRoutes.received["trace/upload"].orEmpty().drop(before).any { it.contains("launch_test") } }
        waitFor(sent)
        assertTrue(sent())
    }

    @Test
    fun gameEventsReachTheTrackingStream() {
        MHYCombo.invoke("launch_get_sdk_info", null)
        // the worker keeps the environment of the process's first start: set up again as the start does here
        freshTelemetryReportWorker()
        // The environment passed is that of the config loaded in start, env 0.
        TelemetryReportWorker.setEnv(game.applicationContext, ConfigCenter.currentConfig().env)
        MHYCombo.invoke("tracer_record_game_event", """{"event_name":"boss_defeated"}""")
        // All tracking bodies are searched, since boss_defeated is recorded only in this test.
        val sent = { UploadRoutes.received["telemetry/tracking"].orEmpty().any { it.contains("boss_defeated") } }
        waitFor(sent)
        assertTrue(sent())
    }

    /**
     * Callback that ignores both outcomes, since only doAction's return value is checked.
     */
    private object NoCallback : com.landaren.combo.interf.INormalCallback {
        override fun onSuccess(result: String?) = Unit
        override fun onFailed(code: Int, e: Exception?) = Unit
    }
}
