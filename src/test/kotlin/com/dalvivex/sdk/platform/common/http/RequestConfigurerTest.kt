/*
 * Builds requests through the request configurers and checks the method, headers and query they
 * set, without sending anything. Setup gives the SDK a game activity and a config whose passport
 * app id the ticket loader copies into a header. The build helper applies a configurer to a
 * builder aimed at a local URL and returns the built request.
 */
package com.dalvivex.sdk.platform.common.http

import android.app.Activity
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.torvinor.openapi.ComboApplication
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestConfigurerTest {
    private val body = "{}".toRequestBody("application/json".toMediaType())

    @Before
    fun setUp() {
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).create().get())
        ConfigCenter.load("""{"env":0,"passport_app_id":"pa7"}""")
    }

    private fun build(configurer: (OkHttpRequestBuilder) -> OkHttpRequestBuilder) =
        configurer(OkHttpRequestBuilder("http://127.0.0.1:1/api")).build()

    @Test
    fun loginSendsTheRiskyValueVerbatimWithLanguageAndPackage() {
        // The risky value must come through unchanged, separators and all.
        val request = build(LoginRequestConfigurer(body, "id=7;c=a;s=b;v=c", "ja"))

        assertEquals("POST", request.method)
        assertEquals("id=7;c=a;s=b;v=c", request.header("x-rpc-risky"))
        assertEquals("ja", request.header("X-Rpc-Language"))
        assertEquals(ComboApplication.getContext().packageName, request.header("x-rpc-package_name"))
    }

    @Test
    fun onlyReactivationCarriesTheReactivateHeader() {
        assertEquals("1", build(ReactivateAccountRequestConfigurer(body, "en")).header("x-rpc-acc_reactivate"))
        assertNull(build(AutoLoginRequestConfigurer(body, "en")).header("x-rpc-acc_reactivate"))
    }

    @Test
    fun loadTicketIsAGetWithThePayloadQueryAndThePassportAppId() {
        // A null payload becomes an empty payload query parameter rather than none, and the app id
        // header takes pa7 from the config loaded in setUp.
        val request = build(LoadTicketRequestConfigurer(null, "en"))

        assertEquals("GET", request.method)
        assertEquals("", request.url.queryParameter("payload"))
        assertEquals("pa7", request.header("x-rpc-app_id"))
    }
}
