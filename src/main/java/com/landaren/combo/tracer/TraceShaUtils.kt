package com.landaren.combo.tracer

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The upload signature: HMAC-SHA1 of a text under a key, as lower-case hex. */
object TraceShaUtils {
    fun sha1(text: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        return mac.doFinal(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
