/*
 * Opens the bind-email screen inside SdkActivity for a logged-in account, asks the local bind
 * routes for a code, types it back, and checks that the server binds the typed address and the
 * screen finishes. The views helper flattens the window's view tree so that fields and buttons can
 * be found by type and text. waitUntil pumps the main looper while the server answers.
 */
package com.dalvivex.sdk.platform.module.bind

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.landaren.combo.config.ConfigCenter
import com.landaren.stub.server.BindRoutes
import com.landaren.stub.server.StandInServer
import com.torvinor.openapi.ComboApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The hosted bind-email screen (opened by the legacy new-device remind): code by mail, then the bind. */
@RunWith(RobolectricTestRunner::class)
class BindEmailScreenTest {

    @After
    fun tearDown() {
        // Clears the account set by the test so it does not leak into later tests.
        SdkConfig.getInstance().clearCurrentAccountEntity()
    }

    @Test
    fun theMailedCodeBindsTheTypedEmailAndClosesTheScreen() {
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        val base = StandInServer.start()
        BindRoutes.install()
        ConfigCenter.load("""{"env":0,"urls":{"accountApi":"$base"}}""")
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = "u-screen"; token = "t-screen"; name = "screen"; type = 2 }
        // The model extra names the page class that SdkActivity should host.
        val intent = Intent().putExtra(SdkActivity.EXTRA_MODEL, BindEmailActivity::class.java.name).putExtra("bind_email_source", 1)
        val controller = Robolectric.buildActivity(SdkActivity::class.java, intent).setup()
        val host = controller.get()
        val views = views(host.window.decorView)
        // Destructuring takes the first two edit texts in tree order, email then code, and throws
        // if there are fewer than two.
        val (email, code) = views.filterIsInstance<EditText>()
        // Finds a button by its localized label; first() throws if none matches.
        fun button(key: String) = views.filterIsInstance<Button>().first { it.text == OSTools.getString(key) }

        email.setText("screen@mail.test")
        button("input_get_code").performClick()
        // The server keeps the code it issued for each address, and the test reads the code from
        // there.
        waitUntil { BindRoutes.codes["screen@mail.test"] != null }
        code.setText(BindRoutes.codes["screen@mail.test"])
        button("bind_email_oversea").performClick()
        waitUntil { host.isFinishing }
        assertEquals("screen@mail.test", BindRoutes.emails["u-screen"])
        assertTrue(host.isFinishing)
        // Runs the rest of the lifecycle so the activity is torn down before the next test.
        controller.pause().stop().destroy()
    }

    /**
     * Returns the view and all its descendants in pre-order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
