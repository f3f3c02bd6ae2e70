/*
 * Holds the user-centre A/B answer and restores it from preferences. loadABTestResult maps the
 * stored value through fromValue, where anything other than "v1" or "v2" becomes V1, and
 * configValue writes back the enum's string, so a save followed by a load gives the same type.
 */
package com.torvinor.module.passport.platform.os.abtest

/** A/B result choosing the user centre version. */
data class ABUserCenterConfigEntity(
    override val sceneId: String,
    val userCenterType: UserCenterType,
) : IABTestConfigEntity {

    override val configValue: String get() = userCenterType.value
    override val spKey: String = USER_CENTER_SP_KEY

    enum class UserCenterType(val value: String) {
        V1("v1"), V2("v2");

        companion object {
            val ABKey: String get() = "userCenterType"

            /** Unknown or missing values fall back to V1. */
            fun fromValue(value: String?): UserCenterType = values().firstOrNull { it.value == value } ?: V1
        }
    }

    companion object {
        const val USER_CENTER_SP_KEY = "user_center_type_sp_key"

        /**
         * Returns null when no scene id is stored, when the stored scene id is empty, or when no
         * value is stored.
         */
        fun loadABTestResult(): ABUserCenterConfigEntity? =
            IABTestConfigEntity.loadFromLocal(USER_CENTER_SP_KEY)?.let {
                ABUserCenterConfigEntity(it.first, UserCenterType.fromValue(it.second))
            }
    }
}
