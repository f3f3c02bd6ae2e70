@file:JvmName("Md5")

package com.landaren.platform.account.oversea.sdk.internal.shared.crypto

import java.security.MessageDigest

/** Lower-case hex MD5 of the UTF-8 bytes of text. */
fun md5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
