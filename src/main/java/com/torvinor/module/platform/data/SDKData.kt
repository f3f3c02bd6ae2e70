package com.torvinor.module.platform.data

/**
 * What the platform layer knows of the current session: the role the game reported, the
 * channel's init answer and the signed-in user.
 */
class SDKData private constructor() {

    /** The role the game is playing, as it last reported it. */
    class GameData {
        @Volatile var roleId: String = ""
        @Volatile var serverId: String = ""
        @Volatile var roleLevel: String = ""

        /** Forgets the role (on logout). */
        fun clear() {
            roleId = ""
            serverId = ""
            roleLevel = ""
        }
    }

    /** Switches from the channel's init answer. */
    class InitData(
        val enableUserCenter: Boolean = false,
        val notifyPlatformLoginResult: Boolean = false
    )

    /** The signed-in user. */
    class UserData(val openId: String?)

    val gameData = GameData()

    @Volatile
    var initData = InitData()

    @Volatile
    var userData: UserData? = null

    companion object {
        val instance = SDKData()

        @JvmStatic
        @JvmName("obtainInstance")
        fun getInstance(): SDKData = instance
    }
}
