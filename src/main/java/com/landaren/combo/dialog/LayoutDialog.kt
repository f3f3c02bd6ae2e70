package com.landaren.combo.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window

/**
 * A dialog that shows one view built in code, centred, without the platform's title and frame.
 */
open class LayoutDialog(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    protected fun setLayout(layout: View) {
        setContentView(layout)
    }
}
