/*
 * Decodes the Aigis data field, which arrives as a JSON string holding an encoded object rather
 * than as a nested object.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity.verify

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import java.lang.reflect.Type

internal class AigisDataDeserializer : JsonDeserializer<AigisData> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): AigisData? {
        if (json == null) {
            LogUtils.e(
                msg = "Empty Aigis Data: $json",
                name = "torvoVexNonUI/geetest/AigisDataDeserializer",
                module = Module.API,
            )
            // Null input is logged and yields a null field instead of an exception.
            return null
        }
        return Gson().run {
            // A separate Gson parses the unwrapped string as a plain AigisData, with no custom
            // adapter involved.
            fromJson(json.asString, AigisData::class.java)
        }
    }
}
