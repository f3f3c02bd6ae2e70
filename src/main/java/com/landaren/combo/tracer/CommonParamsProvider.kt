package com.landaren.combo.tracer

import java.util.concurrent.ConcurrentHashMap

/** Fields added to every tracked event (country, language...), set by the modules that know them. */
object CommonParamsProvider {
    private val trackCommonParams = ConcurrentHashMap<String, Any>()

    @JvmStatic
    fun getTrackCommonParams(): MutableMap<String, Any> = trackCommonParams
}
