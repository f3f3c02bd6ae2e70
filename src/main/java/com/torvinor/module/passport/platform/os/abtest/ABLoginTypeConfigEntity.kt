/*
 * Represents an A/B test scene's chosen login type. It exposes the login type's string as
 * configValue under one fixed spKey, and loadABTestResult rebuilds an entity from a stored pair.
 */
package com.torvinor.module.passport.platform.os.abtest

data class ABLoginTypeConfigEntity(override val sceneId: String, val loginType: LoginType) : IABTestConfigEntity {

    companion object {
        const val LOGIN_TYPE_SP_KEY = "login_type_sp_key"

        /**
         * Returns null when nothing is stored under the key. Otherwise the pair's first value
         * becomes sceneId and its second is mapped to a LoginType.
         */
        fun loadABTestResult(): ABLoginTypeConfigEntity? {
            return IABTestConfigEntity.loadFromLocal(LOGIN_TYPE_SP_KEY)?.let {
                return ABLoginTypeConfigEntity(
                    it.first,
                    LoginType.fromValue(it.second)
                )
            }
        }
    }

    override val spKey: String = LOGIN_TYPE_SP_KEY

    override val configValue: String get() {
        return loginType.value
    }

    override fun saveToLocal() {
        super.saveToLocal()
    }

    enum class LoginType(val value: String) {

        COMBO("combo"),
        PORTE("porte");

        companion object {

            fun getABKey(): String {
                return "loginType"
            }

            /**
             * Matching is exact and case-sensitive, and anything unmatched falls back to COMBO.
             * For example, "porte" gives PORTE, but "Porte" gives COMBO.
             */
            fun fromValue(value: String): LoginType {
                values().forEach {
                    if (it.value == value) {
                        return it
                    }
                }
                return COMBO
            }
        }
    }
}
