package com.landaren.combo

import com.landaren.combo.trace.H5LogProxy
import org.json.JSONObject

/**
 * The SDK's own state that every later log line carries: whether init succeeded (and why not)
 * and the role the game entered with.
 */
object SDKInternalTracer {

    @Volatile
    var initSuccess: Boolean = false
        private set

    fun setInitStatus(success: Boolean, message: String = "") {
        initSuccess = success
        H5LogProxy.setExtraData(mapOf("init_status" to if (success) "success" else "failure: $message"))
    }

    /** [params]: the game's role JSON (roleId, serverId, level, ...). */
    fun setGameRoleInfo(params: String?) {
        val json = try {
            JSONObject(params ?: return)
        } catch (e: org.json.JSONException) {
            return
        }
        val fields = HashMap<String, Any?>()
        json.keys().forEach { fields["role_$it"] = json.opt(it)?.toString() }
        H5LogProxy.setExtraData(fields)
    }
}
