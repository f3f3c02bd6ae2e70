/*
 * Maps each Module value to a fixed name string; a new Module value needs its own branch here.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.logging

fun Module.name(): String {
    return when (this) {
        Module.UI -> "PorteUI"
        Module.API -> "PorteAPI"
        Module.Common -> "PorteCommon"
        Module.DataBase -> "PorteDatabase"
        Module.Webview -> "PorteWebview"
    }
}
