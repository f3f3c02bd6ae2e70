/*
 * Checks how LinkInnerOpenMemoryConfig.doRequest fetches its config over HTTP. ConfigCenter points
 * the h5InnerOpenMemConfig URL at a MockWebServer path ending in a question mark. The request
 * helper waits on the main looper for the callback. The test then inspects both the recorded
 * request and the value handed back.
 */
package com.landaRen.sdk.inner.impl

import android.app.Activity
import android.os.Looper
import com.landaRen.sdk.inner.api.IConfigInnerInterface
import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkInnerOpenMemoryConfigTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The URL already ends with ?, so the config appends client_type=2 directly, giving the
        // path /h5/mem?client_type=2.
        ConfigCenter.load("""{"urls":{"h5InnerOpenMemConfig":"${server.url("/h5/mem?")}"}}""")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Waits up to 10 seconds, idling the main looper so a main-thread callback can run. done
     * separates a null result from no callback at all.
     */
    private fun request(config: LinkInnerOpenMemoryConfig): String? {
        var done = false
        var result: String? = null
        config.doRequest { result = it; done = true }
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("no result", done)
        return result
    }

    @Test
    fun theConfigIsFetchedByClientTypeAndAFailureGivesNull() {
        val config = LinkInnerOpenMemoryConfig("mem", object : IConfigInnerInterface {
            override fun notifyRequestResult(configName: String, config: String) = Unit
        })
        // Responses are served in queue order: the first call gets the retcode 0 envelope, the
        // second gets a 500.
        server.enqueue(MockResponse().setBody("""{"retcode":0,"message":"OK","data":{"game_biz":"g","configs":[]}}"""))
        server.enqueue(MockResponse().setResponseCode(500))

        val fetched = request(config)
        val recorded = server.takeRequest()
        assertEquals("GET", recorded.method)
        assertEquals("/h5/mem?client_type=2", recorded.path)
        // The fetched string contains the game_biz field from the envelope's data.
        assertTrue(fetched!!.contains("\"game_biz\":\"g\""))

        // A 500 response still calls back, but with null.
        assertNull(request(config))
    }
}
