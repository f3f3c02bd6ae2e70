/*
 * Opens deep links through SchemeActivity and checks that the listener for the link's host sees
 * only the first link and that the activity then finishes.
 */
package com.dalvivex.sdk.platform

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchemeActivityTest {

    /**
     * Builds the activity from a VIEW intent carrying the link and runs only its create step.
     */
    private fun open(link: String) =
        Robolectric.buildActivity(SchemeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            .create().get()

    @Test
    fun deepLinkReachesItsHostListenerOnceAndFinishes() {
        val seen = mutableListOf<String?>()
        // Registered on a separate instance, so the test relies on the listener outliving that
        // instance and reaching the activities opened below.
        SchemeActivity().registerDeepLinkListener(SchemeActivity.AUTH_HOST) { seen += it.getQueryParameter("ticket") }

        val first = open("app://auth?ticket=t1")
        open("app://auth?ticket=t2")

        assertEquals(listOf("t1"), seen)
        assertTrue(first.isFinishing)
    }
}
