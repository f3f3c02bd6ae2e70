/*
 * Hashes the UTF-8 bytes of a string, with null counted as empty, into 32 lower-case hex
 * characters.
 */
package com.landaRen.support.utils

import java.security.MessageDigest

/** MD5 digests as lower-case hex. */
object MD5Utils {
    @JvmStatic
    fun toMD5(content: String?): String {
        val digest = MessageDigest.getInstance("MD5").digest((content ?: "").toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
