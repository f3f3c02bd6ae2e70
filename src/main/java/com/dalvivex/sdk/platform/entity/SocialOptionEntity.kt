package com.dalvivex.sdk.platform.entity

/**
 * One row of the social login list: its option code (2 email, 3 guest, 4/5/6 the three social
 * vendors), the icon path and the text shown beside it.
 */
data class SocialOptionEntity(val option: Int, val icon: String, val desc: String)
