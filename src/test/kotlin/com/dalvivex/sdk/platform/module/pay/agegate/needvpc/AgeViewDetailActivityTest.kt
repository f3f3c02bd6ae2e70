/*
 * A single Robolectric test that hosts SdkActivity on the view-detail screen, with the email input
 * screen as its back model and a ticket and a partly typed email as extras. Pressing back must
 * start SdkActivity on the email input screen carrying the same ticket and email, plus
 * age_gate_from_view_detail set to true, and must finish the host.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.needvpc

import android.content.Intent
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.module.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The view-detail screen of the payment age gate leads back to the parent email input. */
@RunWith(RobolectricTestRunner::class)
class AgeViewDetailActivityTest {

    @Test
    fun backReturnsToTheEmailInputWithTheTypedEmail() {
        // Screen models are fully qualified class names, so pkg must match the package of both
        // screens.
        val pkg = "com.dalvivex.sdk.platform.module.pay.agegate.needvpc"
        val intent = Intent(RuntimeEnvironment.getApplication(), SdkActivity::class.java)
            .putExtra(SdkActivity.EXTRA_MODEL, "$pkg.AgeViewDetailActivity")
            .putExtra(BaseActivity.EXTRA_BACK_MODEL, "$pkg.AgeEmailInputActivity")
            .putExtra("age_gate_ticket", "ticket-7")
            .putExtra("age_gate_input_data", "parent@exa")
        val host = Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()

        @Suppress("DEPRECATION")
        host.onBackPressed()

        // Taken from the host's own shadow, so only intents started by this activity are seen.
        val next = shadowOf(host).nextStartedActivity
        assertEquals("$pkg.AgeEmailInputActivity", next.getStringExtra(SdkActivity.EXTRA_MODEL))
        assertEquals("ticket-7", next.getStringExtra("age_gate_ticket"))
        assertEquals("parent@exa", next.getStringExtra("age_gate_input_data"))
        // The default false means the assertion fails if the flag is missing as well as when it is
        // false.
        assertTrue(next.getBooleanExtra("age_gate_from_view_detail", false))
        assertTrue(host.isFinishing)
    }
}
