/*
 * Describes one device entry parsed by Gson, pairing an id and name with minimum system and
 * Java-heap memory requirements.
 */
package com.landaRen.sdk.inner.entry

import com.google.gson.annotations.SerializedName

data class DeviceConfig constructor(
    @SerializedName("id")
    val id : String? = "",
    @SerializedName("name")
    val name : String? = "",
    @SerializedName("mem_android")
    val minRequireSysMem : Int = 0,
    @SerializedName("mem_android_java_heap")
    val minRequireJavaHeapMem : Int = 0,
)
