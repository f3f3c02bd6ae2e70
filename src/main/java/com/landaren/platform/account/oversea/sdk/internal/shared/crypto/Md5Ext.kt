@file:JvmName("Md5Ext")

package com.landaren.platform.account.oversea.sdk.internal.shared.crypto

/** Lower-case hex MD5 of this string's UTF-8 bytes. */
fun String.md5(): String = md5(this)
