/*
 * Holds one A/B test result for the Twitter login type and can save it locally or rebuild it from
 * what was saved. The enum's string value is the stored config value, and loadABTestResult turns a
 * stored scene id and value back into an entity through fromValue. Stored values are kept under
 * the constant key that spKey exposes.
 */
package com.torvinor.module.passport.platform.os.abtest

data class ABTwitterLoginTypeConfigEntity(
    override val sceneId: String,
    val twitterLoginType: TwitterLoginType,
) : IABTestConfigEntity {

    /**
     * Derived from the enum, so V2 is stored as "v2" and read back as V2 by fromValue.
     */
    override val configValue: String get() = twitterLoginType.value

    override val spKey: String = TWITTER_LOGIN_TYPE_SP_KEY

    /**
     * Only calls the interface's default implementation.
     */
    override fun saveToLocal() {
        super.saveToLocal()
    }

    enum class TwitterLoginType(val value: String) {
        V1("v1"), V2("v2");

        companion object {
            val ABKey: String get() = "twitterLoginType"

            // Unknown or missing values fall back to V1
            fun fromValue(value: String?): TwitterLoginType =
                values().firstOrNull { it.value == value } ?: V1
        }
    }


    companion object {

        const val TWITTER_LOGIN_TYPE_SP_KEY = "twitter_login_type_sp_key"

        /**
         * Returns null only when nothing is stored under the key; an unrecognised stored value
         * still builds an entity, with V1.
         */
        fun loadABTestResult(): ABTwitterLoginTypeConfigEntity? {
            val result = IABTestConfigEntity.loadFromLocal(TWITTER_LOGIN_TYPE_SP_KEY)
            return if (result != null) {
                val sceneId = result.first
                val configValue = result.second
                val twitterType = TwitterLoginType.fromValue(configValue)
                ABTwitterLoginTypeConfigEntity(sceneId, twitterType)
            } else {
                null
            }
        }
    }

    /**
     * Two entities are equal when both sceneId and twitterLoginType match, and hashCode combines
     * the same two fields so equal entities hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if ( other is ABTwitterLoginTypeConfigEntity &&
            this.sceneId == other.sceneId &&
            this.twitterLoginType == other.twitterLoginType
        ) return true

        return false
    }

    override fun hashCode(): Int {
        var result = sceneId.hashCode()
        result = 31 * result + twitterLoginType.hashCode()
        return result
    }

    override fun toString(): String {
        return "ABTwitterLoginTypeConfigEntity(sceneId=${sceneId}, twitterLoginType=$twitterLoginType)"
    }
}
