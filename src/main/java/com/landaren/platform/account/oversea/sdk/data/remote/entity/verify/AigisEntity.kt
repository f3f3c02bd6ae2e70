/*
 * Wraps a captcha challenge response with its session id, and turns its parts back into JSON for
 * follow-up requests.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity.verify

import com.google.gson.Gson
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

internal data class AigisEntity(
    @SerializedName("mmt_type") val mmtType: Int,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("data")
    @JsonAdapter(AigisDataDeserializer::class)
    val data: AigisData?
) {
    fun toJSON(): JSONObject {
        var requestJson = JSONObject()
        try {
            // If data is null, Gson writes the text null, which JSONObject rejects, so the result
            // stays an empty object.
            requestJson = JSONObject(Gson().toJson(data))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return requestJson
    }

    /**
     * A null session id is written as the text null, giving {"session_id":"null"}.
     */
    fun getSessionIdJsonString(): String {
        // Built through JSONObject so the session id is escaped properly
        return JSONObject().put("session_id", sessionId.toString()).toString()
    }

    fun isValidAigisEntity(): Boolean {
        // Only mmt_type 1 counts as valid, and only together with a session id and valid data.
        return mmtType == 1 && !sessionId.isNullOrEmpty() && data?.isValidAigisData() == true
    }
}
