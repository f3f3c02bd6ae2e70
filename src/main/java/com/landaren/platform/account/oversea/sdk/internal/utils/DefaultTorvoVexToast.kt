/*
 * Default toast: show inflates a custom layout, puts the text into its TextView and displays it
 * centered for a short duration, using the application context held by TorvoVexInfo. It does
 * nothing when that context is null or the text is empty.
 */
package com.landaren.platform.account.oversea.sdk.internal.utils

import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.landaren.accountoverseasdk.R
import com.landaren.platform.account.oversea.sdk.ITorvoVexToast
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import timber.log.Timber

object DefaultTorvoVexToast : ITorvoVexToast {

    private const val LogTag = "DefaultTorvoVexToast"

    override fun show(text: String) {
        val applicationContext = TorvoVexInfo.applicationContext ?: return
        if (text.isEmpty()) {
            Timber.tag(LogTag).w("text is empty, toast will not show")
            return
        }
        val view = LayoutInflater.from(applicationContext)
            .inflate(R.layout.shared_toast_common, null)
        val toastText = view.findViewById<TextView>(R.id.toast_text)
        // If the layout has no view with that id, the text is not set, but the toast is still
        // shown.
        toastText?.text = text

        val toast = Toast(applicationContext)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = Toast.LENGTH_SHORT
        toast.view = view
        toast.show()
    }

}
