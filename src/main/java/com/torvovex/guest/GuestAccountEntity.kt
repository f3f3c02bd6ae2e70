/*
 * Guest login record that Gson writes and reads under the keys guest_id and loginTime.
 */
package com.torvovex.guest

import com.google.gson.annotations.SerializedName
import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * 游客登录
 */

data class GuestAccountEntity(
    @SerializedName("guest_id")
    val guestId: String,

    @SerializedName("loginTime")
    val loginTime: Long,
) {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
