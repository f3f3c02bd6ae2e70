package com.landaren.platform.account.oversea.sdk

/** Shows a short message to the user. */
interface ITorvoVexToast {
    fun show(text: String)
}
