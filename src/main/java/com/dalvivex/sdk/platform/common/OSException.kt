package com.dalvivex.sdk.platform.common

/**
 * Failure inside the platform SDK's own flows (pay steps, store answers). [code] carries the
 * store or step code when there is one (1 user cancelled, 7 already owned), else -1.
 */
class OSException @JvmOverloads constructor(message: String?, val code: Int = -1) : Exception(message)
