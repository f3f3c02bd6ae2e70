package com.landaren.combo.common

import android.os.Looper
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.rxadapter.HttpException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ComboNetClientTest {

    data class Item(val name: String?)

    /** What a callback heard, and whether it heard it on the main thread. */
    private open class Recorder<T> : ComboResponseCallback<T>() {
        var done = false
        var data: T? = null
        var errCode: Int? = null
        var error: Throwable? = null
        var onMain = false

        override fun onSuccess(response: T?) {
            data = response
            finish()
        }

        override fun onFailure(errCode: Int, t: Throwable) {
            this.errCode = errCode
            error = t
            finish()
        }

        private fun finish() {
            onMain = Looper.myLooper() == Looper.getMainLooper()
            done = true
        }
    }

    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.shutdown()

    private fun <T> await(recorder: Recorder<T>): Recorder<T> {
        val end = System.currentTimeMillis() + 10_000
        while (!recorder.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("no callback", recorder.done)
        return recorder
    }

    private fun envelope(retcode: Int, data: String) =
        MockResponse().setBody("""{"retcode":$retcode,"message":"m$retcode","data":$data}""")

    @Test
    fun urlIdIsLookedUpInTheCurrentConfigAndTheDataUnwrapped() {
        ConfigCenter.load("""{"urls":{"loadConfig":"${server.url("/sdk/config?")}"}}""")
        server.enqueue(envelope(0, """[{"name":"a"},{"name":"b"}]"""))

        val recorder = object : Recorder<List<Item>>() {}
        ComboNetClient.default().requestWithUrlId("loadConfig")
            .withRequestConfig { it.sortQueries("game_key" to "k", "client" to 2).header("X-Rpc-Language", "en") }
            .enqueue(recorder)
        await(recorder)

        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals("/sdk/config?client=2&game_key=k", request.path)
        assertEquals("en", request.getHeader("X-Rpc-Language"))
        assertEquals(listOf(Item("a"), Item("b")), recorder.data)
        assertTrue(recorder.onMain)
    }

    @Test
    fun failuresCarryTheStatusTheRetcodeOrTheTransportCode() {
        val url = server.url("/x").toString()
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(envelope(-100, "null"))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))

        val status = await(object : Recorder<Item>() {}.also { ComboNetClient.default().requestUrl(url).enqueue(it) })
        assertEquals(503, status.errCode)
        assertEquals(503, (status.error as HttpException).code())

        val retcode = await(object : Recorder<Item>() {}.also { ComboNetClient.default().requestUrl(url).enqueue(it) })
        assertEquals(-100, retcode.errCode)

        val timeout = await(object : Recorder<Item>() {}.also {
            ComboNetClient.default().requestUrl(url)
                .withClientConfig { builder -> builder.readTimeout(200, TimeUnit.MILLISECONDS) }
                .enqueue(it)
        })
        assertEquals(ComboNetClient.ERROR_TIMEOUT, timeout.errCode)

        server.shutdown()
        val refused = await(object : Recorder<Item>() {}.also { ComboNetClient.default().requestUrl(url).enqueue(it) })
        assertEquals(ComboNetClient.ERROR_UNKNOWN_HOST, refused.errCode)
    }
}
