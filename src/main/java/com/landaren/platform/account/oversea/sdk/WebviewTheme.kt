package com.landaren.platform.account.oversea.sdk

/** Colour theme that the account web pages are asked to use (query "theme"). */
enum class WebviewTheme(val value: String) {
    LIGHT("light"),
    DARK("dark");

    companion object {
        /** Unknown or null names give LIGHT. */
        @JvmStatic
        fun fromName(name: String?): WebviewTheme =
            values().firstOrNull { it.value.equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true) } ?: LIGHT
    }
}
