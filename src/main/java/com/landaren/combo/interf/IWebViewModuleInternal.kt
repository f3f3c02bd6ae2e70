package com.landaren.combo.interf

import android.app.Activity

/**
 * An in-game web view module: pages are loaded under a name, then shown by that name.
 */
interface IWebViewModuleInternal {
    fun load(activity: Activity, url: String, name: String)
    fun show(name: String)
}
