// Stand-in for the game's servers: one local HTTP server on the loopback address that every area fills with its paths.
package com.landaren.stub.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * The stand-in server. Each area registers its paths with [route] (for example
 * `StandInServer.route("POST", "account/ma-passport/token/getCrossTokenUrlBySToken") { request -> ... }`),
 * the host calls [start] and points the settings at the base URL it returns. A request is answered
 * by the handler of its method and path (query left out); any other request gets a 404, and a
 * handler that throws gives a 500 with the error's message.
 */
object StandInServer {

    private val gson = Gson()
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    private var server: MockWebServer? = null
    private val passes = ConcurrentHashMap<String, (RecordedRequest, MockResponse) -> MockResponse>()

    /** Base URL of the running server, ending in "/"; null before [start]. */
    @Volatile
    var baseUrl: String? = null
        private set

    /**
     * Registers (or replaces) the handler for [method] and [path]. The path is relative to the
     * base URL, without a leading "/" or query: "account/ma-passport/token/getCrossTokenUrlBySToken".
     */
    fun route(method: String, path: String, handler: (RecordedRequest) -> MockResponse) {
        routes[key(method, path)] = handler
    }

    /**
     * Registers (or replaces) under [name] a pass over every routed answer, which may change or
     * replace it: a rule that cuts across several areas' paths (the age gate on sign-ins).
     */
    fun pass(name: String, pass: (RecordedRequest, MockResponse) -> MockResponse) {
        passes[name] = pass
    }

    /** Starts the server once and returns its base URL, ending in "/". */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val loopback = InetAddress.getLoopbackAddress()
        val started = MockWebServer().apply {
            dispatcher = RouteDispatcher()
            start(loopback, 0)
        }
        server = started
        val url = HttpUrl.Builder().scheme("http").host(loopback.hostAddress!!).port(started.port).build().toString()
        baseUrl = url
        return url
    }

    @Synchronized
    fun shutdown() {
        server?.shutdown()
        server = null
        baseUrl = null
    }

    /** A 200 answer in the envelope the SDK's responses use: `{"retcode":0,"message":"OK","data":...}`. */
    fun ok(data: Any? = null): MockResponse = envelope(0, "OK", data)

    /** An answer in the envelope with any retcode (errors keep HTTP 200, as the servers do). */
    fun envelope(retcode: Int, message: String, data: Any? = null): MockResponse {
        val body = JsonObject().apply {
            addProperty("retcode", retcode)
            addProperty("message", message)
            add("data", toJson(data))
        }
        return json(body.toString())
    }

    /** A JSON answer with the given body text and HTTP code. */
    fun json(body: String, code: Int = 200): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body)

    /** The request body as a JSON object; an empty or non-object body gives an empty object. */
    fun bodyJson(request: RecordedRequest): JsonObject {
        val text = request.body.clone().readUtf8()
        if (text.isBlank()) return JsonObject()
        val element = JsonParser.parseString(text)
        return if (element.isJsonObject) element.asJsonObject else JsonObject()
    }

    // Gson for plain objects and maps; org.json values are taken as the JSON they already are.
    private fun toJson(data: Any?): JsonElement = when (data) {
        null -> JsonNull.INSTANCE
        is JsonElement -> data
        is JSONObject, is JSONArray -> JsonParser.parseString(data.toString())
        else -> gson.toJsonTree(data)
    }

    private fun key(method: String, path: String) = method.uppercase() + " " + path.trimStart('/')

    private class RouteDispatcher : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl?.encodedPath ?: request.path?.substringBefore('?') ?: ""
            val handler = routes[key(request.method ?: "", path)]
                ?: return json("""{"retcode":-1,"message":"no stand-in for ${request.method} $path"}""", 404)
            return try {
                passes.values.fold(handler(request)) { answer, pass -> pass(request, answer) }
            } catch (e: Exception) {
                json(JsonObject().apply {
                    addProperty("retcode", -1)
                    addProperty("message", e.toString())
                }.toString(), 500)
            }
        }
    }
}
