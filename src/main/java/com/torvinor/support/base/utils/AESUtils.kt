package com.torvinor.support.base.utils

/** AES for rows the SDK stores (trace events); the same per-install key as the platform utilities. */
object AESUtils {
    @JvmStatic
    fun encrypt(plain: String?): String = com.landaren.platform.utilities.AESUtils.encrypt(plain)

    /** Null, empty or foreign input gives "". */
    @JvmStatic
    fun decrypt(encrypted: String?): String = com.landaren.platform.utilities.AESUtils.decrypt(encrypted)
}
