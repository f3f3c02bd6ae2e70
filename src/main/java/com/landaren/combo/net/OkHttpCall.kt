package com.landaren.combo.net

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landaren.combo.common.BaseResponse
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.lang.reflect.Type

/**
 * [ICall] over okhttp: parses a 2xx reply into `BaseResponse<T>` with Gson. A request that could
 * not be built (a bad url) fails when executed, as an error of the stream rather than of the
 * caller.
 */
internal class OkHttpCall<T>(
    private val client: OkHttpClient,
    private val request: Result<Request>,
    private val dataType: Type,
) : ICall<T> {

    @Volatile
    private var call: Call? = null

    @Volatile
    private var canceled = false

    override fun execute(): NetResponse<BaseResponse<T>> {
        val running = client.newCall(request.getOrThrow())
        call = running
        if (canceled) running.cancel()
        running.execute().use { raw ->
            val body = if (raw.isSuccessful) parseEnvelope<T>(raw.body?.string(), dataType) else null
            return NetResponse(raw.newBuilder().body(null).build(), body)
        }
    }

    override fun cancel() {
        canceled = true
        call?.cancel()
    }

    override fun copy(): ICall<T> = OkHttpCall(client, request, dataType)

    companion object {
        private val gson = Gson()

        /** Null for an empty reply; a malformed one throws JsonParseException. */
        fun <T> parseEnvelope(text: String?, dataType: Type): BaseResponse<T>? {
            if (text.isNullOrBlank()) return null
            val type = TypeToken.getParameterized(BaseResponse::class.java, dataType).type
            return gson.fromJson<BaseResponse<T>>(text, type)
        }
    }
}
