package com.landaren.platform.utilities

import java.util.UUID

/**
 * The id shared by all events and requests of one login attempt: made when a login starts, from
 * the area, the device id and a random part, and read by the login headers and traces.
 */
object LifecycleIdHelper {
    enum class AREA(val code: String) { CN("cn"), OS("os") }

    @Volatile
    private var id: String = ""

    /** Starts a new login lifecycle, replacing the previous id. */
    @JvmStatic
    fun initLoginLifecycleId(area: AREA, deviceId: String?) {
        id = "${area.code}_${deviceId.orEmpty()}_${UUID.randomUUID().toString().replace("-", "")}"
    }

    /** The current login lifecycle id; "" before any login started. */
    val loginLifecycleId: String
        @JvmName("loginLifecycleId") get() = id

    @JvmStatic
    fun getLoginLifecycleId(): String = id
}
