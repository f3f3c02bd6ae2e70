/*
 * Drives the permission flow under Robolectric. A plain activity asks XPermissionV2Utils for the
 * camera permission, gets false and starts PermissionActivity. That screen is built from the
 * started intent, and onRequestPermissionsResult is then fed to it by hand. The callback records
 * each outcome by name, so a test can check both which answer came and that only one came. Whether
 * a refusal counts as denied or rejected depends on the rationale flag and on the slice flag in
 * PermissionV2ShowInfo.
 */
package com.landaren.platform.utilities.permissions

import android.app.Activity
import android.content.pm.PackageManager
import com.landaren.platform.utilities.permissions.inner.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionScreenTest {
    private val camera = android.Manifest.permission.CAMERA
    /**
     * Outcome names in order of arrival; tests compare the whole list, so an extra callback fails
     * them.
     */
    private val results = mutableListOf<String>()
    private val callback = object : IRequestPermissionV2ResultCallback {
        override fun onPermissionGranted() { results += "granted" }
        override fun onPermissionDenied() { results += "denied" }
        override fun onFailure() { results += "failure" }
        override fun onPermissionRejectRequest() { results += "reject" }
    }

    /**
     * Only the slice flag varies between tests; the texts stay fixed and the last argument is
     * null.
     */
    private fun showInfo(slice: Boolean) = PermissionV2ShowInfo(slice, "why", "", "", "cancel", "ok", null)

    /** Asks through the game activity and opens the permission screen it starts. */
    private fun openScreen(slice: Boolean): PermissionActivity {
        val game = Robolectric.buildActivity(Activity::class.java).create().get()
        // false means the permission is not held yet and a request was started, so
        // nextStartedActivity below holds the intent for the permission screen.
        assertFalse(XPermissionV2Utils.checkOrRequestPermission(game, camera, showInfo(slice), callback))
        val started = shadowOf(game).nextStartedActivity
        return Robolectric.buildActivity(PermissionActivity::class.java, started).create().get()
    }

    @Test
    fun screenAsksTheSystemWithItsRequestCode() {
        val screen = openScreen(slice = false)
        // Robolectric's shadow keeps the last requestPermissions call, so its code can be compared
        // with the screen's own requestCode.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(screen.requestCode, asked.requestCode)
        assertEquals(listOf(camera), asked.requestedPermissions.toList())
    }

    @Test
    fun refusalThatMayBeAskedAgainIsReportedAsDenied() {
        val screen = openScreen(slice = false)
        // With the rationale flag true, the system could still ask again, so the screen reports
        // the refusal as denied.
        shadowOf(screen.packageManager).setShouldShowRequestPermissionRationale(camera, true)
        screen.onRequestPermissionsResult(screen.requestCode, arrayOf(camera), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("denied"), results)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun finalRefusalInSliceModeIsReportedAsRejectedAndAnsweredOnce() {
        val screen = openScreen(slice = true)
        val code = screen.requestCode
        // No rationale flag is set here, so in slice mode this denial is final. The granted result
        // that follows must then be ignored, because only "reject" is recorded.
        screen.onRequestPermissionsResult(code, arrayOf(camera), intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.onRequestPermissionsResult(code, arrayOf(camera), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("reject"), results)
    }

    @Test
    fun resultForAnotherRequestCodeClosesWithoutAnswer() {
        val screen = openScreen(slice = false)
        // A result with a code other than the screen's own still finishes the screen, but no
        // callback fires.
        screen.onRequestPermissionsResult(screen.requestCode + 1, arrayOf(camera), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(results.isEmpty())
        assertTrue(screen.isFinishing)
    }
}
