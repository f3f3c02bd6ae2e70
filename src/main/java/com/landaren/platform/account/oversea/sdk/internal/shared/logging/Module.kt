package com.landaren.platform.account.oversea.sdk.internal.shared.logging

/** Part of the SDK that a log line comes from; name() gives its label for the diagnostic log. */
enum class Module {
    UI,
    API,
    Common,
    DataBase,
    Webview,
}

/** The module's label for the diagnostic log, for callers that pass the module as an argument. */
fun name(module: Module): String = module.name
