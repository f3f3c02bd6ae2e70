/*
 * Runs one OkHttp request synchronously and wraps the outcome in a NetResponse. The body is parsed
 * only when the status is 2xx and the text is not blank. A failing status or an empty reply gives
 * a null body, and the caller still sees the status.
 */
package com.dalvivex.sdk.platform.common.http

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.ICall
import com.landaren.combo.net.NetResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.lang.reflect.Type

/**
 * One request of the legacy account API; a 2xx reply is parsed into the envelope with `data` of
 * [type], transport and parse errors are thrown as IOException.
 */
internal class AccountCall<T>(
    private val client: OkHttpClient,
    private val request: Request,
    private val type: Type,
) : ICall<T> {
    /**
     * The call is made once here so that cancel() stops the same call that execute() runs.
     */
    private val call = client.newCall(request)

    override fun execute(): NetResponse<BaseResponse<T>> {
        call.execute().use { raw ->
            val text = raw.body?.string()
            // A 404, or a 200 with a blank body, gives null here instead of an exception.
            val body: BaseResponse<T>? = if (raw.isSuccessful && !text.isNullOrBlank()) {
                try {
                    // T is erased at runtime, so the full type is built from the given type. For
                    // example, AgeTicketEntity gives BaseResponse<AgeTicketEntity>.
                    gson.fromJson<BaseResponse<T>>(text, TypeToken.getParameterized(BaseResponse::class.java, type).type)
                } catch (e: JsonParseException) {
                    throw IOException("malformed reply from ${request.url.encodedPath}", e)
                }
            } else null
            // The body was already read by string() and is closed by use, so the raw response is
            // passed on without it.
            return NetResponse(raw.newBuilder().body(null).build(), body)
        }
    }

    override fun cancel() = call.cancel()

    /**
     * An OkHttp call runs only once, so a retry needs a fresh instance built from the same
     * request.
     */
    override fun copy(): ICall<T> = AccountCall(client, request, type)

    private companion object {
        val gson = Gson()
    }
}
