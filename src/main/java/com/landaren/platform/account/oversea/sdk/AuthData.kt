package com.landaren.platform.account.oversea.sdk

import java.io.Serializable

/**
 * What a game hands to the community app when it asks it to sign in on the game's behalf.
 */
data class AuthData(
    val gameBiz: String,
    val lifecycleId: String,
    val packageName: String,
    val authorizeKey: String,
    val time: String,
) : Serializable
