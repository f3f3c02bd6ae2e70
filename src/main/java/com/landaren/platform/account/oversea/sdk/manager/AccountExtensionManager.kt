package com.landaren.platform.account.oversea.sdk.manager

/**
 * What one sign-in attempt leaves for its next step (reactivation, third-party binding): kept in
 * memory only and cleared when an account is stored.
 */
data class MemoryFields(
    val loginType: LoginType,
    val reactivateActionTicket: String? = null,
    val bindThirdPartyActionTicket: String? = null,
    val thirdPartyToken: String? = null,
    val timestamp: Long? = null,
) {
    /** The time the third-party sign-in happened. */
    val thirdPartySignInTime: Long? get() = timestamp
}

/** Holds the pending step of the last sign-in attempt. */
object AccountExtensionManager {
    var memoryFields: MemoryFields? = null
    var bindThirdPartyActionTicket: String? = null

    fun clear() {
        memoryFields = null
        bindThirdPartyActionTicket = null
    }
}
