package com.landaren.platform.account.oversea.sdk.webview.js.bridge

/** Social accounts the account pages know, with the platform code they use ("gl", "fb", "tw"). */
enum class TorvoVexWebviewThirdPartyType(val typeStr: String) {
    GOOGLE("gl"),
    FACEBOOK("fb"),
    TWITTER("tw");

    companion object {
        /** null for an unknown code. */
        @JvmStatic
        fun fromTypeStr(typeStr: String): TorvoVexWebviewThirdPartyType? = values().firstOrNull { it.typeStr == typeStr }
    }
}
