package com.dalvivex.sdk.platform.module.agegate

import java.io.Serializable

/**
 * The age gate a login response asked for: the gate's time (seconds, as the header gives it), the
 * payload that loads its ticket, and whether it came from a third-party registration.
 */
data class AgeEntity(
    val ageGateTime: String,
    val ageGatePayload: String,
    val isThirdPartyReg: Boolean
) : Serializable
