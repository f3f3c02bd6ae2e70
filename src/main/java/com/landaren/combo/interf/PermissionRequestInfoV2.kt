package com.landaren.combo.interf

/**
 * The game's texts for a permission request: why it is asked, and what to say after a refusal;
 * a silent request shows no rationale.
 */
data class PermissionRequestInfoV2(
    val silenceRequest: Boolean? = false,
    val requestDescription: String? = null,
    val rejectDescription: String? = null
)
