package com.landaren.platform.account.oversea.sdk

/**
 * The product that hosts the account SDK: a game (DEFAULT) or the publisher's community app.
 */
enum class TorvoVexProducts {
    DEFAULT,
    COMMUNITY;

    companion object {
        /** Unknown or null names give DEFAULT. */
        @JvmStatic
        fun fromName(name: String?): TorvoVexProducts =
            values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: DEFAULT
    }
}
