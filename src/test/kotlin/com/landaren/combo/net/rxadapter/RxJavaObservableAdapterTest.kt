package com.landaren.combo.net.rxadapter

import android.os.Looper
import com.landaRen.support.http.APIException
import com.landaren.combo.common.ComboNetClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.Observable

@RunWith(RobolectricTestRunner::class)
class RxJavaObservableAdapterTest {

    data class Item(val name: String?)

    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.shutdown()

    private fun call() = ComboNetClient.default().requestUrl(server.url("/goods").toString()).newCall(Item::class.java)

    /** Subscribes, runs the main looper until the stream ends, and returns (values, error). */
    private fun <T> collect(observable: Observable<T>): Pair<List<T>, Throwable?> {
        val values = mutableListOf<T>()
        var error: Throwable? = null
        var done = false
        observable.subscribe({ values += it }, { error = it; done = true }, { done = true })
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("stream did not end", done)
        return values to error
    }

    @Test
    fun aServerErrorIsRetriedAndThenTheDataComes() {
        server.enqueue(MockResponse().setResponseCode(502))
        server.enqueue(MockResponse().setBody("""{"retcode":0,"message":"OK","data":{"name":"a"}}"""))

        val (values, error) = collect(RxJavaObservableAdapter.adapt(call()))

        assertEquals(null, error)
        assertEquals(listOf(Item("a")), values)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aRejectedEnvelopeIsNotRetried() {
        server.enqueue(MockResponse().setBody("""{"retcode":-100,"message":"token invalid","data":null}"""))

        val (_, error) = collect(RxJavaObservableAdapter.adapt(call()))

        assertEquals(-100, (error as APIException).code)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aClientErrorEndsTheResultStreamWithItsStatus() {
        server.enqueue(MockResponse().setResponseCode(404))

        val (values, error) = collect(RxJavaObservableAdapter.adaptResult(call()))

        assertTrue(values.isEmpty())
        assertEquals(404, (error as HttpException).code())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aSuccessfulResponseDeliversItsResultAndEndsTheResultStream() {
        server.enqueue(MockResponse().setBody("""{"retcode":0,"message":"OK","data":{"name":"a"}}"""))

        val (values, error) = collect(RxJavaObservableAdapter.adaptResult(call()))

        assertEquals(null, error)
        assertEquals(listOf(Item("a")), values.map { it.response().body?.data })
    }
}
