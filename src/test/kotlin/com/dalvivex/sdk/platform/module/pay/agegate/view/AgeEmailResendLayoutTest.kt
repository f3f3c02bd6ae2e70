/*
 * One Robolectric test that builds AgeEmailResendLayout directly inside a plain activity and steps
 * the paused main looper through its cool-down. The button must be disabled and show the remaining
 * count at first, stay disabled after 2 s, and become enabled once 3.1 s in total have passed.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.view

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.landaren.sdk.platformmdkos.R
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The resend button stays off while the parent mail's cool-down runs. */
@RunWith(RobolectricTestRunner::class)
class AgeEmailResendLayoutTest {

    @Test
    fun resendIsEnabledOnlyAfterTheCoolDown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ComboApplication.setGameActivity(activity)
        // 3 is the cool-down count in seconds, as the timings below show; the email argument is
        // only displayed.
        val layout = AgeEmailResendLayout(activity, 3, "p***@example.com")
        activity.setContentView(layout)
        val button = layout.findViewById<TextView>(R.id.button_oversea_age_gate_email_input_confirm)
        val looper = shadowOf(Looper.getMainLooper())

        // idle() runs tasks already posted without moving the clock forward.
        looper.idle()
        assertFalse(button.isEnabled)
        // The button text is the failure message, so a failed run shows what it displayed.
        assertTrue(button.text.toString(), button.text.contains("3"))
        looper.idleFor(Duration.ofSeconds(2))
        assertFalse(button.isEnabled)
        // 2 s plus 1.1 s brings the clock to 3.1 s, just past the 3 s cool-down.
        looper.idleFor(Duration.ofMillis(1100))
        assertTrue(button.isEnabled)
    }
}
