/*
 * Drives UserCenterWebClient's shouldOverrideUrlLoading with command URLs built from
 * BaseWebClient.URL_KEY. An anonymous subclass overrides every hook to append a line to calls, so
 * the test sees which result was recorded and which action followed. A URL starting with the key
 * is consumed and returns true. An ordinary https link returns false, so the WebView loads it
 * itself.
 */
package com.dalvivex.sdk.platform.module.web.webclient

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The user centre page's command URLs: which action runs and what result is recorded. */
@RunWith(RobolectricTestRunner::class)
class UserCenterWebClientTest {

    /**
     * Ordered log of hook calls. The assertions compare whole lists, so both order and count of
     * calls matter.
     */
    private val calls = mutableListOf<String>()

    private val client = object : UserCenterWebClient() {
        override fun setCallbackResult(retCode: Int, retMessage: String) { calls += "result $retCode $retMessage" }
        override fun logout() { calls += "logout" }
        override fun changePwd(token: String) { calls += "changePwd $token" }
        override fun tokenError() { calls += "tokenError" }
        override fun tokenInvalid(errMsg: String) { calls += "tokenInvalid $errMsg" }
        override fun bindGoogle() { calls += "bindGoogle" }
        override fun bindFacebook() { calls += "bindFacebook" }
        override fun bind() { calls += "bind" }
        override fun unRegister() { calls += "unRegister" }
    }

    private val view = WebView(RuntimeEnvironment.getApplication())

    @Test
    fun commandsRunTheirActionAfterRecordingTheResult() {
        // account_delete maps to unRegister. login with a token query maps to changePwd with that
        // token's value, here t2.
        assertTrue(client.shouldOverrideUrlLoading(view, BaseWebClient.URL_KEY + "account_delete"))
        assertTrue(client.shouldOverrideUrlLoading(view, BaseWebClient.URL_KEY + "login?token=t2"))
        // For each command the result is recorded before its action runs, so each result line
        // comes first in its pair.
        assertEquals(listOf("result 0 Account Delete", "unRegister", "result 0 Change PWD Success", "changePwd t2"), calls)
    }

    @Test
    fun tokenInvalidWithoutMessageIsConsumedButRunsNothing() {
        // token_invalid without a message still records a result, but it calls neither
        // tokenInvalid nor tokenError.
        assertTrue(client.shouldOverrideUrlLoading(view, BaseWebClient.URL_KEY + "token_invalid"))
        assertEquals(listOf("result 0 Token Invalid"), calls)
        // Not a command: an ordinary page link loads in place.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/help"))
    }
}
