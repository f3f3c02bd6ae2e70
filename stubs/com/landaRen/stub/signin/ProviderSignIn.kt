// Stand-in for the three social providers' sign-in SDKs (store account, social network, micro-blog).
package com.landaren.stub.signin

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Signs a player in with a provider ("gl", "fb", "tw") and answers the provider's access token,
 * the same one until [signOut]; null when the player backs out ([cancelNext] makes the next
 * sign-in a back-out).
 */
object ProviderSignIn {

    @Volatile
    var cancelNext = false

    private val tokens = ConcurrentHashMap<String, String>()

    fun signIn(provider: String): String? {
        if (cancelNext) {
            cancelNext = false
            return null
        }
        return tokens.getOrPut(provider) { "$provider-" + UUID.randomUUID() }
    }

    fun signOut(provider: String) {
        tokens.remove(provider)
    }
}
