/*
 * Checks the age-gate interceptor on an OkHttp client against a MockWebServer. For some request
 * paths it adds lrsag=1 to the query. A reply with the x-rpc-lrsag header of "1" marks the user
 * MINOR in LogRetentionHelper, and later requests then carry both the query and the header. That
 * mark is process-wide state, so it is reset before and after each test, and the API base is
 * pointed at the mock server before the client is built.
 */
package com.landaren.platform.account.oversea.sdk

import com.landaren.platform.account.oversea.sdk.internal.shared.network.AgeGateInterceptor
import com.landaren.platform.utilities.LogRetentionHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgeGateInterceptorTest {
    private val server = MockWebServer()
    private lateinit var client: OkHttpClient

    @Before
    fun setUp() {
        server.start()
        // Points the SDK's API base at the mock server, so the requests below fall under that
        // base.
        TorvoVexInfo.apiUrl = server.url("/").toString()
        LogRetentionHelper.resetLrsag()
        client = OkHttpClient.Builder().addInterceptor(AgeGateInterceptor()).build()
    }

    @After
    fun tearDown() {
        server.shutdown()
        LogRetentionHelper.resetLrsag()
    }

    /**
     * Enqueues exactly one reply per call, so each takeRequest below returns the request of the
     * matching call. When responseLrsag is given, it becomes the reply's x-rpc-lrsag header.
     */
    private fun call(path: String, responseLrsag: String? = null) {
        server.enqueue(MockResponse().setBody("{}").apply { responseLrsag?.let { setHeader("x-rpc-lrsag", it) } })
        client.newCall(Request.Builder().url(server.url(path)).build()).execute().close()
    }

    @Test
    fun minorOnlyApiGetsTheQueryButNoHeader() {
        call("/account/ma-passport/token/verifySToken")
        val sent = server.takeRequest()
        assertEquals("1", sent.requestUrl?.queryParameter("lrsag"))
        assertNull(sent.getHeader("x-rpc-lrsag"))
    }

    @Test
    fun minorReplyMarksTheUserAndLaterRequestsCarryTheFlag() {
        call("/account/ma-passport/api/getConfig", responseLrsag = "1")
        // The first getConfig request leaves without the query because no mark is set yet; only
        // its reply sets MINOR.
        assertNull(server.takeRequest().requestUrl?.queryParameter("lrsag"))
        assertEquals(LogRetentionHelper.Lrsag.MINOR, LogRetentionHelper.getLrsag())

        call("/account/ma-passport/api/getConfig")
        val sent = server.takeRequest()
        assertEquals("1", sent.requestUrl?.queryParameter("lrsag"))
        assertEquals("1", sent.getHeader("x-rpc-lrsag"))
    }
}
